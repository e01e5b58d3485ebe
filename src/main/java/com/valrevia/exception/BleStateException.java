package com.valrevia.exception;

/**
 * Thrown when the card is not connected or gives no answer.
 */
public class BleStateException extends Exception {

    public BleStateException(String message) {
        super(message);
    }
}
