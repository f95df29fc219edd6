/*
 * Wires the camera state machine's touch-exposure, exposure-compensation and region-of-interest
 * lock/unlock states to entry and exit callbacks. Most entry callbacks change camera settings,
 * write them with CameraService.updateParameters, and report the outcome through sendMessage with
 * events such as WRITE_PARAMS_COMPLETE, EXPOSURE_COMPLETE, FOCUS_COMPLETE or ERROR. Two state data
 * bundles carry values between states. The EXPOSURE bundle holds the touch point ("x", "y") and an
 * "enable" flag. The EXPOSURE_COMP_DISABLE_FLASH bundle holds the flash value saved before flash
 * is forced off, and a later state reads it back to restore flash. In the lock path, flash goes
 * off and exposure locks before autofocus, and flash is restored only after focus completes.
 */
package com.motorola.camera.fsm.actions;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.FeatureConfig;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.listeners.CameraListener;
import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.CameraStateOnEntryCallback;
import com.motorola.camera.fsm.CameraStateOnExitCallback;
import com.motorola.camera.fsm.IState;
import com.motorola.camera.fsm.States;
import com.motorola.camera.fsm.actions.callbacks.AutoAdvanceOnEntry;
import com.motorola.camera.fsm.actions.callbacks.DtfeSingleTapRoiOnEntry;
import com.motorola.camera.fsm.actions.callbacks.DtfeUnlockRoiOnEntry;
import com.motorola.camera.fsm.actions.callbacks.FaceDetectionOnEntry;
import com.motorola.camera.fsm.actions.callbacks.FocusOnEntry;
import com.motorola.camera.fsm.actions.callbacks.RoiAreasOnEntry;
import com.motorola.camera.fsm.actions.callbacks.UpdateParametersOnEntry;
import com.motorola.camera.settings.AppSettings;
import com.motorola.camera.settings.AutoExposureLockSetting;
import com.motorola.camera.settings.FlashSetting;
import com.motorola.camera.settings.FocusAreasSetting;
import com.motorola.camera.settings.MeteringAreasSetting;

public class DtfeActions extends BaseActions {

	private static final String TAG = "DtfeActions";

	/**
	 * Result of checkBundle. CHANGE means the touch point moved away from the current metering
	 * rectangle, NO_CHANGE means it stayed and is still enabled, and EXIT covers every other case.
	 */
	protected enum ChangeType {
		NO_CHANGE, CHANGE, EXIT
	}

	/**
	 * setRoi handles FOCUS in its default branch, so that type sets no area but still writes
	 * parameters.
	 */
	protected enum RoiType {
		EXPOSURE, FOCUS, EXPOSURE_FOCUS
	}

	/**
	 * Tolerance per axis when comparing the touch point with the touch rectangle's centre. With
	 * centre x 0.500, a touch at 0.505 differs by 0.005 and counts as the same point, while a
	 * touch at 0.52 differs by 0.02 and counts as CHANGE.
	 */
	private static final float EPSILON = 0.01f;

	public DtfeActions(CameraFSM cameraFSM) {
		super(cameraFSM);
	}

