/*
 * Stand-in for the Mitavik OCR engine SDK (com.mitavik.mobile.ocr4, a licensed native library, not
 * served here), written from its callers in the camera app.
 */
package com.mitavik.mobile.ocr4;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * How the engine recognizes: image resolution, image processing options and languages.
 */
public class RecognitionConfiguration {
    private int mImageResolution;
    private int mImageProcessingOptions;
    private Set<RecognitionLanguage> mLanguages = Collections.emptySet();

    public RecognitionConfiguration() {
    }

    public void setImageResolution(int resolution) {
        mImageResolution = resolution;
    }

    public void setImageProcessingOptions(int options) {
        mImageProcessingOptions = options;
    }

    public void setRecognitionLanguages(Set<RecognitionLanguage> languages) {
        mLanguages = new HashSet<>(languages);
    }
}
