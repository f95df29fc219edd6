/*
 * Runs the camera's state machine: an EnumStateMachine starts at States.RESET, and each state's
 * transition paths and its actions object are loaded the first time the machine moves to that
 * state. Events go to the current state's own handleEvent, which receives this machine and may
 * call transition. Entry and exit are announced to listeners that are held weakly. FsmData holds
 * the state that all states share: the preview surface, progress flags, the outstanding capture
 * records with a one-shot listener for when they run out, one Bundle per BundleType, and face
 * data. handleUIEvent turns UI Event actions into IState.EVENTS plus an optional payload.
 */
package com.motorola.camera.fsm;

import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;

import com.motorola.camera.Event;
import com.motorola.camera.Notifier;
import com.motorola.camera.Util;
import com.motorola.camera.device.listeners.FacesDetectedListener;
import com.motorola.camera.fsm.actions.BaseActions;
import com.motorola.camera.fsm.actions.callbacks.CaptureRecord;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.WeakHashMap;

import unquietcode.tools.esm.EnumStateMachine;
import unquietcode.tools.esm.StateMachineCallback;

public class CameraFSM {
    /**
     * Shared string keys. No member of this class reads any of them.
     */
    public static final String TIMER = "timer";
    public static final String CAPTURE = "capture";
    public static final String S2_DOWN = "s2_down";
    public static final String AUTO_FOCUS = "auto_focus";
    public static final String AUTO_FOCUS_CANCEL = "auto_focus_cancel";
    public static final String CAPTURE_OCCURRED = "capture_occurred";
    public static final String MS_ENTER_FROM_SS = "ms_enter_from_ss";
    public static final String MS_CAPTURE_COMPLETE = "ms_captue_complete";
    public static final String SS_SKIP_KPI = "ss_skip_kpi";
    public static final String SS_SKIP_POSTVIEW = "ss_skip_postview";
    public static final String MS_DATA = "ms_data";

    /**
     * Registered through FsmData.isCaptureQueueEmpty and fired from removeCaptureRecord when the
     * last record is removed. The reference is cleared right after, so each registration fires at
     * most once. It is held weakly, so a listener that nothing else references may be collected
     * and never called.
     */
    public static interface CaptureQueueListener {
        /**
         * Notify when all captures are complete and the
         * Queue is empty. The listener is a weak reference so
         * this callback will be invoked only once.
         */
        public void onEmpty();
    }

    /**
     * FsmData builds one empty Bundle per constant, so getBundle returns a Bundle for each of
     * these four types.
     */
    public static enum BundleType {
        ERROR,
        SINGLE_SHOT,
        MULTI_SHOT,
        VIDEO,
    };

    /**
     * Inner, not static, class: each instance belongs to the CameraFSM that created it and uses
     * CameraFSM.this when it logs.
     */
    public class FsmData {
        /**
         * Both surfaces are held weakly, so the getters can return null once the surface's owner
         * drops it, even if no setter was called.
         */
        private WeakReference<SurfaceTexture> mSurfaceTexture = new WeakReference<SurfaceTexture>(null);
        private WeakReference<SurfaceHolder> mSurfaceHolder = new WeakReference<SurfaceHolder>(null);
        /**
         * Public and written directly by callers; reset sets it back to null.
         */
        public Object mLastError;
        private boolean mLoadingComplete;
        private boolean mCloseDuringOpening;
        private boolean mPreviewStarted;
        /**
         * Single calls are atomic on this synchronized map. Check-then-act sequences below also
         * lock the map itself so that other threads cannot interleave.
         */
        private final Map<Integer, CaptureRecord> mCaptureMap = Collections.synchronizedMap(new HashMap<Integer, CaptureRecord>());
        /**
         * Starts as an empty reference, so removing the last record before any registration calls
         * nothing.
         */
        private WeakReference<CaptureQueueListener> mCaptureQueueListener = new WeakReference<CaptureQueueListener>(null);
        private boolean mFocusLocked;
        /**
         * Filled once in the constructor and never resized, so lookups by a BundleType never miss.
         */
        private HashMap<BundleType,Bundle> mBundleMap;
        private FacesDetectedListener.FaceData mFaceData;
        private BgProcStatusManager mBgProcStatusManager;

        public FsmData() {
            // Sized to the enum's constant count (four) so the map never needs to grow.
            mBundleMap = new HashMap<>(BundleType.values().length);
            for (BundleType bundle : BundleType.values()) {
                mBundleMap.put(bundle, new Bundle());
            }
            // Created once per FsmData; reset does not replace it.
            mBgProcStatusManager = new BgProcStatusManager();
        }