    @Override
    public void loadActions() {

        mCameraFSM.addStateCallbacks(States.EXPOSURE_START,
                new AutoAdvanceOnEntry(mCameraFSM, States.EXPOSURE_START, this),
                new NoNotifyOnExit(mCameraFSM, States.EXPOSURE_START));
        // disableFlash is false and cancelExposureLock is true, so this state only clears an
        // active auto-exposure lock and leaves flash alone. No exit callback is registered.
        mCameraFSM.addStateCallbacks(States.EXPOSURE_CANCEL_EXPOSURE_LOCK,
                new FlashExposureOnEntry(mCameraFSM, States.EXPOSURE_CANCEL_EXPOSURE_LOCK, false, true),
                null);

        // Turn face detection off
		mCameraFSM.addStateCallbacks(States.EXPOSURE_STOP_FACE_DETECT,
				new FaceDetectionOnEntry(mCameraFSM, States.EXPOSURE_STOP_FACE_DETECT, false, this),
				new NoNotifyOnExit(mCameraFSM, States.EXPOSURE_STOP_FACE_DETECT));

        // DtfeFocusOnEntry skips focusing entirely when the MOD_MOD_CAMERA setting is "true".
        mCameraFSM.addStateCallbacks(States.EXPOSURE_AUTO_FOCUS,
                new DtfeFocusOnEntry(mCameraFSM, States.EXPOSURE_AUTO_FOCUS, this),
                new NoNotifyOnExit(mCameraFSM, States.EXPOSURE_AUTO_FOCUS));

        mCameraFSM.addStateCallbacks(States.EXPOSURE_CANCEL_AUTO_FOCUS,
				new DtfeCancelFocusOnEntry(mCameraFSM, States.EXPOSURE_CANCEL_AUTO_FOCUS, this),
                new NoNotifyOnExit(mCameraFSM, States.EXPOSURE_CANCEL_AUTO_FOCUS));

        // Entering EXPOSURE writes the metering area for the touch point. Its listener keeps
        // rewriting the area while the point keeps moving.
        mCameraFSM.addStateCallbacks(States.EXPOSURE,
                new ExposureOnEntry(mCameraFSM, States.EXPOSURE),
                new NoNotifyOnExit(mCameraFSM, States.EXPOSURE));

		mCameraFSM.addStateCallbacks(States.EXPOSURE_IDLE,
				new ExposureIdleOnEntry(mCameraFSM, States.EXPOSURE_IDLE),
				new NoNotifyOnExit(mCameraFSM, States.EXPOSURE_IDLE));
 
		mCameraFSM.addStateCallbacks(States.EXPOSURE_END,
				new AutoAdvanceOnEntry(mCameraFSM, States.EXPOSURE_END, this),
				new NoNotifyOnExit(mCameraFSM, States.EXPOSURE_END));

		// The exposure-compensation states run in this order: save the flash value and force flash
		// off (exposure lock untouched), lock focus, set compensation, idle, cancel focus, then
		// restore flash from the saved bundle.
		mCameraFSM.addStateCallbacks(States.EXPOSURE_COMP_DISABLE_FLASH,
                new FlashExposureOnEntry(mCameraFSM, States.EXPOSURE_COMP_DISABLE_FLASH, true, false),
				new NoNotifyOnExit(mCameraFSM, States.EXPOSURE_COMP_DISABLE_FLASH));

		mCameraFSM.addStateCallbacks(States.EXPOSURE_COMP_AUTO_FOCUS,
				new ExposureCompFocusOnEntry(mCameraFSM, States.EXPOSURE_COMP_AUTO_FOCUS, true, this),
				new NoNotifyOnExit(mCameraFSM, States.EXPOSURE_COMP_AUTO_FOCUS));

		// Set Exposure Compensation value
		mCameraFSM.addStateCallbacks(States.EXPOSURE_COMP_SET,
		        new UpdateParametersOnEntry(mCameraFSM, States.EXPOSURE_COMP_SET, this, true),
		        new NoNotifyOnExit(mCameraFSM, States.EXPOSURE_COMP_SET));

		mCameraFSM.addStateCallbacks(States.EXPOSURE_COMP_IDLE,
				new NoNotifyOnEntry(mCameraFSM, States.EXPOSURE_COMP_IDLE),
				new NoNotifyOnExit(mCameraFSM, States.EXPOSURE_COMP_IDLE));

		mCameraFSM.addStateCallbacks(States.EXPOSURE_COMP_CANCEL_AUTO_FOCUS,
				new ExposureCompFocusOnEntry(mCameraFSM, States.EXPOSURE_COMP_CANCEL_AUTO_FOCUS, false, this),
				new NoNotifyOnExit(mCameraFSM, States.EXPOSURE_COMP_CANCEL_AUTO_FOCUS));

		mCameraFSM.addStateCallbacks(States.EXPOSURE_COMP_RESTORE_FLASH,
                new RestoreFlashOnEntry(mCameraFSM, States.EXPOSURE_COMP_RESTORE_FLASH),
				new NoNotifyOnExit(mCameraFSM, States.EXPOSURE_COMP_RESTORE_FLASH));

		// Face detection is stopped before ROI areas are assigned. On disable, the areas are
		// cleared first and face detection is then restarted.
		mCameraFSM.addStateCallbacks(States.DTFE_ENABLE_ROI_STOP_FACE_DETECT,
				new FaceDetectionOnEntry(mCameraFSM, States.DTFE_ENABLE_ROI_STOP_FACE_DETECT, false, this),
				new NoNotifyOnExit(mCameraFSM, States.DTFE_ENABLE_ROI_STOP_FACE_DETECT));

		mCameraFSM.addStateCallbacks(States.DTFE_ENABLE_ROI_ASSIGN_AREAS,
				new RoiAreasOnEntry(mCameraFSM, States.DTFE_ENABLE_ROI_ASSIGN_AREAS, States.DTFE_ENABLE_ROI_ASSIGN_AREAS, this),
				null);

		mCameraFSM.addStateCallbacks(States.DTFE_DISABLE_ROI_CLEAR_AREAS,
				new RoiAreasOnEntry(mCameraFSM, States.DTFE_DISABLE_ROI_CLEAR_AREAS, States.DTFE_DISABLE_ROI_CLEAR_AREAS, this),
				null);

        // Turn face detection back on
		mCameraFSM.addStateCallbacks(States.DTFE_DISABLE_ROI_START_FACE_DETECT,
				new FaceDetectionOnEntry(mCameraFSM, States.DTFE_DISABLE_ROI_START_FACE_DETECT, true, this),
				new NoNotifyOnExit(mCameraFSM, States.DTFE_DISABLE_ROI_START_FACE_DETECT));

		// Constructed with disableFlash true, so flash is forced off while this state's autofocus
		// runs and restored afterwards.
		mCameraFSM.addStateCallbacks(States.DTFE_LOCK_ROI,
                new DtfeLockRoiOnEntry(mCameraFSM, States.DTFE_LOCK_ROI, this, true),
                null);
		
        mCameraFSM.addStateCallbacks(States.DTFE_UNLOCK_ROI,
                new DtfeUnlockRoiOnEntry(mCameraFSM, States.DTFE_UNLOCK_ROI, this),
                new NoNotifyOnExit(mCameraFSM, States.DTFE_UNLOCK_ROI));

        mCameraFSM.addStateCallbacks(States.SINGLE_TAP_FOCUS_START,
                new DtfeSingleTapRoiOnEntry(mCameraFSM, States.SINGLE_TAP_FOCUS_START, this),
                null);

	}

