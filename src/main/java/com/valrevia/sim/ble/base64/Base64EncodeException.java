/*
 * An unchecked encode failure whose getCause returns the cause kept in its own field; only this
 * package constructs it.
 */
package com.valrevia.sim.ble.base64;

public final class Base64EncodeException extends IllegalStateException {
    private Throwable ex;

    Base64EncodeException(String reason, Throwable cause) {
        super(reason);
        this.ex = cause;
    }

    @Override
    public final Throwable getCause() {
        return this.ex;
    }
}