        public SurfaceTexture getSurfaceTexture() {
            return mSurfaceTexture.get();
        }

        public SurfaceHolder getSurfaceHolder() {
            return mSurfaceHolder.get();
        }

        public void setSurfaceTexture(SurfaceTexture texture) {
            mSurfaceTexture = new WeakReference<SurfaceTexture>(texture);
        }

        public void setSurfaceHolder(SurfaceHolder holder) {
            mSurfaceHolder = new WeakReference<SurfaceHolder>(holder);
        }

        /**
         * Keeps at most one kind of surface and clears the other, so hasSurface follows the latest
         * call. Any other object, null included, clears both. For example, a SurfaceHolder set
         * after a SurfaceTexture drops the texture.
         */
        public void setSurface(Object surface) {
            if (surface instanceof SurfaceTexture) {
                setSurfaceTexture((SurfaceTexture)surface);
                setSurfaceHolder(null);
            } else if (surface instanceof SurfaceHolder) {
                setSurfaceHolder((SurfaceHolder)surface);
                setSurfaceTexture(null);
            } else {
                setSurfaceHolder(null);
                setSurfaceTexture(null);
            }
        }

        public void setLoadingComplete(boolean loadingComplete) {
            mLoadingComplete = loadingComplete;
        }

        public boolean isLoadingComplete() {
            return mLoadingComplete;
        }

        public void setPreviewStarted(boolean previewStarted) {
            mPreviewStarted = previewStarted;
        }

        public boolean isPreviewStarted() {
            return mPreviewStarted;
        }

        /**
         * True while either weak referent is still reachable, so it can change from true to false
         * without a setter call.
         */
        public boolean hasSurface() {
            return mSurfaceTexture.get() != null || mSurfaceHolder.get() != null;
        }

        /**
         * Clears only the last error and the loading flag. Surfaces, capture records, preview,
         * focus-lock and close-during-opening flags, bundles and face data all survive.
         */
        public void reset() {
            mLastError = null;
            mLoadingComplete = false;
        }

        /**
         * A record whose mSeqId is already present replaces the old one, and the size stays the
         * same. The size is sent inside the lock, so the sizes are sent in the same order as the
         * changes. A null record fails on reading mSeqId.
         */
        public void addCaptureRecord(CaptureRecord captureRecord) {
            synchronized(mCaptureMap) {
                mCaptureMap.put(captureRecord.mSeqId, captureRecord);
                Notifier.getInstance().notify(Notifier.TYPE.CAPTURE_QUEUE, mCaptureMap.size());
            }
        }

        /**
         * One get needs no extra lock. A missing seqId gives an exception, never null.
         */
        public CaptureRecord getCaptureRecord(int seqId) throws NoSuchElementException {
            CaptureRecord captureRecord = mCaptureMap.get(seqId);

            if (captureRecord == null) {
                throw new NoSuchElementException(CaptureRecord.class.getSimpleName() + " not found for seqId:" + seqId);
            }

            return captureRecord;
        }

        /**
         * The check, the removal, the listener call and the size notice all run under one lock, so
         * no other thread can add a record between the removal and the onEmpty call. For example,
         * with records 1 and 2, removing 1 sends size 1. Removing 2 then calls onEmpty and sends
         * size 0. An unknown seqId throws and sends nothing.
         */
        public void removeCaptureRecord(int seqId) throws NoSuchElementException {
            synchronized (mCaptureMap) {
                if (!mCaptureMap.containsKey(seqId)) {
                    throw new NoSuchElementException(CaptureRecord.class.getSimpleName() + " not found!");
                }

                mCaptureMap.remove(seqId);

                if (mCaptureMap.isEmpty()) {
                    CaptureQueueListener listener = mCaptureQueueListener.get();
                    if (listener != null) {
                        // Runs while the map lock is held. Java locks are reentrant, so the
                        // listener may call back into these methods on the same thread, while
                        // other threads wait.
                        listener.onEmpty();
                    }

                    // Cleared even when the listener was already collected, which is what makes
                    // each registration one-shot.
                    mCaptureQueueListener = new WeakReference<CaptureQueueListener>(null);
                }

                //Notify UI What the Capture queue size is and it will
                //decrement the Capture Indicator
                Notifier.getInstance().notify(Notifier.TYPE.CAPTURE_QUEUE, mCaptureMap.size());
            }
        }

