/*
 * Builds and prepares a MediaRecorder for the camera held in the shared CameraData, replacing any
 * recorder already stored there. Settings come from a RecorderCallableData: profile, capture rate,
 * orientation, limits and location. Output goes to the given file descriptor or, when there is
 * none, to the data's filename path. The recorder setters run in the order MediaRecorder's state
 * machine requires: camera and sources, output format, video and audio encoding, output file, then
 * prepare. On a failure the recorder is reset through CloseCameraCallable and the exception is
 * returned in the CallableReturn instead of thrown.
 */
package com.motorola.camera.device.callables;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.SurfaceHolder;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraHandlerThread;
import com.motorola.camera.device.execption.DriveStateUnknownException;
import com.motorola.camera.device.listeners.RecorderCallbackListener;

import java.io.IOException;

public class PrepareRecorderCallable extends CameraCallable<Void> {

    private static final String TAG = PrepareRecorderCallable.class.getSimpleName();

    private final RecorderCallableData mData;

    private final SurfaceHolder mSurfaceHolder;

    /**
     * When non-null, this is the output target, and the filename in mData is then ignored.
     */
    private final ParcelFileDescriptor mFileDescriptor;

    public PrepareRecorderCallable(RecorderCallableData recorderData,
            ParcelFileDescriptor pfd, SurfaceHolder sh, RecorderCallbackListener listener) {
        super(listener);
        mData = recorderData;
        mSurfaceHolder = sh;
        mFileDescriptor = pfd;
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public CallableReturn<Void> call() {
        CameraHandlerThread.CameraData cameraData = getCameraData();

        if (Util.DEBUG) {
            Log.d(TAG, "preparing recorder");
            Log.d(TAG, mData.toString());
        }

        // A recorder left from an earlier prepare is reset before the field is overwritten, so it
        // is not dropped while still set up.
        if (cameraData.mRecorder != null) {
            CloseCameraCallable.resetRecorder(getCameraData(), true);
        }

        cameraData.mRecorder = new MediaRecorder();

        MediaRecorder r = cameraData.mRecorder;
        Camera camera = cameraData.mCamera;

        // The order of following setters matter!
        camera.enableShutterSound(false);
        // The camera must be unlocked before setCamera so the media recorder can take it over, and
        // setCamera must come before the source and format setters.
        cameraData.mCamera.unlock();
        r.setCamera(cameraData.mCamera);

        if (mSurfaceHolder != null) {
            r.setPreviewDisplay(mSurfaceHolder.getSurface());
        }
        CamcorderProfile profile = mData.getProfile();

        // Set video, then audio if we are capturing audio
        boolean captureVideoOnly = (profile.audioChannels <= 0);
        if (!captureVideoOnly) {
            r.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        }
        r.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        r.setOutputFormat(profile.fileFormat);
        r.setVideoFrameRate(profile.videoFrameRate);
        r.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
        r.setVideoEncodingBitRate(profile.videoBitRate);
        r.setVideoEncoder(profile.videoCodec);
        // A capture rate of 0, the RecorderCallableData default, skips this call.
        if (mData.getCaptureRate() > 0f) {
            r.setCaptureRate(mData.getCaptureRate());
        }

        // Next set audio
        if (!captureVideoOnly) {
            r.setAudioEncodingBitRate(profile.audioBitRate);
            r.setAudioChannels(profile.audioChannels);
            r.setAudioSamplingRate(profile.audioSampleRate);
            r.setAudioEncoder(profile.audioCodec);
        }

        // Set output file depends on whether we have file descriptor specified.
        try {
            if (mFileDescriptor != null) {
                if (Util.VERBOSE) {
                    Log.v(TAG, "recorder output file: " + mFileDescriptor);
                }
                r.setOutputFile(mFileDescriptor.getFileDescriptor());
            } else {
                if (Util.VERBOSE) {
                    Log.v(TAG, "recorder output file: " + mData.getFilename().getPath());
                }
                r.setOutputFile(mData.getFilename().getPath());
            }
        } catch (IllegalStateException ex) {
            if (Util.DEBUG) {
                Log.d(TAG, "exception while setting outputFile", ex);
            }
            // If setting the output file fails in either catch, the recorder is reset and the
            // cause is returned wrapped in DriveStateUnknownException.
            CloseCameraCallable.resetRecorder(cameraData, true);
            return new CallableReturn<Void>(new DriveStateUnknownException(ex));
        } catch (RuntimeException ex) {
            if (Util.DEBUG) {
                Log.d(TAG, "exception while setting outputFile", ex);
            }
            CloseCameraCallable.resetRecorder(cameraData, true);
            return new CallableReturn<Void>(new DriveStateUnknownException(ex));
        }

        try {
            // With video flip on, no orientation hint is written and the recorder keeps its
            // default of 0 degrees.
            if (!mData.hasVideoFlip()) {
                r.setOrientationHint(mData.getOrientation());
            }
            if (profile.duration > 0) {
                // Profile duration is in seconds and setMaxDuration takes milliseconds, so a 30 s
                // profile gives 30000. A value of 0 or less sets no limit.
                r.setMaxDuration(profile.duration * 1000);
            }
            // A max file size of 0, the default, sets no size limit.
            if (mData.getMaxFileSize() > 0) {
                r.setMaxFileSize(mData.getMaxFileSize());
            }
            if (mData.getGpsLocation() != null) {
                // MediaRecorder.setLocation takes floats, so the double coordinates are narrowed.
                float latitude = (float)mData.getGpsLocation().getLatitude();
                float longitude = (float)mData.getGpsLocation().getLongitude();
                r.setLocation(latitude, longitude);
            }
            if (Util.KPI) {
                CameraApp.getInstance().getCameraKpi().
                        startKpiRecord(CameraKpi.KPI.MR_PREPARE);
            }
            // prepare() is the last step, and the KPI end mark is recorded only if it returns
            // normally.
            r.prepare();
            if (Util.KPI) {
                CameraApp.getInstance().getCameraKpi().
                        endKpiRecord(CameraKpi.KPI.MR_PREPARE);
            }
        }  catch (IllegalStateException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "IllegalStateException preparing recorder", e);
            }
            // Each failure path resets the recorder before returning. IllegalState,
            // IllegalArgument and IO exceptions are returned as they are, while any other
            // RuntimeException is wrapped in DriveStateUnknownException; that catch comes last so
            // the more specific ones above take precedence.
            CloseCameraCallable.resetRecorder(cameraData, true);
            return new CallableReturn<Void>(e);
        } catch (IllegalArgumentException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "Illegal argument", e);
            }
            CloseCameraCallable.resetRecorder(cameraData, true);
            return new CallableReturn<Void>(e);
        } catch (IOException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "IOException preparing MediaRecorder", e);
            }
            CloseCameraCallable.resetRecorder(cameraData, true);
            return new CallableReturn<Void>(e);
        } catch (RuntimeException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "preparing MediaRecorder exception", e);
            }
            CloseCameraCallable.resetRecorder(cameraData, true);
            return new CallableReturn<Void>(new DriveStateUnknownException(e));
        }

        // Success carries no value.
        return new CallableReturn<Void>((Void) null);
    }
}
