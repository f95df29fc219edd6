/*
 * Stand-in for the Mitavik OCR engine SDK (com.mitavik.mobile.ocr4, a licensed native library, not
 * served here), written from its callers in the camera app. The engine can't be started here: its
 * licence (FileLicense) always refuses, so createInstance throws License.BadLicenseException and
 * there is never an instance.
 */
package com.mitavik.mobile.ocr4;

import java.io.IOException;
import java.util.List;

public final class Engine {

    /**
     * The file extensions of the engine's three kinds of data file.
     */
    public static class DataFilesExtensions {
        final String[] mExtensions;

        public DataFilesExtensions(String first, String second, String third) {
            mExtensions = new String[] { first, second, third };
        }
    }

    private static Engine sInstance;

    private Engine() {
    }

    /**
     * There is no native library in this stand-in, so there is nothing to load.
     */
    public static void loadNativeLibrary() {
    }

    /**
     * Checks the licence before anything else; the stand-in's licences always refuse.
     */
    public static synchronized void createInstance(List<DataSource> dataSources, License license,
            DataFilesExtensions extensions) throws IOException, License.BadLicenseException {
        license.check();
        sInstance = new Engine();
    }

    /**
     * @throws IllegalStateException when createInstance has not succeeded
     */
    public static synchronized Engine getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Engine instance not created");
        }
        return sInstance;
    }

    public static synchronized void waitAndDestroyInstance() {
        sInstance = null;
    }

    public RecognitionManager getRecognitionManager(RecognitionConfiguration configuration) {
        return new RecognitionManager();
    }
}