        /**
         * Check and return true if the capture queue is empty.
         * If the capture queue is not empty, the listener provided will be called if
         * there is an updated state ie. the queue is currently empty.
         *
         * @param listener The listener to update on empty.
         *        The listener will be cleared (weak) once the
         *        listener has called once.
         * @return true if the queue is currently empty.
         *         Otherwise false if there are still captures outstanding.
         */
        public boolean isCaptureQueueEmpty(CaptureQueueListener listener) {
            // When the map is already empty, the listener is neither stored nor called, so the
            // caller must act on a true result itself. When it is not empty, a non-null listener
            // replaces any earlier one, so only the latest fires. A null listener keeps the
            // earlier one.
            synchronized(mCaptureMap) {
                boolean isEmpty = mCaptureMap.isEmpty();

                if (!isEmpty) {
                    //The queue is not empty so update the listener if provided.
                    if (listener != null) {
                        mCaptureQueueListener = new WeakReference<CaptureQueueListener>(listener);
                    }
                }

                return isEmpty;
            }
        }

        /**
         * The current count with no lock held; it may change at once under other threads.
         */
        public int captureRecordSize() {
            return mCaptureMap.size();
        }

        /**
         * Returns the map's live key view, not a snapshot, so it changes as records are added and
         * removed.
         */
        public Set<Integer> getOutstandingCaptureRecords() {
            return mCaptureMap.keySet();
        }

        /**
         * Does nothing unless Util.DEBUG is set. Otherwise it logs the count, then each record's
         * toString.
         */
        public void dumpCaptureQueue() {
            if (!Util.DEBUG) {
                return;
            }
            Log.d(TAG, CameraFSM.this + " Outstanding Capture Queue:" + captureRecordSize());
            for (Integer captureKey : mCaptureMap.keySet()) {
                Log.d(TAG, mCaptureMap.get(captureKey).toString());
            }
        }

        /**
         * Flags every outstanding record but removes none. Records still leave only through
         * removeCaptureRecord. The lock keeps the values view steady during the loop.
         */
        public void markExitBeforeDone() {
            synchronized (mCaptureMap) {
                Collection<CaptureRecord> captureList = mCaptureMap.values();
                for (CaptureRecord capture : captureList) {
                    capture.mExitBeforeDone = true;
                }
            }
        }

        public boolean isClosedDuringOpening() {
            return mCloseDuringOpening;
        }

        public void setCloseDuringOpening(boolean closeDuringOpening) {
            mCloseDuringOpening = closeDuringOpening;
        }

        public void setFocusLocked(boolean locked) {
            mFocusLocked = locked;
        }

        public boolean isFocusLocked() {
            return mFocusLocked;
        }

        /**
         * Always returns a new FaceData built from the stored fields. Before any setFaceData call
         * it returns one with null faces, orientation 0 and facing 0, so callers never get null.
         */
        public FacesDetectedListener.FaceData getFaceData() {
            if ( mFaceData == null) {
                return new FacesDetectedListener.FaceData(null,0,0);
            }
            return new FacesDetectedListener.FaceData(mFaceData.mFaces,
                                                      mFaceData.mDisplayOrientation,
                                                      mFaceData.mCameraFacing);
        }

        /**
         * Null is stored as the empty FaceData (null, 0, 0), so once this has run the field is
         * never null. What is posted is the stored value, the empty one included.
         */
        public void setFaceData(FacesDetectedListener.FaceData faceData) {
            if (faceData == null) {
                mFaceData = new FacesDetectedListener.FaceData(null, 0, 0);
            } else {
                mFaceData = faceData;
            }

            Notifier.getInstance().postNotify(Notifier.TYPE.FACE_DETECTED,mFaceData);
        }

        /**
         * Returns the same shared Bundle on each call for a type, so writes made through it are
         * seen by every later caller.
         */
        public Bundle getBundle(BundleType type) {
            return mBundleMap.get(type);
        }

        public BgProcStatusManager getBgProcStatusManager() {
            return mBgProcStatusManager;
        }
    }

    private final static String TAG = CameraFSM.class.getSimpleName();
    /**
     * One actions object per concrete class, created on demand by loadActionsIfRequired and kept
     * for this machine's life, across reset too.
     */
    private Map<Class<? extends BaseActions>, BaseActions> mActions = new HashMap<>();
    /**
     * A set backed by a WeakHashMap: adding the same listener twice has no effect, and a listener
     * nothing else references drops out without unregister.
     */
    private final Set<CameraStateListener> mStateListeners = Collections.newSetFromMap(new WeakHashMap<CameraStateListener, Boolean>());
    private FsmData mFsmData;

    // set containing an entry for each state which it's transitions have been loaded.
    private EnumMap<States, Boolean> mLoadedTransitionPathsMap;

    private EnumStateMachine mESM;

