/*
 * Exception for an applet answer that can carry the raw status bytes and their hex text. Both are
 * set separately after construction and stay null until their setters are called.
 */
package com.valrevia.exception;

/**
 * Thrown when an applet answers with a status word other than 90 00.
 */
public class AppletStateException extends Exception {
    private byte[] stateCode;
    private String stateCodeHex;

    public AppletStateException(String message) {
        super(message);
    }

    public void setStateCode(byte[] stateCode) {
        this.stateCode = stateCode;
    }

    public byte[] getStateCode() {
        return stateCode;
    }

    public void setStateCodeHex(String stateCodeHex) {
        this.stateCodeHex = stateCodeHex;
    }

    public String getStateCodeHex() {
        return stateCodeHex;
    }
}