	@Override
	public String getTag() {
		return TAG;
	}

	/**
	 * Can return null when the EXPOSURE state has no data. checkBundle guards for this, but
	 * getTouchLocation does not.
	 */
	protected Bundle getExposureBundle() {
		return (Bundle) States.EXPOSURE.getStateData();
	}

	/**
	 * The writer of this bundle is FlashExposureOnEntry and the reader is RestoreFlashOnEntry. The
	 * bundle stays on the EXPOSURE_COMP_DISABLE_FLASH state between the two.
	 */
	protected Bundle getFlashBundle() {
		return (Bundle) States.EXPOSURE_COMP_DISABLE_FLASH.getStateData();
	}

	protected void setFlashBundle(Bundle bundle) {
		States.EXPOSURE_COMP_DISABLE_FLASH.setStateData(bundle);
	}

	/**
	 * Precondition: the exposure bundle must be set, or bundle.getFloat throws
	 * NullPointerException. A missing key reads as 0.0f.
	 */
	protected PointF getTouchLocation() {
        Bundle bundle = getExposureBundle();
        return new PointF(bundle.getFloat("x"), bundle.getFloat("y"));
	}

	/**
	 * Checks are made in this order: a null bundle or no touch rectangle gives EXIT, a moved point
	 * gives CHANGE, and an unmoved point gives EXIT when "enable" is false and NO_CHANGE
	 * otherwise. Example: with the rectangle centred at (0.3, 0.4), a touch at (0.3, 0.45) differs
	 * by 0.05 in y and returns CHANGE.
	 */
	protected ChangeType checkBundle() {
        Bundle bundle = getExposureBundle();
        if (Util.VERBOSE) {
            Log.v(TAG,  "checkBundle exposure event: " + bundle);
        }

        if (bundle != null) {
			PointF click = getTouchLocation();
			MeteringAreasSetting setting = CameraApp.getInstance()
					.getSettings().getMeteringAreasSetting();
			RectF touchRect = setting.getTouchRect();

			if (touchRect != null) {
				// Position is tested before the enable flag, so a disable event that arrives at a
				// new point still reports CHANGE.
				if ((Math.abs(touchRect.centerX() - click.x) > EPSILON)
						|| (Math.abs(touchRect.centerY() - click.y) > EPSILON)) {
					return ChangeType.CHANGE;
				}

				// A missing "enable" key reads as false, which makes an unmoved touch EXIT.
				boolean enable = bundle.getBoolean("enable");
				if (!enable) {
					return ChangeType.EXIT;
				}

				return ChangeType.NO_CHANGE;
			} else {
				return ChangeType.EXIT;
			}
		}

		return ChangeType.EXIT;
	}