    /**
     * The map and FsmData are created before the machine so that loading RESET's paths can use
     * them. Only RESET's paths load here. Its actions and every other state's paths load on the
     * first transition to that state.
     */
    public CameraFSM() {
        mLoadedTransitionPathsMap = new EnumMap<>(States.class);
        mFsmData = new FsmData();
        mESM = getStateMachine();
        loadInitialTransitionPaths();
    }

    /**
     * The current state object decides what the event does and supplies the result. data may be
     * null, and INVALID is also passed on.
     */
    public boolean handleEvent(final IState.EVENTS event,Object data) {
        if (Util.DEBUG) {
            Log.d(TAG, this + " event " + event.name() + " data " + data);
        }

        return ((IState) mESM.currentState()).handleEvent(this, event,data);
    }

    @Override
    public String toString() {
        // Identity hash only, so log lines can tell machine instances apart.
        return "{" + this.hashCode() + "}";
    }

    /**
     * Paths and actions load before the machine moves, so the target's onward transitions and its
     * actions exist when its entry callback runs. The log skips self-transitions, but the machine
     * still gets them.
     */
    void transition(final States state) {
        loadIfRequired(state);

        if (Util.DEBUG && getCurrentState() != state) {
            Log.d(TAG, this + " transition from " + getCurrentState() + " to " + state);
        }

        mESM.transition(state);
    }

    /**
     * Safe to call again: each loader checks its own record first.
     */
    void loadIfRequired(States state) {
        loadTransitionPathsIfRequired(state);
        loadActionsIfRequired(state);
    }

    /**
     * A null callback is replaced by the default entry or exit callback bound to this machine and
     * state, so each state given here gets both hooks.
     */
    public void addStateCallbacks(States state, StateMachineCallback onEntering, StateMachineCallback onExiting) {
        if (onEntering != null) {
            mESM.onEntering(state, onEntering);
        } else {
            mESM.onEntering(state, new CameraStateOnEntryCallback(this, state));
        }

        if (onExiting != null) {
            mESM.onExiting(state, onExiting);
        } else {
            mESM.onExiting(state, new CameraStateOnExitCallback(this, state));
        }
    }

    /**
     * FsmData is reset first, then the machine. Loaded transition paths and actions are kept, so
     * later transitions do not reload them.
     */
    public void reset() {
        if (Util.DEBUG) {
           Log.d(TAG, this + " reset");
        }

        mFsmData.reset();
        mESM.reset();
    }

    public void registerStateListener(final CameraStateListener listener) {
        mStateListeners.add(listener);
    }

    public void unregisterStateListener(final CameraStateListener listener) {
        mStateListeners.remove(listener);
    }

    public FsmData getFsmData() {
        return mFsmData;
    }

    /**
     * The clock is read only when Util.VERBOSE is set; start stays 0 otherwise and is not used.
     */
    void notifyEntry(final States state) {
        long start = Util.VERBOSE ? SystemClock.elapsedRealtime() : 0;

        for (final CameraStateListener listener : mStateListeners) {
            listener.onCameraStateEntry(state);
        }

        if (Util.VERBOSE) Log.v(TAG, "notifyEntry for " + state.name() + " took " + (SystemClock.elapsedRealtime() - start) + " ms");
    }

    /**
     * Same as notifyEntry, but it calls onCameraStateExit.
     */
    void notifyExit(final States state) {
        long start = Util.VERBOSE ? SystemClock.elapsedRealtime() : 0;

        for (final CameraStateListener listener : mStateListeners) {
            listener.onCameraStateExit(state);
        }

        if (Util.VERBOSE) Log.v(TAG, "notifyExit for " + state.name() + " took " + (SystemClock.elapsedRealtime() - start) + " ms");

    }

    /**
     * Returns null until the first transition to a state that needs this class.
     */
    public BaseActions getActions(final Class actionClass) {
        return mActions.get(actionClass);
    }

    private void loadTransitionPathsIfRequired(final States state) {
        // The containsKey test runs first, so get never returns a null Boolean for ! to unbox.
        if (!mLoadedTransitionPathsMap.containsKey(state) || !mLoadedTransitionPathsMap.get(state)) {
            if (Util.VERBOSE) {
                Log.v(TAG, "loading transition paths: " + state);
            }

            // The state's own paths load first, then the shared default paths; the state is marked
            // only after both.
            state.loadTransitionPaths(this);
            States.addDefaultTransitionPaths(this, state);
            mLoadedTransitionPathsMap.put(state, true);
        }
    }

