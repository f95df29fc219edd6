/*
 * Stand-in for the Mitavik OCR engine SDK (com.mitavik.mobile.ocr4, a licensed native library, not
 * served here), written from its callers in the camera app.
 */
package com.mitavik.mobile.ocr4;

/**
 * A licence the engine checks before it starts.
 */
public abstract class License {

    public static class BadLicenseException extends Exception {
        public BadLicenseException(String message) {
            super(message);
        }
    }

    /**
     * @throws BadLicenseException when the licence does not allow the engine to run
     */
    abstract void check() throws BadLicenseException;
}
