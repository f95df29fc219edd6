/*
 * Drives the watch screen for a timed capture run from the handheld. On resume it sends
 * PATH_CAPTURE through the shared GoogleServicesClient, then reacts to messages for denial, timer
 * ticks, completion and cancellation, and to a data item that carries the captured image. Listener
 * callbacks never touch views: they post messages to mHandler, which updates mState and redraws
 * through setViews. The screen moves from RESET to TIMER_IN_PROGRESS to TIMER_COMPLETE to
 * POSTVIEW, or finishes with one of CaptureActivity's result codes. Leaving the screen cancels a
 * running countdown on the handheld, disconnects the client and finishes.
 */
package com.motorola.camera;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.view.WatchViewStub;
import android.support.wearable.view.WatchViewStub.OnLayoutInflatedListener;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.motorola.camera.wear.GoogleServicesClient;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/** A simple {@link Activity} that listens for commands from the handheld. */
public class TimerActivity extends Activity implements
    MessageApi.MessageListener, DataApi.DataListener {

    private static final String TAG = "TimerActivity";
    /**
     * Longest wait, in milliseconds, for the asset's file descriptor in loadBitmapFromAsset.
     */
    private static final long THREAD_TIMEOUT = 500;
    private static final int VIBRATE_TIME = 100; // milliseconds

    private ImageView mButton;
    private TextView mTimer;
    private ImageView mPost;
    private ImageView mShutter;
    private ImageView mShutterBg;

    /**
     * Screen states; setViews turns each one into a fixed set of view visibilities.
     */
    private enum State {
        RESET,
        TIMER_IN_PROGRESS,
        TIMER_COMPLETE,
        POSTVIEW,
    }

    /**
     * Message codes posted to mHandler from the Wearable listener callbacks.
     */
    private static final int MSG_CAPTURE_NOT_ALLOWED =  1;
    private static final int MSG_TIMER_UPDATED = 2;
    private static final int MSG_TIMER_COMPLETED = 3;
    private static final int MSG_TIMER_CANCELED = 4;
    private static final int MSG_POST_VIEW = 5;

    /**
     * Current screen state, written through setViews(State) and in onCreate; onPause and the
     * MSG_POST_VIEW case read it to decide what to do.
     */
    private State mState;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            final String action = intent.getAction();
            if (WearMsgService.ACTION_CAMERA_CLOSE.equals(action)) {
                finish();
            }
        }
    };

    /**
     * Created in a field initializer, this Handler binds to the thread that builds the activity,
     * the main thread. All view changes therefore run there, whatever thread the listener
     * callbacks arrive on.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CAPTURE_NOT_ALLOWED:
                    setResult(CaptureActivity.RESULT_CAPTURE_NOT_ALLOWED);
                    finish();
                    break;
                case MSG_TIMER_UPDATED:
                    // arg1 carries the timer value unpacked in onMessageReceived; for example, an
                    // update with timer 3 shows "3" and switches to the countdown layout.
                    mTimer.setText(String.valueOf(msg.arg1));
                    setViews(State.TIMER_IN_PROGRESS);
                    break;
                case MSG_TIMER_COMPLETED:
                    setViews(State.TIMER_COMPLETE);
                    break;
                case MSG_TIMER_CANCELED:
                    setViews(State.RESET);
                    setResult(CaptureActivity.RESULT_TIMER_CANCELED);
                    finish();
                    break;
                case MSG_POST_VIEW:
                {
                    // An image is shown only directly after completion. A data change that arrives
                    // in any other state, for example after a reset, is dropped.
                    if (State.TIMER_COMPLETE != mState) {
                        break;
                    }
                    Bitmap bitmap = (Bitmap) msg.obj;
                    if (bitmap != null) {
                        mPost.setImageBitmap(bitmap);
                        setViews(State.POSTVIEW);
                    } else {
                        setResult(RESULT_OK);
                        finish();
                    }
                    break;
                }
            }
            return true;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.capture);
        // Set before the stub inflates, so the first setViews() from the inflate callback always
        // has a state to draw.
        mState = State.RESET;
        final WatchViewStub watchViewStub = findViewById(R.id.watch_view_stub);
        watchViewStub.setOnLayoutInflatedListener(new OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                mButton = stub.findViewById(R.id.button);
                mShutter = stub.findViewById(R.id.shutter);
                mTimer = stub.findViewById(R.id.timer);
                mShutterBg = stub.findViewById(R.id.shutter_bg);
                mPost = stub.findViewById(R.id.post_view);
                // Inflation can finish after onResume has already set a state; this draws whatever
                // mState holds at that moment.
                TimerActivity.this.setViews();
            }
        });
        // Registered once per activity instance. The client's disconnect in onStop clears both
        // sets, which fits onStop always finishing this activity.
        GoogleServicesClient.getInstance(this).addMsgListener(this);
        GoogleServicesClient.getInstance(this).addDataListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // If the client is not yet connected, the listeners added in onCreate are attached in
        // GoogleServicesClient.onConnected.
        GoogleServicesClient.getInstance(this).connect();

        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(mReceiver, new IntentFilter(WearMsgService.ACTION_CAMERA_CLOSE));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume starts from RESET and asks the handheld to begin a capture;
        // sendMsgWhenConnected queues the request when the client is still connecting.
        setViews(State.RESET);

        GoogleServicesClient.getInstance(this)
                .sendMsgWhenConnected(WearMsgService.PATH_CAPTURE, null);
    }

    @Override
    protected void onPause() {
        // Only a running countdown is canceled on the handheld; sendMsg returns without sending
        // when the client is not connected.
        if (State.TIMER_IN_PROGRESS == mState) {
            GoogleServicesClient.getInstance(this)
                    .sendMsg(WearMsgService.PATH_TIMER_CANCEL, null);
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Disconnecting also drops this activity's listeners from the client. The finish() at the
        // end means a hidden timer screen never resumes, and the next capture starts from a fresh
        // onCreate.
        GoogleServicesClient.getInstance(this).disconnect();
        super.onStop();

        LocalBroadcastManager
                .getInstance(this)
                .unregisterReceiver(mReceiver);
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Zero enter and exit animations, so closing the screen matches the animation-free launch.
        overridePendingTransition(0,0);
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        String path = messageEvent.getPath();
        if (WearMsgService.PATH_CAPTURE_DENIED.equals(path)) {
            mHandler.sendEmptyMessage(MSG_CAPTURE_NOT_ALLOWED);
        } else if (WearMsgService.PATH_TIMER_UPDATE.equals(path)) {
            // get the timer value from this update message
            int timerValue = 0;
            // The payload is a serialized DataMap; a missing EXTRA_TIMER key leaves the value at
            // 0.
            DataMap map = DataMap.fromByteArray(messageEvent.getData());
            timerValue = map.getInt(WearMsgService.EXTRA_TIMER, timerValue);
            mHandler.sendMessage(
                    Message.obtain(
                            mHandler,
                            MSG_TIMER_UPDATED,
                            timerValue,
                            0));
        } else if (WearMsgService.PATH_TIMER_COMPLETE.equals(path)) {
            // Vibrates for VIBRATE_TIME (100 ms) to signal completion, but only on devices that
            // report a vibrator.
            Vibrator vibrant = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if ((vibrant != null) && vibrant.hasVibrator()) {
                vibrant.vibrate(VIBRATE_TIME);
            }
            mHandler.sendEmptyMessage(MSG_TIMER_COMPLETED);
        } else if (WearMsgService.PATH_TIMER_CANCEL.equals(path)) {
            mHandler.sendEmptyMessage(MSG_TIMER_CANCELED);
        }
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        // Only changed items whose URI path equals PATH_POST_VIEW are handled; deletions and other
        // paths are skipped. The bitmap is loaded here, off the handler, because
        // loadBitmapFromAsset blocks on await; it is then posted to the main thread.
        for (DataEvent event : dataEvents) {
            DataItem item = event.getDataItem();
            if (item != null && item.getUri() != null
                    && event.getType() == DataEvent.TYPE_CHANGED
                    && WearMsgService.PATH_POST_VIEW.equals(item.getUri().getPath())) {
                DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                Asset profileAsset = dataMapItem.getDataMap()
                        .getAsset(WearMsgService.EXTRA_IMAGE);
                Bitmap bitmap = loadBitmapFromAsset(profileAsset);
                mHandler.sendMessage(Message.obtain(mHandler, MSG_POST_VIEW, bitmap));
            }
        }
    }

    /**
     * Records the new state, then redraws.
     */
    private void setViews(State state) {
        mState = state;
        setViews();
    }

    private void setViews() {
        // These views are null until the stub inflates; calls made before then only record mState,
        // and the inflate callback draws it later.
        if (mButton == null || mShutterBg == null || mShutter == null || mTimer == null) {
            return;
        }
        switch (mState) {
            case RESET:
                mButton.setVisibility(View.VISIBLE);
                mShutterBg.setAlpha(1.0f);
                mShutterBg.setVisibility(View.VISIBLE);
                mShutter.setVisibility(View.VISIBLE);
                mTimer.setVisibility(View.GONE);
                mPost.setVisibility(View.GONE);
                break;
            case TIMER_IN_PROGRESS:
                mButton.setVisibility(View.VISIBLE);
                mShutterBg.setAlpha(1.0f);
                mShutterBg.setVisibility(View.VISIBLE);
                mShutter.setVisibility(View.GONE);
                mTimer.setVisibility(View.VISIBLE);
                mPost.setVisibility(View.GONE);
                break;
            case TIMER_COMPLETE:
                mButton.setVisibility(View.VISIBLE);
                // Dims the background to 0.3 alpha while waiting for the image; the post view's
                // visibility is left unchanged in this state.
                mShutterBg.setAlpha(0.3f);
                mShutterBg.setVisibility(View.VISIBLE);
                mShutter.setVisibility(View.GONE);
                mTimer.setVisibility(View.GONE);
                break;
            case POSTVIEW:
                mButton.setVisibility(View.GONE);
                mShutterBg.setAlpha(1.0f);
                mShutterBg.setVisibility(View.GONE);
                mShutter.setVisibility(View.GONE);
                mTimer.setVisibility(View.GONE);
                mPost.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Extracts {@link android.graphics.Bitmap} data from the
     * {@link com.google.android.gms.wearable.Asset}.
     */
    private Bitmap loadBitmapFromAsset(Asset asset) {
        // Each failure path returns null, and the MSG_POST_VIEW case treats null as finishing with
        // RESULT_OK.
        if (asset == null) {
            return null;
        }

        // The asset can only be opened through the shared client; null means the client could not
        // be built.
        GoogleApiClient apiClient = GoogleServicesClient.getInstance(this).getClient();
        if (apiClient == null) {
            return null;
        }
        // convert asset into a file descriptor and block until it's ready or the timeout passes
        InputStream assetInputStream = Wearable.DataApi.getFdForAsset(
                apiClient, asset).await(THREAD_TIMEOUT, TimeUnit.MILLISECONDS).getInputStream();

        // The descriptor request is awaited for at most THREAD_TIMEOUT (500 ms); when no stream is
        // available, there is nothing to decode.
        if (assetInputStream == null) {
            return null;
        }

        // decode the stream into a bitmap
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 1 decodes the image at full resolution.
        options.inSampleSize = 1;
        return BitmapFactory.decodeStream(assetInputStream, null, options);
    }
}
