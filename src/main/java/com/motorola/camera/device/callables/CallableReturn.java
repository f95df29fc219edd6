/*
 * callback() treats a non-null exception as failure, so a success may carry a null value, as every
 * Void result does.
 */
package com.motorola.camera.device.callables;

/**
 * The outcome of a camera callable: a value, or the exception that stopped it.
 */
public class CallableReturn<T> {
    public final T value;
    public final Exception exception;

    public CallableReturn(T value) {
        this.value = value;
        this.exception = null;
    }

    public CallableReturn(Exception exception) {
        this.value = null;
        this.exception = exception;
    }
}
