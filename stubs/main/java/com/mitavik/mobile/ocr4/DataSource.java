/*
 * Stand-in for the Mitavik OCR engine SDK (com.mitavik.mobile.ocr4, a licensed native library, not
 * served here), written from its callers in the camera app.
 */
package com.mitavik.mobile.ocr4;

import java.io.IOException;
import java.io.InputStream;

/**
 * Where the engine reads its licence and data files from.
 */
public interface DataSource {
    InputStream open(String fileName) throws IOException;
}