    private void loadActionsIfRequired(final States state) {
        // A null class means the state needs no actions, and nothing is built.
        final Class actionClass = state.requiredActions();

        if ((actionClass != null) && (getActions(actionClass) == null)) {
            if (Util.VERBOSE) {
                Log.v(TAG, "loading actions: " + state);
            }

            try {
                // Built by reflection through a constructor taking CameraFSM. Any reflection
                // failure is only logged and nothing is stored, so the next transition to a state
                // needing this class tries again.
                final BaseActions actions = (BaseActions) actionClass.getDeclaredConstructor(CameraFSM.class).newInstance(CameraFSM.this);
                loadActions(actions);
            } catch (InstantiationException|IllegalAccessException|
                     InvocationTargetException|NoSuchMethodException e) {
                Log.e(TAG, "error: ", e);
            }
        }
    }

    private EnumStateMachine getStateMachine(){
        return new EnumStateMachine(States.RESET);
    }

    private void loadInitialTransitionPaths() {
        // The same two steps loadTransitionPathsIfRequired runs. RESET is not marked in
        // mLoadedTransitionPathsMap, so its first transition loads its paths a second time.
        States.RESET.loadTransitionPaths(this);
        States.addDefaultTransitionPaths(this, States.RESET);
    }

    private void loadActions(final BaseActions actions) {
        // Runs before the object is stored, so if loadActions throws, the object is not
        // registered.
        actions.loadActions();
        mActions.put(actions.getClass(), actions);
    }

    /**
     * The initial state is swapped to the current state only while the transitions are added, then
     * put back, so the state the machine resets to does not change.
     */
    void addTransitions(States to, States... from ) {
        Enum temp = mESM.initialState();
        mESM.setInitialState(mESM.currentState());
        mESM.addTransitions(to, from);
        mESM.setInitialState(temp);
    }

    /**
     * The cast holds because every state here is a States constant.
     */
    States getCurrentState() {
        return (States)mESM.currentState();
    }

