package com.motorola.camera;

import android.os.Handler;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Application-wide Event notifier. It allows any Listener to show interest in
 * any TYPE of event and receive notifications when that event occurs and
 * 'notify' is invoked.
 */
public class Notifier {

    /** Single eagerly created instance returned by getInstance */
    private static Notifier sNotifier = new Notifier();
    /**
     * Handler built with no Looper binds to the looper of the thread that creates it. sNotifier is
     * built during class initialization, so that thread must have a looper. postNotify runnables
     * run on that thread.
     */
    private Handler mHandler;

    /**
     * Constructor.
     */
    private Notifier() {
        mHandler = new Handler();
    }

    /**
     * Return an instance of Notifier
     *
     * @return instance of notifier
     */
    public static Notifier getInstance() {
        // The one instance is shared process-wide. Listener state lives in the TYPE constants, not
        // in this object.
        return sNotifier;
    }

    /**
     * Adds interest to a specific event type, so that whenever 'notify' is
     * invoked for that event, the Listener will be notified.
     *
     * @param type
     *            event type
     * @param listener
     *            listener to add
     */
    public void addListener(TYPE type, Listener listener) {
        // The set ignores a second add of an equal listener, so each listener gets one onUpdate
        // per notify however often it subscribes.
        type.addListener(listener);
    }

    /**
     * Notifies all the listeners of the given event type. Each listener will be
     * expected to perform some action depending on the {@value TYPE} and the
     * <code>Object</code> parameters. This is a synchronous call, so all
     * <code>Listener.onUpdate()</code> methods will be called in the same
     * thread that calls this method.
     *
     * @param type
     *            event type to notify
     * @param object
     *            data to send to each listener
     */
    public void notify(TYPE type, Object object) {
        // Runs every listener on the caller's thread before returning, while that TYPE's lock is
        // held.
        type.notify(object);
    }

