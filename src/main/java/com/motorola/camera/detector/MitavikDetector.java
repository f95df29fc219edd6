/*
 * Business-card OCR detector built on the ocr4 engine. doInitialization() loads the native
 * library, reads the license from the app assets, creates the process-wide Engine instance and
 * builds a RecognitionManager for English plus a language picked from the default locale. Each
 * accepted frame becomes a MitavikDetectorRunnable that gets the manager, this detector as the
 * merge callback and the current merged result. shouldProcessFrame() allows one job at a time and
 * drops the scan-rate limit once a merged result holds data.
 */
package com.motorola.camera.detector;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.mitavik.mobile.ocr4.AssetDataSource;
import com.mitavik.mobile.ocr4.DataSource;
import com.mitavik.mobile.ocr4.Engine;
import com.mitavik.mobile.ocr4.FileLicense;
import com.mitavik.mobile.ocr4.License;
import com.mitavik.mobile.ocr4.RecognitionConfiguration;
import com.mitavik.mobile.ocr4.RecognitionLanguage;
import com.mitavik.mobile.ocr4.RecognitionManager;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;
import com.motorola.camera.detector.runnables.MitavikDetectorRunnable;
import com.motorola.camera.detector.runnables.DetectorRunnable;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MitavikDetector extends Detector {
    /**
     * The same extension is passed for all three data-file kinds in DataFilesExtensions.
     */
    private static final String MITAVIK_RESOURCE_FILE_EXTENSION = ".mp3";
    private static final String LICENSE_FILE_NAME = "always_aware_bcr.license";
    private static final String TAG = MitavikDetector.class.getSimpleName();
    private static final String THREAD_NAME = "aware-ocr";
    /**
     * Keyed by Locale.getLanguage() codes, so new Locale("es").getLanguage() yields the key "es"
     * that getSupportedLanguages() compares against.
     */
    private static Map<String, List<RecognitionLanguage>> LOCALE_LANGUAGES = new HashMap<String, List<RecognitionLanguage>>();
    private RecognitionManager mRecognitionManager;
    private PhoneNumberUtil phoneNumberUtil;

    static {
        LOCALE_LANGUAGES.put(new Locale("es").getLanguage(), Collections.singletonList(RecognitionLanguage.Spanish));
        LOCALE_LANGUAGES.put(new Locale("pt").getLanguage(), Collections.singletonList(RecognitionLanguage.PortugueseBrazilian));
    }

    public MitavikDetector(Handler cameraHandler, int detectorId) {
        super(cameraHandler, detectorId);
        // Starts with an empty merged result so that shouldProcessFrame() and the first runnable
        // get an object; its mResult stays null until a merge arrives.
        mlastResult = new MergedResult(null);
    }

    protected DetectorRunnable getDetectorRunnable(int position, ByteBuffer overlay, ScanningEngine.FrameInfo info, OnDetectionCompleteCallback callback) {
        // mlastResult is read at submission time, and this detector is passed as the
        // OnMergeCallback that replaces it.
        return new MitavikDetectorRunnable(position, overlay, info, callback, this.mRecognitionManager, this, mlastResult);
    }

    protected String getTag() {
        return TAG;
    }

    protected boolean shouldProcessFrame() {
        // Needs the previous job to be finished, or no job yet. Once the merged result holds data,
        // each frame is accepted as soon as that job is done, whatever the scan-rate map says.
        return ((this.mCurrentJob == null || this.mCurrentJob.isDone()) &&
                (scanRateOk(mScanRateMap) ||
                (mlastResult != null && mlastResult.mResult != null)));
    }

    /**
     * Returns true only if every step succeeds. IOException, a bad license and an
     * UnsatisfiedLinkError are logged (in debug builds) and give false, leaving the detector
     * uninitialized so processFrame() turns frames away. Other exceptions propagate to
     * initialize().
     */
    protected boolean doInitialization() {
        Context ctx = CameraApp.getInstance().getBaseContext();
        AssetDataSource ads = new AssetDataSource(ctx.getAssets());
        List<DataSource> sources = new ArrayList<DataSource>();
        sources.add(ads);
        boolean initiated = false;
        try {
            Engine.loadNativeLibrary();
            FileLicense license = new FileLicense(ads, LICENSE_FILE_NAME, ctx.getPackageName());
            Engine.createInstance(sources, license, new Engine.DataFilesExtensions(MITAVIK_RESOURCE_FILE_EXTENSION, MITAVIK_RESOURCE_FILE_EXTENSION, MITAVIK_RESOURCE_FILE_EXTENSION));
            RecognitionConfiguration engineConfiguration = new RecognitionConfiguration();
            engineConfiguration.setImageResolution(0);
            engineConfiguration.setImageProcessingOptions(130);
            // The language set is fixed here, so a locale change after initialization is not
            // picked up until the next initialization.
            engineConfiguration.setRecognitionLanguages(getSupportedLanguages());
            this.mRecognitionManager = Engine.getInstance().getRecognitionManager(engineConfiguration);
            this.phoneNumberUtil = PhoneNumberUtil.getInstance();
            initiated = true;
        } catch (IOException e2) {
            if (Util.DEBUG) {
                Log.d(TAG, "IOException: " + e2.toString());
            }
        } catch (License.BadLicenseException e3) {
            if (Util.DEBUG) {
                Log.d(TAG, "License Error: " + e3.toString());
            }
        } catch (UnsatisfiedLinkError e4) {
            if (Util.DEBUG) {
                Log.d(TAG, "Unable to load native library: " + e4.toString());
            }
        }
        return initiated;
    }

    /**
     * Reached only from cleanup() after a successful initialization, so mRecognitionManager is
     * set. The manager is closed before the shared engine instance is destroyed.
     */
    protected void doCleanup() {
        this.mRecognitionManager.waitAndClose();
        Engine.waitAndDestroyInstance();
        this.phoneNumberUtil = null;
    }

    /**
     * English is always enabled. Example: with a Spanish default locale the set is {English,
     * Spanish}; with French, which has no entry, it is {English} alone.
     */
    private Set<RecognitionLanguage> getSupportedLanguages() {
        Set<RecognitionLanguage> languages = new HashSet<RecognitionLanguage>();
        languages.add(RecognitionLanguage.English);
        String current = Locale.getDefault().getLanguage();
        if (Util.DEBUG) {
            Log.d(TAG, "Current language: " + current);
        }
        if (current != null && !current.isEmpty() && LOCALE_LANGUAGES.containsKey(current)) {
            languages.addAll(LOCALE_LANGUAGES.get(current));
        }
        if (Util.DEBUG) {
            Log.d(TAG, "Enabling Languages:" + languages);
        }
        return languages;
    }

    protected String getThreadName() {
        return THREAD_NAME;
    }
}
