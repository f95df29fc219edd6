/*
 * Ties the camera's state changes, watch messages and save results together. start registers for
 * messages and saves, and stop removes both. State entry and exit keep the idle and timer flags
 * current. Watch messages arrive on another thread and are posted to the main thread. An accepted
 * capture sets mCapturePending, and the next image save consumes it either by sending a post-view,
 * decoded on a worker thread, or, on an error, by sending a denial.
 */
package com.motorola.camera.wear;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraData;
import com.motorola.camera.Event;
import com.motorola.camera.EventListener;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.CameraStateListener;
import com.motorola.camera.fsm.States;
import com.motorola.camera.saving.SaveHelper;

import java.io.ByteArrayOutputStream;

/**
 * Phone side of the watch remote shutter. The watch asks for a capture with /camera/capture;
 * while the camera is idle the request is accepted and a picture is taken after a countdown
 * (TimerCountdown reports it to the watch), otherwise it is denied. /camera/timer/cancel from the
 * watch cancels the countdown. Once the picture is saved, its post-view goes to the watch as the
 * data item /image.
 */
public class Wearable implements CameraStateListener, MessageApi.MessageListener,
        SaveHelper.SavingCompleteNotifier {
    private static final String TAG = Wearable.class.getSimpleName();

    /**
     * Incoming paths are matched exactly in handleMessage; the accept and denied paths are sent
     * back as replies.
     */
    public static final String PATH_CAPTURE = "/camera/capture";
    public static final String PATH_CAPTURE_ACCEPT = "/camera/capture/accept";
    public static final String PATH_CAPTURE_DENIED = "/camera/capture/denied";
    public static final String PATH_TIMER_CANCEL = "/camera/timer/cancel";
    public static final String PATH_POST_VIEW = "/image";
    /**
     * Key of the JPEG asset inside the /image data item.
     */
    public static final String EXTRA_IMAGE = "profileImage";
    private static final String EXTRA_TIME = "time";

    /** Countdown of a watch capture when the timer setting is off, so the user can pose. */
    private static final int DEFAULT_TIMER = 3000;
    /** Longest side of the post-view sent to the watch. */
    private static final int POST_VIEW_SIZE = 320;
    /**
     * JPEG quality, on a 0 to 100 scale, for the post-view.
     */
    private static final int POST_VIEW_QUALITY = 80;

    private final EventListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Context mContext;

    /**
     * Volatile so that a read in handleMessage sees the latest state callback, whatever thread
     * that callback ran on.
     */
    private volatile boolean mIdle;
    private volatile boolean mTimerRunning;
    /** A capture asked for by the watch whose picture has not been saved yet. */
    private boolean mCapturePending;

    public Wearable(EventListener listener) {
        mListener = listener;
    }

    public void start(Context context) {
        // Only the application context is kept, not the context passed in.
        mContext = context.getApplicationContext();
        GoogleServicesClient.getInstance(context).addMsgListener(this);
        CameraApp.getInstance().getSaveHelper().addSaveListener(this);
    }

    public void stop(Context context) {
        GoogleServicesClient.getInstance(context).removeMsgListener(this);
        CameraApp.getInstance().getSaveHelper().removeSaveListener(this);
        // A save finishing after stop is not sent to the watch.
        mCapturePending = false;
    }

    @Override
    public void onCameraStateEntry(States state) {
        switch (state) {
        case IDLE:
            mIdle = true;
            break;
        case CAPTURE_TIMER:
            mTimerRunning = true;
            break;
        default:
            break;
        }
    }

    @Override
    public void onCameraStateExit(States state) {
        switch (state) {
        case IDLE:
            mIdle = false;
            break;
        case CAPTURE_TIMER:
            mTimerRunning = false;
            break;
        default:
            break;
        }
    }

    /**
     * Called by the Wearable API on its own thread; handled on the main thread.
     */
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        final String path = messageEvent.getPath();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                handleMessage(path);
            }
        });
    }

    private void handleMessage(String path) {
        if (Util.DEBUG) Log.d(TAG, "message from watch: " + path);
        GoogleServicesClient client = GoogleServicesClient.getInstance(mContext);
        if (PATH_CAPTURE.equals(path)) {
            // The capture is accepted only if the camera is idle and the listener takes the event;
            // only then is a post-view owed.
            if (mIdle && mListener.dispatchEvent(createCaptureEvent())) {
                mCapturePending = true;
                client.sendMsg(PATH_CAPTURE_ACCEPT, null);
            } else {
                client.sendMsg(PATH_CAPTURE_DENIED, null);
            }
        } else if (PATH_TIMER_CANCEL.equals(path)) {
            if (mTimerRunning) {
                // The cancel is dispatched only while the countdown is running, but the pending
                // capture is dropped either way.
                mListener.dispatchEvent(new Event(Event.ACTION.CANCEL_CAPTURE));
            }
            mCapturePending = false;
        }
    }

    private Event createCaptureEvent() {
        CameraApp app = CameraApp.getInstance();
        Point displaySize = app.getDisplaySize();
        Bundle bundle = new Bundle();
        bundle.putSerializable("capture_trigger", Event.TriggerType.WEARABLE);
        // The setting is in seconds: 10 gives 10000 ms, and 0 (off) falls back to 3000 ms.
        int timer = app.getSettings().getTimerSetting().getValue().intValue() * 1000;
        bundle.putInt("timer", timer > 0 ? timer : DEFAULT_TIMER);
        // The centre of the display, by integer division: 1080 × 1920 gives (540, 960).
        bundle.putParcelable("location", new PointF(displaySize.x / 2, displaySize.y / 2));
        bundle.putLong("on_down", SystemClock.elapsedRealtime());
        return new Event(Event.ACTION.MEDIA_CONTROL_TAKE_PICTURE, bundle);
    }

    @Override
    public void onSaveComplete(final CameraData data) {
        // Only an image save counts, and the first one after an accept consumes the flag.
        if (!mCapturePending || data == null || data.getDataType() != CameraData.TYPE_IMAGE) {
            return;
        }
        mCapturePending = false;
        final GoogleServicesClient client = GoogleServicesClient.getInstance(mContext);
        // With no connection the post-view is dropped, and the flag is already cleared.
        if (!client.isConnected()) {
            return;
        }
        // Decoding the picture must not hold up the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendPostView(client, data);
            }
        }, TAG).start();
    }

    @Override
    public void onSaveError(CameraData data) {
        // A failed save after an accept is reported to the watch as a denial.
        if (mCapturePending) {
            mCapturePending = false;
            GoogleServicesClient.getInstance(mContext).sendMsg(PATH_CAPTURE_DENIED, null);
        }
    }

    private void sendPostView(GoogleServicesClient client, CameraData data) {
        Bitmap bitmap = decodePostView(data);
        if (bitmap == null) {
            Log.w(TAG, "no post view for " + data.getFileName());
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The compressed bytes outlive the bitmap, so it can be recycled right away.
        bitmap.compress(Bitmap.CompressFormat.JPEG, POST_VIEW_QUALITY, out);
        bitmap.recycle();

        PutDataMapRequest request = PutDataMapRequest.create(PATH_POST_VIEW);
        request.getDataMap().putAsset(EXTRA_IMAGE, Asset.createFromBytes(out.toByteArray()));
        // A new time makes every post-view a change the watch is told about.
        request.getDataMap().putLong(EXTRA_TIME, System.currentTimeMillis());
        request.setUrgent();
        GoogleApiClient apiClient = client.getClient();
        // Checked again, because decoding may have taken long enough for the connection to drop.
        if (apiClient != null && client.isConnected()) {
            com.google.android.gms.wearable.Wearable.DataApi.putDataItem(apiClient,
                    request.asPutDataRequest());
        }
    }

    /**
     * The saved picture's thumbnail, else the picture itself, scaled down to the watch and turned
     * upright.
     */
    private static Bitmap decodePostView(CameraData data) {
        byte[] thumb = data.getBundle().getByteArray(CameraData.THUMB_DATA);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        if (thumb != null) {
            BitmapFactory.decodeByteArray(thumb, 0, thumb.length, options);
        } else if (data.getFileName() != null) {
            BitmapFactory.decodeFile(data.getFileName(), options);
        }
        // If neither the thumbnail nor the file gives bounds, there is no post-view.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        // Doubles the sample size while the halved longest side stays at least 320. For 4000 ×
        // 3000, sizes 2, 4 and 8 pass (2000, 1000, 500), and 16 would give 250, so 8 is used and
        // the decode is about 500 × 375.
        while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2)
                >= POST_VIEW_SIZE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        // Decodes from the same source whose bounds were read.
        Bitmap bitmap = thumb != null
                ? BitmapFactory.decodeByteArray(thumb, 0, thumb.length, options)
                : BitmapFactory.decodeFile(data.getFileName(), options);
        if (bitmap == null) {
            return null;
        }
        int orientation = data.getOrientation();
        if (orientation != 0) {
            Matrix matrix = new Matrix();
            // The orientation is in degrees, as postRotate expects.
            matrix.postRotate(orientation);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
            // createBitmap may return its input unchanged, and that bitmap must not be recycled.
            if (rotated != bitmap) {
                bitmap.recycle();
            }
            bitmap = rotated;
        }
        return bitmap;
    }
}
