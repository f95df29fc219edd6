/*
 * Stand-in for the Mitavik OCR engine SDK (com.mitavik.mobile.ocr4, a licensed native library, not
 * served here), written from its callers in the camera app.
 */
package com.mitavik.mobile.ocr4;

import android.graphics.Rect;

import com.mitavik.mobile.ocr4.layout.MocrBusinessCard;
import com.mitavik.mobile.ocr4.layout.MocrPrebuiltLayoutInfo;

import java.io.IOException;

/**
 * Recognizes text in images. This stand-in has no recognizer, so both recognitions fail; it is
 * only made by a running Engine, which the refusing licence never allows.
 */
public class RecognitionManager {

    /**
     * Told about the progress of a recognition.
     */
    public interface RecognitionCallback {
        void onRotationTypeDetected(RotationType rotationType);

        void onPrebuiltWordsInfoReady(MocrPrebuiltLayoutInfo info);

        /**
         * @return true to stop the recognition
         */
        boolean onRecognitionProgress(int percentage, RecognitionWarning warning);
    }

    /** The rotation the engine detected; the app uses no value. */
    public enum RotationType {
    }

    /** A warning during recognition; the app uses no value. */
    public enum RecognitionWarning {
    }

    public RecognitionManager() {
    }

    /**
     * @return the area of text in the frame, empty when there is none
     */
    public Rect hasTextOnVideo(NV21Image image, RecognitionCallback callback)
            throws RecognitionFailedException, ImageLoadingFailedException, IOException {
        throw new RecognitionFailedException("No recognizer");
    }

    public MocrBusinessCard recognizeBusinessCard(NV21Image image, RecognitionCallback callback)
            throws RecognitionFailedException, ImageLoadingFailedException, IOException {
        throw new RecognitionFailedException("No recognizer");
    }

    public void waitAndClose() {
    }
}