	/**
	 * Sets an area only when the device reports at least one metering or focus area.
	 * updateParameters is called in every case, so the listener always gets a callback even when
	 * no area changed.
	 */
	protected void setRoi(RoiType type, CameraListener listener) {
		AppSettings settings = CameraApp.getInstance().getSettings();
		FocusAreasSetting fsetting = settings.getFocusAreasSetting();
		MeteringAreasSetting msetting = settings.getMeteringAreasSetting();

		PointF click = getTouchLocation();
        if (Util.DEBUG) {
            Log.d(TAG, "setRoi: " + click);
        }

		switch (type) {
		case EXPOSURE:
			if (msetting.getMaxMeteringAreas() > 0) {
				msetting.setAreaFromTouch(click);
			}
			break;
		case EXPOSURE_FOCUS:
			if (msetting.getMaxMeteringAreas() > 0) {
				msetting.setAreaFromTouch(click);
			}
			if (fsetting.getMaxFocusAreas() > 0) {
				fsetting.setAreaFromTouch(click);
			}
			break;
		default:
			break;
		}

		CameraService.updateParameters(listener, true);
	}

	/**
	 * performAction is empty, so no action runs when this state exits. NoNotifyOnEntry below does
	 * the same on entry.
	 */
	protected static class NoNotifyOnExit extends CameraStateOnExitCallback {
		public NoNotifyOnExit(CameraFSM cfsm, States state) {
			super(cfsm, state);
		}

		@Override
		public void performAction() {
		}
	}

	protected static class NoNotifyOnEntry extends CameraStateOnEntryCallback {
		public NoNotifyOnEntry(CameraFSM cfsm, States state) {
			super(cfsm, state);
		}

		@Override
		public void performAction() {
		}
	}
	
	/**
	 * Cancels focus without leaving a stale focus lock. It forces the focus-locked flag to true
	 * and runs FocusOnEntry with lockFocus false. On success it restores the persisted focus and
	 * flash modes before reporting FOCUS_COMPLETE. On error it puts back the flag value it saw on
	 * entry.
	 */
	private class DtfeCancelFocusOnEntry extends CameraStateOnEntryCallback {
		private final BaseActions mBaseActions;

		public DtfeCancelFocusOnEntry(CameraFSM cfsm, States state, BaseActions baseActions) {
			super(cfsm, state);
			mBaseActions = baseActions;
		}

		/**
		 * FOCUS_COMPLETE is sent only after the restored focus and flash modes have been written.
		 * A write failure reports ERROR for this state instead.
		 */
		private CameraListener mRestoreFocusModeListener = new CameraListener() {
			@Override
			public void onComplete(Void result) {
				mBaseActions.sendMessage(IState.EVENTS.FOCUS_COMPLETE);
			}

			@Override
			public void onError(Exception e) {
				if (Util.DEBUG) {
					Log.d(TAG, "Resume focus and flash mode fail, Error Msg = " + e.getMessage());
				}
				mBaseActions.sendMessage(IState.EVENTS.ERROR, mState);
			}
		};

		@Override
		public void performAction() {
			// The previous flag is captured before it is overwritten so the anonymous onError
			// below can restore it. On the success path the flag stays true.
			final boolean isFocusLocked = mCameraFSM.getFsmData().isFocusLocked();
			mCameraFSM.getFsmData().setFocusLocked(true);
			new FocusOnEntry(mCameraFSM, mState, false, mBaseActions, false) {
				@Override
				protected void sendFocusCompleteMessage() {
					// Replaces the base completion message with the focus and flash restore, which
					// sends FOCUS_COMPLETE itself through mRestoreFocusModeListener.
					DtfeCancelFocusOnEntry.this.restoreFocusFlashMode();
				}

				@Override
				public void onError(Exception e) {
					mCameraFSM.getFsmData().setFocusLocked(isFocusLocked);
					super.onError(e);
				}
			}.performAction();
		}

