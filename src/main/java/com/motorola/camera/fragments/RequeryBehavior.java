/*
 * Gives debug pages one call that reloads their rows from the database.
 */
package com.motorola.camera.fragments;

/**
 * Implemented by debug pages that reload their data from the database when shown again.
 */
public interface RequeryBehavior {
    public void reQuery();
}
