package com.valrevia.sim.ble.base64;

public final class Base64EncodeException extends IllegalStateException {
    private Throwable ex;

    Base64EncodeException(String reason, Throwable ex2) {
        super(reason);
        this.ex = ex2;
    }

    @Override
    public final Throwable getCause() {
        return this.ex;
    }
}