		private void restoreFocusFlashMode() {
		    AppSettings settings = CameraApp.getInstance().getSettings();
		    // Both settings are reset to their persisted values with setValueWithoutBehavior, and
		    // the two values are written together in a single updateParameters call.
		    String persistedValue = settings.getFocusModeSetting().getPersistBehavior().getPersistedValue();
		    settings.getFocusModeSetting().setValueWithoutBehavior(persistedValue);

		    persistedValue = settings.getFlashSetting().getPersistBehavior().getPersistedValue();
		    settings.getFlashSetting().setValueWithoutBehavior(persistedValue);

		    CameraService.updateParameters(mRestoreFocusModeListener);
		}
	}

	/**
	 * Puts back the flash value saved by FlashExposureOnEntry. A saved "off" or "torch" was never
	 * changed there, so nothing is written back and WRITE_PARAMS_COMPLETE is sent at once.
	 */
	protected class RestoreFlashOnEntry extends CameraStateOnEntryCallback implements
			CameraListener {

		public RestoreFlashOnEntry(CameraFSM cfsm, States state) {
			super(cfsm, state);
		}

		@Override
		public void performAction() {
			AppSettings settings = CameraApp.getInstance().getSettings();
			FlashSetting setting = settings.getFlashSetting();
			Bundle flash = getFlashBundle();

			String value = null;
			if (flash != null) {
				value = flash.getString(AppSettings.SETTING.FLASH.toString());
			}
            if ((!"off".equals(value)) && (!"torch".equals(value))) {
                setting.setValueWithoutBehavior(value);
                CameraService.updateParameters(this, true);
            } else {
                DtfeActions.this.sendMessage(IState.EVENTS.WRITE_PARAMS_COMPLETE);
            }
		}

		@Override
		public void onComplete(Void result) {
			DtfeActions.this.sendMessage(IState.EVENTS.WRITE_PARAMS_COMPLETE);

		}

		@Override
		public void onError(Exception e) {
			DtfeActions.this.sendMessage(IState.EVENTS.ERROR, mState);
		}
	};

	/**
	 * In mod camera mode this sends notifyEntry and FOCUS_COMPLETE without focusing. Otherwise it
	 * runs the single-tap ROI focus. getState answers EXPOSURE rather than the state this callback
	 * is registered for.
	 */
	private class DtfeFocusOnEntry extends DtfeSingleTapRoiOnEntry {

        DtfeFocusOnEntry(CameraFSM cfsm, States state, BaseActions baseActions) {
			super(cfsm, state, baseActions);
        }

        @Override
        public void performAction() {
            // Boolean.valueOf gives false for null or any string other than "true"
            // (case-insensitive), so only an explicit "true" skips focus.
            boolean isModModeEnabled = Boolean.valueOf((String) CameraApp.getInstance()
                    .getSettings().get(AppSettings.SETTING.MOD_MOD_CAMERA).getValue());
            if (isModModeEnabled) {
                notifyEntry();
                sendComplete();
            } else {
                super.performAction();
            }
        }

        @Override
        protected States getState() {
            return States.EXPOSURE;
        }

        @Override
        protected void sendComplete() {
            mBaseActions.sendMessage(IState.EVENTS.FOCUS_COMPLETE);
        }
	}

	/**
	 * Same mod-mode shortcut as DtfeFocusOnEntry, except completion is reported through
	 * FocusOnEntry's sendFocusCompleteMessage.
	 */
	private class ExposureCompFocusOnEntry extends FocusOnEntry {

		public ExposureCompFocusOnEntry(CameraFSM cfsm, States state, boolean lockFocus,
				BaseActions baseActions) {
			super(cfsm, state, lockFocus, baseActions);
		}

		@Override
		public void performAction() {
			boolean isModModeEnabled = Boolean.valueOf((String) CameraApp.getInstance()
					.getSettings().get(AppSettings.SETTING.MOD_MOD_CAMERA).getValue());
			if (isModModeEnabled) {
				notifyEntry();
				sendFocusCompleteMessage();
			} else {
				super.performAction();
			}
		}
	}