    /**
     * Maps each UI action to an FSM event. Most actions carry the Event's Bundle, a few its
     * getData object, and the rest none. Some names differ and several actions share one event.
     * Actions not listed reach default and go out as INVALID with null data, not dropped.
     */
    public boolean handleUIEvent(Event uiEvent) {
        IState.EVENTS fsmEvent = IState.EVENTS.INVALID;
        Object data = null;

        switch (uiEvent.getAction()) {
            case ACTIVITY_ORIENTATION_CHANGE:
                fsmEvent = IState.EVENTS.ACTIVITY_ORIENTATION_CHANGE;
                break;
            // This case, BEAUTY_LEVEL, SET_SURFACE and SETTINGS_UPDATE_PARAMS_DIRECTLY_ACTION pass
            // getData rather than getBundle.
            case ALWAYS_AWARE_CONNECT_WIFI:
                fsmEvent = IState.EVENTS.ALWAYS_AWARE_CONNECT_WIFI;
                data = uiEvent.getData();
                break;
            case KEY_EVENT:
                fsmEvent = IState.EVENTS.KEY_EVENT;
                data = uiEvent.getBundle();
                break;
            case BATTERY_LOW:
               fsmEvent = IState.EVENTS.BATTERY_LOW;
                break;
            case BEAUTY_LEVEL:
                fsmEvent = IState.EVENTS.BEAUTY_LEVEL_EVENTS;
                data = uiEvent.getData();
                break;
            case BEAUTY_BAR_DRAG:
                fsmEvent = IState.EVENTS.BEAUTY_BAR_DRAG;
                data = uiEvent.getBundle();
                break;
            case BEAUTY_BAR_DRAG_DONE:
                fsmEvent = IState.EVENTS.BEAUTY_BAR_DRAG_DONE;
                data = uiEvent.getBundle();
                break;
            case CANCEL_CAPTURE:
                fsmEvent = IState.EVENTS.CANCEL_CAPTURE;
                break;
            case SINGLE_TAP_UP:
                fsmEvent = IState.EVENTS.SINGLE_TAP_UP;
                data = uiEvent.getBundle();
                break;
            case SWITCH_CAMERA:
                fsmEvent = IState.EVENTS.SWITCH_CAMERA;
                data = uiEvent.getBundle();
                break;
            case HELP:
                fsmEvent = IState.EVENTS.HELP;
                break;
            case HELP_360:
                fsmEvent = IState.EVENTS.HELP_360;
                break;
            case HELP_COMPLETE:
                fsmEvent = IState.EVENTS.HELP_COMPLETE;
                data = uiEvent.getBundle();
                break;
            case INACTIVITY_TIMEOUT:
                fsmEvent = IState.EVENTS.INACTIVE_TIMEOUT;
                break;
            case DEBUG_MENU:
                fsmEvent = IState.EVENTS.DEBUG_MENU;
                break;
            case DIALOG_CANCEL:
                fsmEvent = IState.EVENTS.DIALOG_CANCEL;
                break;
            case DIALOG_COMPLETE:
                fsmEvent = IState.EVENTS.DIALOG_COMPLETE;
                break;
            case DRAG_HORIZONTAL:
                fsmEvent = IState.EVENTS.DRAG_HORIZONTAL;
                data = uiEvent.getBundle();
                break;
            case DRAG_VERTICAL:
                fsmEvent = IState.EVENTS.DRAG_VERTICAL;
                data = uiEvent.getBundle();
                break;
            case DRAG_SPIN_COMPLETE:
                fsmEvent = IState.EVENTS.DRAG_SPIN_COMPLETE;
                break;
            // The SET_SURFACE payload is a raw object, not a Bundle.
            case SET_SURFACE:
                fsmEvent = IState.EVENTS.SET_SURFACE;
                data = uiEvent.getData();
                break;
            case LONG_PRESS:
                fsmEvent = IState.EVENTS.LONG_PRESS;
                data = uiEvent.getBundle();
                break;
            case VIDEO_CAPTURE:
                fsmEvent = IState.EVENTS.VIDEO_CAPTURE;
                data = uiEvent.getBundle();
                break;
            case VIDEO_PAUSE:
                fsmEvent = IState.EVENTS.VIDEO_PAUSE;
                break;
            case VIDEO_RESUME:
                fsmEvent = IState.EVENTS.VIDEO_RESUME;
                break;
            case REVIEW_ACCEPT:
                fsmEvent = IState.EVENTS.REVIEW_ACCEPT;
                break;
            case REVIEW_CANCEL:
                fsmEvent = IState.EVENTS.REVIEW_CANCEL;
                break;
            case REVIEW_PLAY:
                fsmEvent = IState.EVENTS.REVIEW_PLAY;
                break;
            case REVIEW_PRINT:
                fsmEvent = IState.EVENTS.REVIEW_PRINT;
                break;
            case SCALE:
                fsmEvent = IState.EVENTS.SCALE;
                data = uiEvent.getBundle();
                break;
            case SCAN_COMPLETE:
                fsmEvent = IState.EVENTS.SCAN_COMPLETE;
                break;
            case SETTINGS_SHOW_DIALOG:
                fsmEvent = IState.EVENTS.SETTINGS_SHOW_DIALOG;
                break;
            // A fling to the right is sent as the start of opening settings.
            case FLING_RIGHT:
                fsmEvent = IState.EVENTS.SETTINGS_OPENED_STARTED;
                break;
            case SETTINGS_OPENED_FINISHED_ACTION:
                fsmEvent = IState.EVENTS.SETTINGS_OPENED_FINISHED;
                break;
            case SETTINGS_CHANGE_FINISHED_ACTION:
                fsmEvent = IState.EVENTS.SETTINGS_CHANGE_FINISHED;
                break;
            case SETTINGS_LIST_DRAW_FINISHED_ACTION:
                fsmEvent = IState.EVENTS.SETTINGS_LIST_DRAW_FINISHED;
                break;
            case SETTINGS_CHANGE_DISABLED:
                fsmEvent = IState.EVENTS.SETTINGS_CHANGE_DISABLED;
                break;
            case SETTINGS_CLOSED_FINISHED_ACTION:
                fsmEvent = IState.EVENTS.SETTINGS_CLOSED_FINISHED;
                data = uiEvent.getBundle();
                break;
            case SETTINGS_DRAG_ERROR:
                fsmEvent = IState.EVENTS.SETTINGS_DRAG_ERROR;
                break;
            case SETTINGS_UPDATE_PARAMS_DIRECTLY_ACTION:
                fsmEvent = IState.EVENTS.SETTINGS_UPDATE_PARAMS_DIRECTLY;
                data = uiEvent.getData();
                break;
            case TIMER_COMPLETE:
                fsmEvent = IState.EVENTS.TIMER_COMPLETE;
                break;
            // Falls through: a left fling and LAUNCH_GALLERY both become LAUNCH_GALLERY with no
            // payload.
            case FLING_LEFT:
            case LAUNCH_GALLERY:
                fsmEvent = IState.EVENTS.LAUNCH_GALLERY;
                break;
            case LAUNCH_GALLERY_EMPTY:
                fsmEvent = IState.EVENTS.LAUNCH_GALLERY_EMPTY;
                break;
            case LAUNCH_GALLERY_COMPLETE:
                fsmEvent = IState.EVENTS.LAUNCH_GALLERY_COMPLETE;
                break;
            case LAUNCH_GALLERY_START:
                fsmEvent = IState.EVENTS.LAUNCH_GALLERY_START;
                break;
            case DRAG_GALLERY_FAILED:
                fsmEvent = IState.EVENTS.DRAG_GALLERY_FAILED;
                break;
            case LAUNCH_PRINTER:
                fsmEvent = IState.EVENTS.LAUNCH_PRINTER;
                break;
            case LAUNCH_PRINTER_EMPTY:
                fsmEvent = IState.EVENTS.LAUNCH_PRINTER_EMPTY;
                break;
            case LAUNCH_PRINTER_COMPLETE:
                fsmEvent = IState.EVENTS.LAUNCH_PRINTER_COMPLETE;
                break;
            case BACK_KEY:
                fsmEvent = IState.EVENTS.BACK_KEY;
                break;
            case BOUNCE_GALLERY_TAB:
                fsmEvent = IState.EVENTS.BOUNCE_GALLERY_TAB;
                break;
            case BOUNCE_SETTING_TAB:
                fsmEvent = IState.EVENTS.BOUNCE_SETTING_TAB;
                break;
            case BOUNCE_COMPLETE:
                fsmEvent = IState.EVENTS.BOUNCE_COMPLETE;
                break;
            case LAUNCH_SECURE_PHOTO:
                fsmEvent = IState.EVENTS.LAUNCH_SECURE_PHOTO;
                break;
            case LAUNCH_SECURE_PHOTO_START:
                fsmEvent = IState.EVENTS.LAUNCH_SECURE_PHOTO_START;
                break;
            case EXPOSURE_COMPENSATION:
                fsmEvent = IState.EVENTS.EXPOSURE_COMPENSATION;
                data = uiEvent.getBundle();
                break;
            case EXPOSURE_COMPENSATION_DONE:
                fsmEvent = IState.EVENTS.EXPOSURE_COMPENSATION_DONE;
                break;
            case EXPOSURE_ROI:
                fsmEvent = IState.EVENTS.EXPOSURE_ROI;
                data = uiEvent.getBundle();
                break;
            case EXPOSURE_EXIT:
                fsmEvent = IState.EVENTS.EXPOSURE_EXIT;
                data = uiEvent.getBundle();
                break;
            case STORAGE:
                fsmEvent = IState.EVENTS.STORAGE;
                data = uiEvent.getBundle();
                break;
            case LOADING_COMPLETE:
                fsmEvent = IState.EVENTS.LOADING_COMPLETE;
                break;
            case MEDIA_CONTROL_SWITCH_CAMERA:
                fsmEvent = IState.EVENTS.MEDIA_CONTROL_SWITCH_CAMERA;
                data = uiEvent.getBundle();
                break;
            case MEDIA_CONTROL_TAKE_PICTURE:
                fsmEvent = IState.EVENTS.MEDIA_CONTROL_TAKE_PICTURE;
                data = uiEvent.getBundle();
                break;
            case FOLIO_CLOSED:
                fsmEvent = IState.EVENTS.FOLIO_CLOSED;
                break;
            case FOLIO_OPENED:
                fsmEvent = IState.EVENTS.FOLIO_OPENED;
                break;
            case WIFI_CONNECTING:
                fsmEvent = IState.EVENTS.WIFI_CONNECTING;
                break;
            case ERROR:
                fsmEvent = IState.EVENTS.ERROR;
                break;
            case PERMISSION_REQUIRED:
                fsmEvent = IState.EVENTS.PERMISSION_REQUIRED;
                data = uiEvent.getBundle();
                break;
            case PERMISSION_GRANTED:
                fsmEvent = IState.EVENTS.PERMISSION_GRANTED;
                break;
            case DTFE_DISABLE:
                fsmEvent = IState.EVENTS.DTFE_DISABLE;
                data = uiEvent.getBundle();
                break;
            case DTFE_ENABLE:
                fsmEvent = IState.EVENTS.DTFE_ENABLE;
                data = uiEvent.getBundle();
                break;
            case DTFE_LOCK:
                fsmEvent = IState.EVENTS.DTFE_LOCK;
                data = uiEvent.getBundle();
                break;
            case DTFE_UNLOCK:
                fsmEvent = IState.EVENTS.DTFE_UNLOCK;
                data = uiEvent.getBundle();
                break;
            // The UI tap-focus action becomes the focus-begin event and keeps its Bundle.
            case ONSINGLETAP_UP_FOCUS:
                fsmEvent = IState.EVENTS.ONSINGLETAP_FOCUS_BEGIN;
                data = uiEvent.getBundle();
                break;
           case SHUTTER_BUTTON_CLICKED:
                fsmEvent = IState.EVENTS.SHUTTER_BUTTON_CLICKED;
                data = uiEvent.getBundle();
                break;
            case LAUNCH_MODE_UI:
                fsmEvent = IState.EVENTS.LAUNCH_MODE_UI;
                data = uiEvent.getBundle();
                break;
            case HIDE_MODE_UI:
                fsmEvent = IState.EVENTS.HIDE_MODE_UI;
                data = uiEvent.getBundle();
                break;
            case HIDE_MODE_UI_FINISHED:
                fsmEvent = IState.EVENTS.HIDE_MODE_UI_FINISHED;
                data = uiEvent.getBundle();
                break;
            case SWITCH_MODE:
                fsmEvent = IState.EVENTS.SWITCH_MODE;
                data = uiEvent.getBundle();
                break;
            case MODE_SLIDER_PHOTO:
                fsmEvent = IState.EVENTS.MODE_SLIDER_PHOTO;
                data = uiEvent.getBundle();
                break;
            case ON_SCREEN_SETTING_CHANGE:
                fsmEvent = IState.EVENTS.ON_SCREEN_SETTING_CHANGE;
                data = uiEvent.getBundle();
                break;
            case SETTINGS_LIST_OPENED:
                fsmEvent = IState.EVENTS.SETTINGS_LIST_OPENED;
                data = uiEvent.getBundle();
                break;
            case SETTING_BAR_LIST_OPEN_ACTION:
                fsmEvent = IState.EVENTS.SETTING_BAR_LIST_OPEN_ACTION;
                data = uiEvent.getBundle();
                break;
            case SETTING_BAR_LIST_CLOSE_ACTION:
                fsmEvent = IState.EVENTS.SETTING_BAR_LIST_CLOSE_ACTION;
                data = uiEvent.getBundle();
                break;
            case SETTING_BAR_OPEN_EFFECTS_SETTING:
                fsmEvent = IState.EVENTS.SETTING_BAR_OPEN_EFFECTS_SETTING;
                data = uiEvent.getBundle();
                break;
            case SETTINGS_PRO_WHEEL_CLOSED:
                fsmEvent = IState.EVENTS.SETTINGS_PRO_WHEEL_CLOSED;
                break;
            case SETTINGS_PRO_WHEEL_OPENED:
                fsmEvent = IState.EVENTS.SETTINGS_PRO_WHEEL_OPENED;
                data = uiEvent.getBundle();
                break;
            case SETTINGS_PRO_WHEEL_SELECTED:
                fsmEvent = IState.EVENTS.SETTINGS_PRO_WHEEL_SELECTED;
                data = uiEvent.getBundle();
                break;
            case SETTINGS_PRO_WHEEL_UPDATE_PARAM:
                fsmEvent = IState.EVENTS.SETTINGS_PRO_WHEEL_UPDATE_PARAM;
                data = uiEvent.getBundle();
                break;
            case LONG_PRESS_LOCK_FOCUS:
                fsmEvent = IState.EVENTS.LONG_PRESS_LOCK_FOCUS;
                data = uiEvent.getBundle();
                break;
            // Falls through: both beauty-mode switches become one FRONT_UPDATE_UI event and send
            // the Bundle, so the receiver must read the mode from the Bundle.
            case BEAUTY_SWITCH_TO_MANUAL:
            case BEAUTY_SWITCH_TO_SMART:
                fsmEvent = IState.EVENTS.FRONT_UPDATE_UI;
                data = uiEvent.getBundle();
                break;
            case VIEWFINDER_SWITCH:
                fsmEvent = IState.EVENTS.VIEWFINDER_SWITCH;
                data = uiEvent.getBundle();
                break;

            case LAUNCH_CAMERA_SELECT:
                fsmEvent = IState.EVENTS.LAUNCH_CAMERA_SELECT;
                data = uiEvent.getBundle();
                break;
            case LICENSES:
                fsmEvent = IState.EVENTS.LICENSES;
                break;
            case ZOOM_FIRST_ANIMATION:
                fsmEvent = IState.EVENTS.ZOOM_FIRST_ANIMATION;
                data = uiEvent.getBundle();
                break;
            case ZOOM_FIRST_RESET:
                fsmEvent = IState.EVENTS.ZOOM_FIRST_RESET;
                data = uiEvent.getBundle();
                break;
            // Leaves INVALID and null in place.
            default:
                break;
        }
        // Every path ends here, INVALID included, so the current state sees every UI event.
        return handleEvent(fsmEvent, data);
    }
}