    /**
     * Similar to {@link #notify}, but posts a runnable to the message queue to
     * notify {@link TYPE} asynchronously.
     *
     * @param type
     *            event type to notify.
     * @param bundle
     *            Bundle to send to each listener
     */
    public void postNotify(final TYPE type, final Object bundle) {
        // The listener set is read when the runnable runs, not when it is posted. Listeners added
        // or removed in between change who receives the event.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                type.notify(bundle);
            }
        });
    }

    /**
     * Prevents notifications from being received for the given event
     *
     * @param type
     *            event type
     * @param listener
     *            listener to remove
     */
    public void removeListener(TYPE type, Listener listener) {
        type.removeListener(listener);
    }

    /**
     * Performs clean up actions, such as deleting listeners.
     */
    public void cleanUp() {
        // Clears every TYPE's set. The constants are process-wide, so this drops every listener in
        // the app, not just the caller's.
        for (TYPE type : TYPE.values()) {
            type.clearListeners();
        }
    }

    /**
     * Each listener must implement this interface
     */
    public interface Listener {
        /**
         * Every listener must implement this method. Whenever an event notifies
         * the listener, this method will be invoked.
         *
         * @param type
         *            event type
         * @param object
         *            any additional information
         */
        public void onUpdate(TYPE type, Object object);
    }

    /**
     * Each constant keeps its own listener set. The set is backed by a WeakHashMap, so a listener
     * referenced only from here can be collected and silently stop receiving updates.
     */
    public enum TYPE {

        /** The full HDR snapshot data are being queued for background processing */
        BG_PROC_START,

        /** The count of the background HDR processes changed, e.g. it can be more than 0 */
        BG_PROC_STATUS,

        /** Background HDR processing is finished */
        BG_PROC_DONE,

        /** Indicates that camera switch animation has ended */
        CAMERA_SWITCH_ANIMATION_END,

        /** Indicates that the capturing process has failed */
        CAPTURE_FAILURE,

        /** Capture progress. non-zero amount indicates how many shots remaining */
        CAPTURE_QUEUE,

        /** A piece of content has been deleted from storage */
        DELETE_COMPLETED,

        /** Auto Low Light Timer triggered, value = true/false for on/off */
        ENV_ALTM,

        /** Record image EXIF info */
        ENV_APERTURE,

        /** Focus status changed */
        ENV_CAF_STATUS,

        /** Event to notify cal status change */
        ENV_CAL_STATUS,

        /** Record image EXIF info */
        ENV_EXPOSURE_TIME,

        /** Flash needed updated */
        ENV_FLASH_NEEDED,

        /**
         * Environment event which is triggered everytime environment finishes
         * processing of a frame.
         */
        ENV_HANDSHAKE,

        /** HDR necessity updated */
        ENV_HDR,

        /** IS necessity updated */
        ENV_IS,

        /** Record image EXIF info */
        ENV_ISO_GAIN,

        /** Low light status updated */
        ENV_LOW_LIGHT,

        /** Environment lux updated */
        ENV_LUX,

        /** Lux value of fractional part */
        ENV_LUX_FRPART,

        /** Lux value of integer part */
        ENV_LUX_INTPART,

        /** LENS position */
        ENV_LENS_POS,

        /** Currently applied exposure index event */
        ENV_EXP_IDX,

        /** Real gain */
        ENV_REAL_GAIN,

        ENV_REAL_GAIN_INTPART,
        ENV_REAL_GAIN_FRPART,

        ENV_CCT,

        ENV_AWB_DECISION,

        /** RGAIN */
        ENV_R_GAIN_INTPART,
        ENV_R_GAIN_FRPART,

        /** GGAIN */
        ENV_G_GAIN_INTPART,
        ENV_G_GAIN_FRPART,

        /** BGAIN */
        ENV_B_GAIN_INTPART,
        ENV_B_GAIN_FRPART,

        ENV_NIGHT_MODE_THLD,

        ENV_THERMAL_LEVEL,

        /** Whether or not xenon flash ready to take photos */
        ENV_XENON_FLASH_READY,

        /** Zoom level changed event */
        ENV_ZOOM_LEVEL,

        ENV_ZOOM_MOVING,

        /** A Face has been detected */
        FACE_DETECTED,

        /** A Face has been moved */
        FACE_MOVE,

        /** iCAF lowlight update */
        FM_CAF_LOWLIGHT_UPDATE,

        /** Focus geometry update */
        FM_FOCUS_PARAM_UPDATE,

        /** Indicates where thee focus frame should be displayed */
        FOCUS,

        /** falg to indicates that camera is focused */
        FOCUS_ICON,

        /** current gl frame rate */
        GL_FRAME_RATE,

        /**
         * Indicates an <code>Invalid<code> Event.
         * Needed for {@link #getType(int)} use
         */
        INVALID_TYPE,

        LOCATION_SETTINGS,

        /** User has pressed a button on media controller */
        MEDIA_CONTROL,

        /** A module state change has occurred */
        MOD_STATE_CHANGE,

        /** Notify that on pano preview is ready */
        PANO_PREVIEW,

        /** Pano progress */
        PANO_PROGRESS,

        /** Panorama Save Progress notification */
        PANO_SAVING_PROGRESS,

        /** Post-capture snapshot available for viewing */
        POSTVIEW,

        /** Modular background process is done, e.g. all queued snapshots have been saved */
        POST_CAPTURE_MS_DONE,

        /** Indicates that there's a post-capture preview frame available from MVCamera */
        POST_CAPTURE_PREVIEW_FRAME,

        /** Preview ready for MVCamera */
        POST_CAPTURE_VIDEO,

        /** Shows the toast message */
        SHOW_TOAST,

        /** Shutter button input change */
        SHUTTER,

        /** Indicates storage related progress, like mode switches. */
        STORE_PROGRESS,

        /**
         * Show/hide underlying camera view. The object being passed along with
         * SYSTEM_POPUP can be one of the following: <code>Boolean</code>,
         * <code>Runnable</code>,
         * {@link android.content.pm.ActivityInfo} to indicate which Intent to
         * handle, or a <code>String</code> that represents a preferred value set on the
         * <code>String</code> settings
         */
        SYSTEM_POPUP,

        /** Self timer event */
        TIMER,

        /** Video snapshot */
        VIDEO_SNAP,

        /** video capturing timer after video stop */
        VID_CAPTURING_TIME,

        /** viewfinder frame rate */
        VIEWFINDER_FRAME_RATE,

        /** viewfinder panning up down */
        PAN_VIEWFINDER,

        /** User has changed the zoom value. params: Float Zoom value */
        ZOOM;

        /**
         * Keeps track of the subscribed {@link Listener}s
         */
        private Set<Listener> mListeners = Collections
                .newSetFromMap(new WeakHashMap<Listener, Boolean>());

        /**
         * Get the {@link TYPE} from an index
         * @param i index of #TYPE to retrieve
         * @return the {@TYPE} of the given i
         */
        public static TYPE getType(int i) {
            // Out-of-range indices, negative ones included, give INVALID_TYPE instead of throwing.
            // Ordinals follow declaration order, so inserting or reordering constants changes
            // which index maps to which type.
            TYPE ret = INVALID_TYPE;
            for (TYPE type : TYPE.values()) {
                if (type.ordinal() == i) {
                    ret = type;
                    break;
                }
            }
            return ret;
        }

        /**
         * Holds the listener weakly. Callers must keep their own strong reference, for example to
         * an anonymous listener, or it may vanish.
         */
        private synchronized void addListener(Listener listener) {
            mListeners.add(listener);
        }

        private synchronized void removeListener(Listener listener) {
            mListeners.remove(listener);
        }

        /**
         * The snapshot lets onUpdate add or remove listeners without a
         * ConcurrentModificationException. Such changes take effect on the next notify. Other
         * threads adding to this TYPE wait until all callbacks return.
         */
        private synchronized void notify(Object object) {
            // Avoid concurrent modification exception
            List<Listener> list = new LinkedList<Listener>(mListeners);
            for (Listener l : list) {
                // Passing the constant lets one listener serve several types and tell them apart.
                l.onUpdate(this, object);
            }
        }

        private void clearListeners() {
            mListeners.clear();
        }
    }

}