	/**
	 * Keeps writing the exposure area until the touch point settles. Each completed write re-runs
	 * checkBundle. CHANGE writes the new point and waits again, while NO_CHANGE and EXIT both end
	 * with EXPOSURE_COMPLETE. An error reports ERROR for this state.
	 */
	protected class ExposureOnEntry extends CameraStateOnEntryCallback implements
			CameraListener {
		public ExposureOnEntry(CameraFSM cfsm, States state) {
			super(cfsm, state);
		}

		@Override
		public void performAction() {
			setRoi(RoiType.EXPOSURE, this);
		}

		@Override
		public void onComplete(Void result) {
			ChangeType change = checkBundle();

			switch (change) {
			case CHANGE:
				setRoi(RoiType.EXPOSURE, this);
				break;
			case NO_CHANGE:
			case EXIT:
				DtfeActions.this.sendMessage(IState.EVENTS.EXPOSURE_COMPLETE);
				break;
			}
		}

		@Override
		public void onError(Exception e) {
            DtfeActions.this.sendMessage(IState.EVENTS.ERROR, mState);
		}
	};

	/**
	 * Optionally saves and disables flash, and optionally clears the auto-exposure lock.
	 * Parameters are written only when something changed. Otherwise WRITE_PARAMS_COMPLETE is sent
	 * without a camera call.
	 */
	protected class FlashExposureOnEntry extends CameraStateOnEntryCallback
			implements CameraListener {
		final boolean mDisableFlash;
		final boolean mCancelExposureLock;

		public FlashExposureOnEntry(CameraFSM cfsm, States state, boolean disableFlash, boolean cancelExposureLock) {
			super(cfsm, state);
			mDisableFlash = disableFlash;
			mCancelExposureLock = cancelExposureLock;
		}

		@Override
		public void performAction() {
            super.performAction();
            boolean waitForAsyncAction = false;
            AppSettings settings = CameraApp.getInstance().getSettings();

            if (mDisableFlash) {
                FlashSetting setting = settings.getFlashSetting();
                String value = setting.getValue();

                // The current flash value is saved whenever mDisableFlash is set, even if it is
                // "off" or "torch". This lets RestoreFlashOnEntry tell those cases apart.
                Bundle flash = getFlashBundle();
                if (flash == null) {
                    flash = new Bundle(1);
                }
                flash.putString(AppSettings.SETTING.FLASH.toString(), value);
                setFlashBundle(flash);

                // "off" and "torch" are left as they are. Any other mode, such as auto, is
                // switched off and needs a parameter write.
                if ((!"off".equals(value)) && (!"torch".equals(value))) {
                    setting.setValueWithoutBehavior("off");
                    waitForAsyncAction = true;
                }
            }

            AutoExposureLockSetting autoExposureLockSetting = settings.getAutoExposureLockSetting();
            // The lock is cleared only when it is actually set, so an unlocked state causes no
            // write.
            if (mCancelExposureLock && autoExposureLockSetting.getValue()) {
                autoExposureLockSetting.setValue(false);
                waitForAsyncAction = true;
            }

            if (waitForAsyncAction) {
                CameraService.updateParameters(this, true);
            } else {
                DtfeActions.this.sendMessage(IState.EVENTS.WRITE_PARAMS_COMPLETE);
            }
		}

		@Override
		public void onComplete(Void result) {
			DtfeActions.this.sendMessage(IState.EVENTS.WRITE_PARAMS_COMPLETE);
		}

		@Override
		public void onError(Exception e) {
            DtfeActions.this.sendMessage(IState.EVENTS.ERROR, mState);
		}
	};

	/**
	 * Reacts to a new exposure event while idle. CHANGE sends EXPOSURE_ROI and EXIT sends
	 * EXPOSURE_EXIT. Each event carries a copy of the EXPOSURE bundle, so later changes to the
	 * state data don't alter it. NO_CHANGE sends nothing, so the machine stays idle.
	 */
	protected class ExposureIdleOnEntry extends CameraStateOnEntryCallback {
		public ExposureIdleOnEntry(CameraFSM cfsm, States state) {
			super(cfsm, state);
		}

		@Override
		public void performAction() {
			ChangeType change = checkBundle();

			switch (change) {
			case CHANGE:
				DtfeActions.this.sendMessage(IState.EVENTS.EXPOSURE_ROI, new Bundle(
						getExposureBundle()));
				break;
			case EXIT:
				DtfeActions.this.sendMessage(IState.EVENTS.EXPOSURE_EXIT, new Bundle(
						getExposureBundle()));
				break;
			}
		}
	}

    /**
     * Locks DTFE exposure and focus, with flash disabled while focusing
     */
    protected static class DtfeLockRoiOnEntry extends CameraStateOnEntryCallback {

