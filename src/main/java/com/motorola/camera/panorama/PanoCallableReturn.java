/*
 * Each constructor sets the other field to null. Test exception rather than value, because a Void
 * or null result also leaves value null.
 */
package com.motorola.camera.panorama;

/**
 * The outcome of a panorama callable: a value, or the exception that stopped it.
 */
public class PanoCallableReturn<T> {

	public final T value;
	public final Exception exception;

	public PanoCallableReturn(T value) {
		this.value = value;
		this.exception = null;
	}

	public PanoCallableReturn(Exception exception) {
		this.value = null;
		this.exception = exception;
	}
}
