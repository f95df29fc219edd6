/*
 * Decides whether camera features should run in reduced form because of power saving or device
 * heat. A single lazily created instance holds one limiter handler per condition, keyed by name.
 * Reference-counted start and stop turn the handlers on and off. Handlers report their state
 * through limitFeatures, which records it and notifies registered listeners. Callers then ask
 * isFeatureLimited, which combines the answers of every handler that covers the feature.
 */
package com.motorola.camera.limitfunctionality;

import android.util.Log;

import com.motorola.camera.Util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class FeatureLimiter {

    private static final String TAG = FeatureLimiter.class.getSimpleName();
    /**
     * Counts outstanding start calls; handlers are started on the first call and stopped when the
     * count falls back to zero.
     */
    private static int mRefCnt = 0;
    private final Map<String, LimiterHandler> mLimitHandlerMap =
            new HashMap<String, LimiterHandler>();
    /**
     * Listeners are held weakly, so a listener that is never unregistered can still be garbage
     * collected and then stops being notified.
     */
    private final Set<FeatureLimiterListener> mListenerSet = Collections
            .synchronizedSet(Collections.newSetFromMap(new WeakHashMap<FeatureLimiterListener,
                    Boolean>()));

    /**
     * Each handler is stored under its getName value, which limitFeatures uses to find it.
     */
    private FeatureLimiter() {
        PowerSaveHandler powerSaveHandler = new PowerSaveHandler();
        mLimitHandlerMap.put(powerSaveHandler.getName(), powerSaveHandler);
        ThermalHandler thermalHandler = new ThermalHandler();
        mLimitHandlerMap.put(thermalHandler.getName(), thermalHandler);
    }

    public enum FeatureType {
        JUST_SHOOT, BRIGHTNESS, ALWAYS_AWARE, FACE_DETECTION, MULTI_SHOT_RATE
    }

    public interface FeatureLimiterListener {
        public void onChange();
    }

    private static FeatureLimiter getInstance() {
        return LazyLoader.INSTANCE;
    }

    public synchronized static void start() {
        mRefCnt++;
        if (mRefCnt == 1) {
            if (Util.DEBUG) {
                Log.d(TAG, "start limiters");
            }
            for (LimiterHandler handler : getInstance().mLimitHandlerMap.values()) {
                handler.start();
            }
        }
    }

    public synchronized static void stop() {
        mRefCnt--;
        // Extra stop calls are absorbed: the count is clamped to zero, but the handlers' stop runs
        // again each time.
        if (mRefCnt <= 0) {
            if (Util.DEBUG) {
                Log.d(TAG, "stop limiters");
            }
            for (LimiterHandler handler : getInstance().mLimitHandlerMap.values()) {
                handler.stop();
            }
            mRefCnt = 0;
        }
    }

    /**
     * A feature counts as limited if any handler whose current feature set contains it reports
     * limited; a handler's feature set may depend on its state.
     */
    public synchronized static boolean isFeatureLimited(FeatureType feature) {
        boolean limited = false;
        for (LimiterHandler handler : getInstance().mLimitHandlerMap.values()) {
            if (handler.getFeatures().contains(feature)) {
                limited |= handler.isLimited();
            }
        }
        return limited;
    }

    /**
     * Unknown names are ignored; for a known name, listeners are notified on every call, even if
     * the value did not change.
     */
    public synchronized static void limitFeatures(String name, boolean limit) {
        if (Util.DEBUG) {
            Log.d(TAG, "limit features for " + name + " to " + limit);
        }
        FeatureLimiter featureLimiter = getInstance();
        if (featureLimiter.mLimitHandlerMap.containsKey(name)) {
            featureLimiter.mLimitHandlerMap.get(name).setLimited(limit);
            for (FeatureLimiterListener listener : featureLimiter.mListenerSet) {
                listener.onChange();
            }
        }
    }

    public synchronized static void registerListener(FeatureLimiterListener listener) {
        getInstance().mListenerSet.add(listener);
    }

    public synchronized static void unregisterListener(FeatureLimiterListener listener) {
        getInstance().mListenerSet.remove(listener);
    }

    /**
     * Holder class, so the instance and its handlers are built on the first getInstance call.
     */
    private static final class LazyLoader {
        private static final FeatureLimiter INSTANCE = new FeatureLimiter();
        private LazyLoader() {
        }
    }
}
