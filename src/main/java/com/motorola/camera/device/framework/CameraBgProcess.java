/*
 * Drives an optional background image processor through reflection. A static block loads the
 * processor class and its nested listener type and records whether loading worked; each forwarding
 * call checks that flag, then hands off to a MethodWrapper built from a method name and parameter
 * types. connect gives the processor's static connect method a Proxy of the listener type and
 * keeps the returned handle in mInstance, which every later forwarding call needs. The proxy
 * routes callbacks by method name to a BgProcCallback, converts face-beauty objects into
 * FaceBeauty, and clears the handle on a disconnect callback.
 */
package com.motorola.camera.device.framework;

import android.support.annotation.IntDef;
import android.util.Log;

import com.motorola.camera.device.FaceBeauty;

import java.io.FileDescriptor;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import static com.motorola.camera.Util.DEBUG;

/**
 * Reflection controller for camera background processing operations.
 */
public class CameraBgProcess {
    /**
     * Mask used when notifying connect callback that JPEG
     * values are encoded natively and the preview has been scaled.
     */
    public static final int BG_FEATURE_JPEG  = 0x0004;

    /**
     * Mask used when notifying connect callback that
     * bg processing supports RAW images.
     */
    public static final int BG_FEATURE_RAW   = 0x0002;

    /**
     * Mask used when notifying connect callback that
     * bg processing supports burst / autobracketing.
     */
    public static final int BG_FEATURE_BURST = 0x0001;

