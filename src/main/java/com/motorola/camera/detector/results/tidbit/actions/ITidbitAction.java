/*
 * Typed access to the payload an action needs when it is performed.
 */
package com.motorola.camera.detector.results.tidbit.actions;

/**
 * An action offered for a tidbit, carrying the data needed to perform it.
 */
public interface ITidbitAction<T> {
    T getData();
}
