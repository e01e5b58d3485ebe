package com.valrevia.exception;

/**
 * Thrown when the card refuses a PIN; carries the tries left.
 */
public class PinException extends Exception {
    private int canTryTimes;

    public PinException(String message) {
        super(message);
    }

    public void setCanTryTimes(int canTryTimes) {
        this.canTryTimes = canTryTimes;
    }

    public int getCanTryTimes() {
        return canTryTimes;
    }
}