    /**
     * Callback types which are possible during capture.
     */
    @IntDef({ PROG_IND_INVALID,
              PROG_IND_START,
              PROG_IND_FRAME_DONE,
              PROG_IND_STOP
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface FEATURE_STATUS_TYPES {}
    public static final int PROG_IND_INVALID =     0;
    public static final int PROG_IND_START =       1;
    public static final int PROG_IND_FRAME_DONE =  2;
    public static final int PROG_IND_STOP =        3;

    /**
     * Mask used when notifying progress callback types for captures
     */
    @IntDef({ PROG_UC_INVALID,
              PROG_UC_BEST_SHOT,
              PROG_UC_HDR,
              PROG_UC_FLASH_EYE,
              PROG_UC_LOW_LIGHT,
              PROG_UC_SUPER_RES
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface FEATURE_CAPTURE_TYPES {}
    /**
     * Capture kinds passed as the second onProgress argument, numbered 0 to 5 with 0 as the
     * invalid value.
     */
    public static final int PROG_UC_INVALID =      0;
    public static final int PROG_UC_BEST_SHOT =    1;
    public static final int PROG_UC_HDR =          2;
    public static final int PROG_UC_FLASH_EYE =    3;
    public static final int PROG_UC_LOW_LIGHT =    4;
    public static final int PROG_UC_SUPER_RES =    5;


    /**
     * Touch event types which are possible.
     */
    @IntDef({ TOUCH_CANCEL,
              TOUCH_DOWN,
              TOUCH_UP
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface TOUCH_EVENT_TYPES {}
    /**
     * Event types for reportTouchEvent, forwarded unchanged as the int argument of the processor's
     * reportTouchEvent.
     */
    public static final int TOUCH_CANCEL = 0;
    public static final int TOUCH_DOWN = 1;
    public static final int TOUCH_UP = 2;

    /**
     * Masks used during connection to bgprocessor.
     */
    @IntDef({ BG_FEATURE_JPEG, BG_FEATURE_RAW, BG_FEATURE_BURST })
    @Retention(RetentionPolicy.SOURCE)
    public @interface FEATURE_MASK_TYPES {}

    /**
     * Names of the processor methods looked up by reflection; they are also the keys
     * isMethodSupported accepts, so callers must ask with these exact strings.
     */
    public static final String CONNECT_MTD = "connect";
    public static final String DISCONNECT_MTD = "disconnect";
    public static final String APPLY_VFW_CONFIG_MTD = "applyVfwConfig";
    public static final String REPORT_TOUCH_EVENT_MTD = "reportTouchEvent";
    public static final String PREPARE_SNAPSHOT_MTD = "prepareSnapshot";
    public static final String SWFLASH_CONTROL_MTD = "swflashControl";

    /**
     * Maps each method name to its wrapper for isMethodSupported; filled once in the constructor
     * and not changed afterwards.
     */
    private Map<String, MethodWrapper> mMethodMap;

    /**
     * Overrides invoke because connect is static on the processor: it wraps the callback in a
     * listener proxy, calls the method with a null receiver, and stores the return value as the
     * handle in mInstance.
     */
    private final MethodWrapper CONNECT = new MethodWrapper(CAMERA_BG_PROC, CONNECT_MTD,
                                                            TAG,BG_PROC_CALLBACK){
        @Override
        public void invoke(Object object) {
            try {
                // The cast holds because connect() only passes a non-null BgProcCallback here.
                BgProcCallback bgProcCallback = (BgProcCallback)object;
                DynamicBgProcCallbackProxy bgProccallbackProxy = new DynamicBgProcCallbackProxy(bgProcCallback);
                // The proxy implements the processor's nested listener interface and uses that
                // interface's class loader, so the processor accepts it as its own listener type.
                Object mListener = Proxy.newProxyInstance(BG_PROC_CALLBACK.getClassLoader(), new Class[]{BG_PROC_CALLBACK}, bgProccallbackProxy);
                // If the call throws, the handle keeps its previous value, null before the first
                // successful connect, so later forwarding calls throw NullPointerException.
                mInstance = mMethod.invoke(null,new Object[]{mListener});
                if (DEBUG) {
                    Log.d(TAG, CONNECT.toString() + " invoked, response:" + mInstance);
                }
            }catch (IllegalAccessException | InvocationTargetException e) {
                if(DEBUG)
                    Log.d(TAG, mMethod.toString() +" failure", e);
            }
        }
    };
    /**
     * Invoked on the handle with no arguments; the handle is cleared only when the processor
     * answers through onDisconnect, not here.
     */
    private final MethodWrapper DISCONNECT = new MethodWrapper(CAMERA_BG_PROC, DISCONNECT_MTD,TAG);
    /**
     * Older prepareSnapshot signature with a boolean second argument; prepareSnapshot uses it only
     * when the int-features wrapper below is not valid.
     */
    private final MethodWrapper PREPARE_SNAPSHOT = new MethodWrapper(CAMERA_BG_PROC, PREPARE_SNAPSHOT_MTD,TAG,
                                                                     int.class,boolean.class,FileDescriptor.class, FileDescriptor.class);

    /**
     * Same method name with an int features mask as second argument; prepareSnapshot prefers this
     * signature whenever its wrapper reports valid.
     */
    private final MethodWrapper PREPARE_SNAPSHOT_V2 = new MethodWrapper(CAMERA_BG_PROC, PREPARE_SNAPSHOT_MTD,TAG,
                                                                        int.class,int.class,FileDescriptor.class, FileDescriptor.class);

    private final MethodWrapper APPLY_VFW_CONFIG = new MethodWrapper(CAMERA_BG_PROC, APPLY_VFW_CONFIG_MTD,TAG,byte[].class);
    private final MethodWrapper REPORT_TOUCH_EVENT = new MethodWrapper(CAMERA_BG_PROC, REPORT_TOUCH_EVENT_MTD, TAG,
                                                                       int.class,long.class);
    private final MethodWrapper SWFLASH_CONTROL = new MethodWrapper(CAMERA_BG_PROC, SWFLASH_CONTROL_MTD,TAG,boolean.class);
    /**
     * Handle returned by the processor's connect; null until connect succeeds and again after
     * onDisconnect, and every forwarding call other than connect is made on it.
     */
    private Object mInstance;


    private static final String TAG = CameraBgProcess.class.getSimpleName();
    private static final String CAMERA_BG_PROC_CLS = "com.motorola.camerabgproc.JCameraBgProc";

    private static final String BEAUTY_FACE_CLS_NAME = "FaceBeauty";
    private static final String BEAUTY_FACE_AGE_FIELD = "age";
    private static final String BEAUTY_FACE_SEX_FIELD = "sex";
    private static final String BEAUTY_FACE_ORIENTATION_FIELD = "orientation";
    private static final String BEAUTY_FACE_SMILE_DEGREE_FIELD = "smileDegree";


    /**
     * Set in the static block; stays null if the processor class cannot be loaded, in which case
     * mValid is false and each forwarding call returns early.
     */
    private static Class CAMERA_BG_PROC;
    private static final String BG_PROC_CALLBACK_CLS = "Listener";
    /**
     * Nested type whose simple name is Listener; stays null if the loaded class declares no such
     * type, which does not change mValid.
     */
    private static Class BG_PROC_CALLBACK;

    /**
     * True only when the processor class loaded; it says nothing about individual methods, which
     * isMethodSupported answers.
     */
    private static boolean mValid;

    //Camera Background Processing Callbacks
    private static final String ON_JPEG_MTD = "onJpeg";
    private static final String ON_BEAUTY_MTD = "onBeauty";
    private static final String ON_VIDEO_MTD = "onVideo";
    private static final String ON_METADATA_MTD = "onMetadata";
    private static final String ON_DONE_MTD = "onDone";
    private static final String ON_ERROR_MTD = "onError";
    private static final String ON_DISCONNECT_MTD = "onDisconnect";
    private static final String ON_POSTVIEW_MTD = "onPostview";
    private static final String ON_PROGRESS_MTD = "onProgress";


    public interface BgProcCallback {

        /**
         * Method called when JPEG data is available.
         * @param    jpegdata                 image data
         * @param    context                  context
         * @param    processing               processing state from the BP
         * @param    expectedBurstImages      expected number of images to be tunneled
         */
        void onJpeg(byte[] jpegdata, int context, int processing, int expectedBurstImages);

        /**
         * Method called when video data is available.
         * @param    videoData
         * @param    cmd
         * @param    tag
         * @param    snapType
         */
        void onVideo(byte[] videoData, int cmd, int tag, int snapType);

        /**
         * Method called when metadata is available.
         * @param    metaData
         * @param    cmd
         * @param    tag
         * @param    snapType
         */
        void onMetaData(byte[] metaData, int cmd, int tag, int snapType);

        /**
         * Method called when all captures are done.
         * @param    tag
         */
        void onDone(int tag);

        /**
         * Method called when an error occurs.
         */
        void onError();

        /**
         * Method called when camera is disconnected from
         * the background processor.
         */
        void onDisconnect();

        /**
         * Callback method to notify the postview is availeble and provide the
         * postview data.
         *
         */

        void onPostView(byte[] postviewBuffer, int tag);

        void onBeauty(FaceBeauty[] jBeautyFace);

        void onProgress(@FEATURE_STATUS_TYPES int state, @FEATURE_CAPTURE_TYPES int capturetype, int remaining, int frame);

        void onProgress(@FEATURE_STATUS_TYPES int state, @FEATURE_CAPTURE_TYPES int capturetype,int remaining);
    }

    static {
        try {
            CAMERA_BG_PROC = Class.forName(CAMERA_BG_PROC_CLS);
            // The listener interface is only reachable as a nested class, so nested types are
            // scanned for the simple name Listener.
            for(Class cls :CAMERA_BG_PROC.getDeclaredClasses()){
                if(BG_PROC_CALLBACK_CLS.equals(cls.getSimpleName())){
                    BG_PROC_CALLBACK = cls;
                    break;
                }
            }
            Log.w(TAG, "BGPROC Supported");
            mValid = true;
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "BGPROC Not Supported");
            mValid = false;
        }
    }

    /**
     * Check if the given device supports background processing
     * @return            {@code true} if supported
     *                    {@code false} otherwise
     */
    public static boolean isValid() {
        return mValid;
    }

    /**
     * CameraBgProcess instance.
     */
    public CameraBgProcess(){
        // The wrappers were already created as instance field initializers before this body runs,
        // so the map only collects them.
        mMethodMap = new HashMap<String, MethodWrapper>();
        mMethodMap.put(CONNECT_MTD,this.CONNECT);
        mMethodMap.put(DISCONNECT_MTD,this.DISCONNECT);
        mMethodMap.put(PREPARE_SNAPSHOT_MTD,this.PREPARE_SNAPSHOT);
        // Uses the same key as the line above, so this entry replaces the older signature and
        // isMethodSupported for prepareSnapshot reports the int-features version.
        mMethodMap.put(PREPARE_SNAPSHOT_MTD,this.PREPARE_SNAPSHOT_V2);
        mMethodMap.put(APPLY_VFW_CONFIG_MTD,this.APPLY_VFW_CONFIG);
        mMethodMap.put(REPORT_TOUCH_EVENT_MTD,this.REPORT_TOUCH_EVENT);
        mMethodMap.put(SWFLASH_CONTROL_MTD,this.SWFLASH_CONTROL);
    }

    /**
     * Establishes a connection to background processor.  Callback
     * will reflect when the background processor is actively processing
     * requests.
     * @param    bgProcCallback
     */
    public void connect(final BgProcCallback bgProcCallback){
        // Returns without effect on unsupported devices, logging only in debug builds; the same
        // guard opens every forwarding method below.
        if( !mValid ) {
            if (DEBUG) {
                Log.d(TAG, "BGPROC not supported");
            }
            return;
        }
        // A null callback is rejected before any reflection, so the proxy never wraps a null
        // target.
        if (bgProcCallback == null){
            throw new NullPointerException("bgProcCallback is null");
        }

        CONNECT.invoke(bgProcCallback);
    }

    /**
     * Disconnect background processor if the given device supports Background Processing.
     */
    public void disconnect(){
        if( !mValid ) {
            if (DEBUG) {
                Log.d(TAG, "BGPROC not supported");
            }
            return;
        }
        // Calling before connect has stored a handle, or after onDisconnect cleared it, fails here
        // rather than inside reflection.
        if (mInstance == null){
            throw new NullPointerException("mInstance hasn't been initialized");
        }
        DISCONNECT.invoke(mInstance);

    }

    /**
     * Apply a VFW configuration block.
     * @param    config
     */

    public void applyVfwConfig(byte[] config) {
        if( !mValid ) {
            if (DEBUG) {
                Log.d(TAG, "BGPROC not supported");
            }
            return;
        }
        if (mInstance == null){
            throw new NullPointerException("mInstance hasn't been initialized");
        }
        // The config bytes go through unchanged as the processor method's single byte[] argument.
        APPLY_VFW_CONFIG.invoke(mInstance,config);
    }

    /**
     * Control the software flash.
     * @param    start
     */
    public void swflashControl(boolean start) {
        if( !mValid ) {
            if (DEBUG) {
                Log.d(TAG, "BGPROC not supported");
            }
            return;
        }
        if (mInstance == null){
            throw new NullPointerException("mInstance hasn't been initialized");
        }
        SWFLASH_CONTROL.invoke(mInstance, start);

    }

    /**
     * Prepare the camera background processor for image capture.  Configure
     * the device to notify the given file descriptors upon completed processing.
     * @param    fdCount
     * @param    features
     * @param    jpegFd
     * @param    yuvFd
     */
    public void prepareSnapshot(int fdCount, int features, FileDescriptor jpegFd, FileDescriptor yuvFd) {
        if( !mValid ) {
            if (DEBUG) {
                Log.d(TAG, "BGPROC not supported");
            }
            return;
        }
        if (mInstance == null) {
            throw new NullPointerException("mInstance hasn't been initialized");
        }
        // Picks the signature by the wrapper's mIsValid flag, falling back to the boolean version,
        // which carries only the burst bit.
        if(PREPARE_SNAPSHOT_V2.mIsValid) {
            PREPARE_SNAPSHOT_V2.invoke(mInstance, fdCount, features, jpegFd, yuvFd);
        }else{
            // Reduces the mask to its burst bit: features 0x0005 (JPEG plus burst) gives 5 & 1 =
            // 1, so true; 0x0004 gives 0, so false, and the JPEG and RAW bits are dropped.
            boolean underOrOverCaptureFlag = (features & BG_FEATURE_BURST) == BG_FEATURE_BURST;
            PREPARE_SNAPSHOT.invoke(mInstance, fdCount, underOrOverCaptureFlag, jpegFd, yuvFd);
        }
    }

    /**
     * Reporting a touch event type to the background processor.
     * @param    eventType      Touch event type
     * @param    timestamp      Timer count of when touch event occured
     */
    public void reportTouchEvent(@TOUCH_EVENT_TYPES int eventType, long timestamp) {
        if( !mValid ) {
            if (DEBUG) {
                Log.d(TAG, "BGPROC not supported");
            }
            return;
        }
        if (mInstance == null){
            throw new NullPointerException("mInstance hasn't been initialized");
        }
        REPORT_TOUCH_EVENT.invoke(mInstance, eventType, timestamp);
    }

    /**
     * Identify if the device supports a requested method
     * @param    methodName
     * @return          {@code true} if so
     *          {@code false} otherwise
     */
    public boolean isMethodSupported(String methodName){
        // Unknown names give false rather than throwing, and a name in the map still needs its
        // wrapper's mIsValid set; unlike the forwarding methods this does not check mValid.
        MethodWrapper theMethod = mMethodMap.get(methodName);
        return (theMethod != null && theMethod.mIsValid);
    }

    /**
     * Invocation handler behind the listener proxy: every call the processor makes on its listener
     * arrives here and is dispatched by method name alone, so overloads share one branch and are
     * told apart by argument count.
     */
    private class DynamicBgProcCallbackProxy implements InvocationHandler{
        private BgProcCallback mCallback;
        public DynamicBgProcCallbackProxy(BgProcCallback callback){
            mCallback = callback;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

            // Arguments arrive boxed, so int parameters are cast to Integer and unboxed; each
            // branch depends on the processor sending exactly this parameter order.
            if(ON_JPEG_MTD.equals(method.getName())){
                if(DEBUG){
                    Log.d(TAG, ON_JPEG_MTD+" callback bytes:"+((byte[])args[0]).length);
                }
                mCallback.onJpeg((byte[])args[0],
                                 (Integer)args[1],
                                 (Integer)args[2],
                                 (Integer)args[3]);
            }else if(ON_VIDEO_MTD.equals(method.getName())){
                if(DEBUG){
                    Log.d(TAG, ON_VIDEO_MTD+" callback");
                }
                mCallback.onVideo((byte[])args[0],
                                  (Integer)args[1],
                                  (Integer)args[2],
                                  (Integer)args[3]);
            }else if(ON_METADATA_MTD.equals(method.getName())) {
                if (DEBUG) {
                    Log.d(TAG, ON_METADATA_MTD+" callback");
                }
                mCallback.onMetaData((byte[])args[0],
                                     (Integer)args[1],
                                     (Integer)args[2],
                                     (Integer)args[3]);
            }else if(ON_DONE_MTD.equals(method.getName())) {
                if (DEBUG) {
                    Log.d(TAG, ON_DONE_MTD+" callback");
                }
                mCallback.onDone((Integer)args[0]);
            }else if(ON_ERROR_MTD.equals(method.getName())){
                if(DEBUG){
                    Log.d(TAG, ON_ERROR_MTD+" callback");
                }
                mCallback.onError();
            }else if(ON_DISCONNECT_MTD.equals(method.getName())){
                if(DEBUG){
                    Log.d(TAG,ON_DISCONNECT_MTD+" callback");
                }
                mCallback.onDisconnect();
                // Cleared after the client has been told, so later forwarding calls throw
                // NullPointerException until connect runs again.
                mInstance = null;
            }else if(ON_POSTVIEW_MTD.equals(method.getName())){
                if(DEBUG){
                    Log.d(TAG, ON_POSTVIEW_MTD + " callback bytes:" + ((byte[]) args[0]).length);
                }
                mCallback.onPostView((byte[]) args[0], (Integer) args[1]);
            }else if(ON_PROGRESS_MTD.equals(method.getName())){
                if(DEBUG){
                    Log.d(TAG, ON_PROGRESS_MTD+" callback");
                }
                // onProgress is overloaded, so the array length decides: three values go to the
                // short form, four to the form with a frame number, and any other length is logged
                // and dropped.
                if(args.length==3){
                    mCallback.onProgress((Integer) args[0], (Integer) args[1], (Integer)args[2]);
                }else if(args.length==4){
                    mCallback.onProgress((Integer) args[0], (Integer) args[1], (Integer)args[2], (Integer)args[3]);
                }else{
                    if(DEBUG)
                        Log.d(TAG,"Unsupported arg length for callback: "+ON_PROGRESS_MTD);
                }
            }else if(ON_BEAUTY_MTD.equals(method.getName())) {
                if (DEBUG) {
                    Log.d(TAG, "ON_BEAUTY_MTD callback arges[0].lenght = :" + ((Object[])args[0]).length);
                }
                // The processor's face objects are its own nested type, so their int fields are
                // copied into app-side FaceBeauty objects before the callback sees them.
                FaceBeauty[] jBeautyFace = analysisBeautyFile((Object[])args[0]);
                if (DEBUG) {
                    Log.d(TAG, "ON_BEAUTY_MTD jBeautyFace.length = " + jBeautyFace.length);
                }
                mCallback.onBeauty(jBeautyFace);
            }else {
                if(DEBUG)
                    Log.d(TAG,"Unrecognized Proxy call: "+method.getName());
            }
            // Every branch returns null, so all listener methods are treated as returning nothing.
            return null;
        }

        /**
         * Builds one FaceBeauty per input element in the same order; a null array yields null, and
         * an element whose field read throws IllegalAccessException leaves a null slot in the
         * result.
         */
        private FaceBeauty[] analysisBeautyFile(Object[] beautyArgs) throws ClassNotFoundException {
            if (beautyArgs==null) {
                return null;
            }
            // The nested class is looked up once per callback, while each field is still looked up
            // by name for every element.
            Class cls = findReflectClass(BEAUTY_FACE_CLS_NAME);
            final int length = beautyArgs.length;
            FaceBeauty[] faceBeautys = new FaceBeauty[length];
            FaceBeauty faceBeauty;
            Object realFaceBeauty;
            // For three faces the loop fills indexes 0, 1 and 2, reading age, sex, orientation and
            // smileDegree from each through Field.getInt.
            for(int i = 0; i < length; i++) {
                faceBeauty = new FaceBeauty();
                realFaceBeauty = beautyArgs[i];
                try {
                    faceBeauty.setAge(getClsField(cls, BEAUTY_FACE_AGE_FIELD).getInt(realFaceBeauty));
                    faceBeauty.setSex(getClsField(cls, BEAUTY_FACE_SEX_FIELD).getInt(realFaceBeauty));
                    faceBeauty.setOrientation(getClsField(cls, BEAUTY_FACE_ORIENTATION_FIELD).getInt(realFaceBeauty));
                    faceBeauty.setSmileDegree(getClsField(cls, BEAUTY_FACE_SMILE_DEGREE_FIELD).getInt(realFaceBeauty));
                    if (DEBUG) {
                        Log.d(TAG, String.format("faceBeauty.age = %s, faceBeauty.Sex = %s, faceBeauty.Orientation = %s and faceBeauty.SmileDegree = %s"
                         , faceBeauty.getAge(), faceBeauty.getSex(), faceBeauty.getOrientation(), faceBeauty.getSmileDegree()));
                    }
                    // Stored only after all four fields were read, so a partly filled FaceBeauty
                    // never reaches the callback.
                    faceBeautys[i] = faceBeauty;
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

                if (DEBUG) {
                    Log.d(TAG, "faceBeautys.length = " + faceBeautys.length);
                }
            }
            return faceBeautys;
        }

        /**
         * Reloads the processor class and scans its nested types for the given simple name;
         * returns null when either the class or the nested type is missing.
         */
        private Class findReflectClass(String beautyclass) {
            Class reflectClass = null;
            try {
                // This also reassigns the static processor class field that the static block set.
                CAMERA_BG_PROC = Class.forName(CAMERA_BG_PROC_CLS);
                for(Class cls :CAMERA_BG_PROC.getDeclaredClasses()){
                    if(beautyclass.equals(cls.getSimpleName())){
                        reflectClass = cls;
                        break;
                    }
                }
                if (DEBUG) {
                    Log.d(TAG, "findReflectClass() cls Supported");
                }
            } catch (ClassNotFoundException e) {
                Log.w(TAG, "findReflectClass() cls Not Supported");
            }
            return reflectClass;
        }

        /**
         * Looks up a field by name and makes it accessible, so fields the processor declares
         * non-public can still be read.
         */
        private Field getClsField(Class reflectClass, String field) {
            Field realField = null;
            try {
                // getDeclaredField sees only fields declared on this exact class, not inherited
                // ones.
                realField = reflectClass.getDeclaredField(field);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
            // setAccessible(true) lifts the Java access check for the later getInt calls on this
            // Field.
            realField.setAccessible(true);
            return realField;
        }
    }
}