        /**
         * Runs once the flash-off and exposure-lock parameters are written, and moves on to
         * autofocus. An error reports ERROR for this state.
         */
        private final CameraListener mLockListener = new CameraListener() {

            @Override
            public void onComplete(Void result) {
                performAutoFocus();
            }

            @Override
            public void onError(Exception e) {
                mBaseActions.sendMessage(IState.EVENTS.ERROR, mState);
            }
        };

        /**
         * Ends the lock sequence with WRITE_PARAMS_COMPLETE once the restored flash value is
         * written.
         */
        private final CameraListener mRestoreListener = new CameraListener() {

            @Override
            public void onComplete(Void result) {
                mBaseActions.sendMessage(IState.EVENTS.WRITE_PARAMS_COMPLETE);
            }

            @Override
            public void onError(Exception e) {
                mBaseActions.sendMessage(IState.EVENTS.ERROR, mState);
            }
        };

        /**
         * Locking autofocus created for the same state. Its completion override drives the rest of
         * the sequence.
         */
        private AutoFocusOnEntry mAutoFocus;

        private final boolean mDisableFlash;
        private final BaseActions mBaseActions;
        /**
         * Recorded in performAction only when mDisableFlash is set, and read back by
         * performRestoreFlash.
         */
        private String mStoredFlash;

        public DtfeLockRoiOnEntry(CameraFSM cfsm, States state, BaseActions baseActions,
                boolean disableFlash) {
            super(cfsm, state);
            mBaseActions = baseActions;
            mAutoFocus = new AutoFocusOnEntry(cfsm, state, true, baseActions);
            mDisableFlash = disableFlash;
        }

        @Override
        public void performAction() {
            super.performAction();
            boolean waitForAsyncAction = false;
            if (Util.DEBUG) {
                Log.d(TAG, "Lock exposure and disable flash");
            }

            AppSettings settings = CameraApp.getInstance().getSettings();

            if (mDisableFlash) {
                FlashSetting flashSetting = settings.getFlashSetting();
                mStoredFlash = flashSetting.getValue();
                if ((!"off".equals(mStoredFlash)) && (!"torch".equals(mStoredFlash))) {
                    flashSetting.setValueWithoutBehavior("off");
                    waitForAsyncAction = true;
                }
            }

            // Lock exposure
            if (FeatureConfig.getBoolean(R.string.feature_dtfe_exposure_lock_support,
                    R.bool.pref_camera_dtfe_exposure_lock_support_default)) {
                AutoExposureLockSetting autoExposureLockSetting = settings
                        .getAutoExposureLockSetting();
                autoExposureLockSetting.setValue(true);
                waitForAsyncAction = true;
            }

            if (waitForAsyncAction) {
                CameraService.updateParameters(mLockListener, true);
            } else {
                performAutoFocus();
            }
        }

        private void performAutoFocus() {
            if (Util.DEBUG) {
                Log.d(TAG, "Lock focus");
            }

            mAutoFocus.performAction();
        }

        private void performRestoreFlash() {
            if (Util.DEBUG) {
                Log.d(TAG, "Restore flash");
            }
            AppSettings settings = CameraApp.getInstance().getSettings();
            FlashSetting setting = settings.getFlashSetting();

            // The mDisableFlash guard is needed because mStoredFlash is only recorded when that
            // flag is set. Without the guard, a null stored value would pass both string checks
            // and be written as the flash value.
            if (mDisableFlash
                    && (!"off".equals(mStoredFlash))
                    && (!"torch".equals(mStoredFlash))) {
                setting.setValueWithoutBehavior(mStoredFlash);
                CameraService.updateParameters(mRestoreListener, true);

            } else {
                mBaseActions.sendMessage(IState.EVENTS.WRITE_PARAMS_COMPLETE);
            }
        }

        private final class AutoFocusOnEntry extends FocusOnEntry {
            public AutoFocusOnEntry(CameraFSM cfsm, States state, boolean lockFocus, BaseActions baseActions) {
                super(cfsm, state, lockFocus, baseActions);
            }

            /**
             * Replaces the base completion message. Focus success marks the ROI as locked and then
             * restores flash, so WRITE_PARAMS_COMPLETE becomes this state's final event.
             */
            @Override
            protected void sendFocusCompleteMessage() {
                CameraApp.getInstance().getSettings().getRoiLockSetting().setValue(true);
                performRestoreFlash();
            }
        }
    }
}
