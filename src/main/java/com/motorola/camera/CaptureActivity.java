/*
 * Shows the watch's launcher screen, whose single button opens TimerActivity for a result. It
 * finishes itself when WearMsgService sends the local ACTION_CAMERA_CLOSE broadcast. The close
 * receiver is registered in onStart and removed in onStop, so it listens only while the screen is
 * visible. On each resume it checks Google Play services and shows the library's error dialog when
 * they are missing, outdated or disabled. The result codes declared here are the ones
 * TimerActivity sets when it ends early.
 */
package com.motorola.camera;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.view.WatchViewStub;
import android.support.wearable.view.WatchViewStub.OnLayoutInflatedListener;
import android.view.View;
import android.view.View.OnClickListener;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * The CaptureActivity shows a simple button for launching the Timer Activity.
 */
public class CaptureActivity extends Activity implements OnClickListener {
    private static final String TAG = "CaptureActivity";
    /**
     * Request code passed to startActivityForResult in onClick.
     */
    private static final int ACTIVITY_TIMER = 0;

    /* Result codes set by TimerActivity with the reason for finishing. */
    public static final int RESULT_TIMER_CANCELED = RESULT_FIRST_USER + 0;
    /**
     * Offsets from RESULT_FIRST_USER keep these codes apart from RESULT_OK and RESULT_CANCELED:
     * the timer-canceled code is +0 and this one is +1.
     */
    public static final int RESULT_CAPTURE_NOT_ALLOWED = RESULT_FIRST_USER + 1;

    /**
     * Finishes this screen when WearMsgService removes the notification and broadcasts
     * ACTION_CAMERA_CLOSE; a null intent or any other action is ignored.
     */
    private BroadcastReceiver mReciver = new BroadcastReceiver() {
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.capture);
        final WatchViewStub watchViewStub = findViewById(R.id.watch_view_stub);
        // The button sits inside the stub's layout, which inflates later than setContentView, so
        // the click listener can only be attached from this callback.
        watchViewStub.setOnLayoutInflatedListener(new OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                final View button = stub.findViewById(R.id.button);
                button.setOnClickListener(CaptureActivity.this);
                button.setClickable(true);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registration here is paired with unregisterReceiver in onStop; both must stay in
        // matching lifecycle callbacks or the receiver leaks or is removed twice.
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(mReciver, new IntentFilter(WearMsgService.ACTION_CAMERA_CLOSE));
    }

    @Override
    protected void onResume() {
        super.onResume();

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int status = apiAvailability.isGooglePlayServicesAvailable(this);
        // Only these three statuses show a dialog; success and every other status fall through
        // with no action.
        switch (status) {
        case ConnectionResult.SERVICE_MISSING:
        case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
        case ConnectionResult.SERVICE_DISABLED:
            final Dialog playServicesErrorDialog = GoogleApiAvailability.getInstance()
                    .getErrorDialog(this, status, 0);
            playServicesErrorDialog.show();
            break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        LocalBroadcastManager
                .getInstance(this)
                .unregisterReceiver(mReciver);
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(this, TimerActivity.class);
        // Together with TimerActivity.finish overriding the transition with (0,0), this makes the
        // switch between the two screens instant in both directions.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, ACTIVITY_TIMER);
    }
}
