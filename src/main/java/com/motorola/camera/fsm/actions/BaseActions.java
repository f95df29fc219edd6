package com.motorola.camera.fsm.actions;

import android.os.Handler;
import android.os.Message;

import com.motorola.camera.Notifier;
import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.IState.EVENTS;

/**
 * Base class for all camera actions defined to be used during the associated FSM callbacks. This
 * class provides a messaging mechanism back to the FSM with common message sending. handler
 * callback will associate the message's "what" field with an IState.EVENTS.
 * <p>
 * e.g. A class extending BaseActions embedded in a CameraFSM can have a state callback that
 * performs an action when entering a state and calls
 * <p>
 * sendMessage(EVENTS.PRECAPTURE_SETUP_COMPLETE)
 * <p>
 * which will in turn create a message with the "what" field set to
 * <p>
 * EVENTS.ordinal()
 * <p>
 * and send it to the handler. The handler will then call
 * <p>
 * mCameraFSM.handleEvent(getEvent(message.what), message.obj)
 * <p>
 * to advance the state machine.
 */
public abstract class BaseActions {
  protected CameraFSM mCameraFSM;
  /**
   * Built without a Looper argument, so the Handler binds to the looper of the thread constructing
   * the subclass and all events are dispatched on that thread; a thread without a looper cannot
   * construct this class.
   */
  protected Handler mHandler = new Handler(new Handler.Callback() {
    @Override
    public boolean handleMessage(Message m) {
      // An what that matches no ordinal becomes INVALID and is still passed to the FSM.
      EVENTS e = EVENTS.getEvent(m.what);
      // arg1 holds the Notifier.TYPE ordinal set by sendNotify.
      if (e == EVENTS.NOTIFY) {
        Notifier.TYPE next = Notifier.TYPE.getType(m.arg1);
        Notifier.getInstance().notify(next, m.obj);
      } else {
        mCameraFSM.handleEvent(e, m.obj);
      }
      return true;
    }
  });

  /**
   * Creates a new instance of BaseActions
   *
   * @param cameraFSM of type CameraFSM
   */
  public BaseActions(CameraFSM cameraFSM) {
    this.mCameraFSM = cameraFSM;
  }

  /**
   * Send a message back to the CameraFSM to advance/handle the associated EVENT
   *
   * @param event of type EVENTS
   * @param data of type Object
   */
  public void sendMessage(EVENTS event, Object data) {
    mHandler.sendMessage(mHandler.obtainMessage(event.ordinal(), data));
  }

  /**
   * Send a message back to the CameraFSM to advance/handle the associated EVENT
   *
   * @param event EVENTS to send to FSM
   */
  public void sendMessage(EVENTS event) {
    sendMessage(event, null);
  }

  /**
   * Send a message back to CameraFSM after specified delay to advance/handle associated EVENT
   *
   * @param event of type EVENTS
   * @param data of type Object
   * @param delay of type long
   */
  public void sendMessageDelayed(EVENTS event, Object data, long delay) {
    // delay is in milliseconds from now.
    mHandler.sendMessageDelayed(mHandler.obtainMessage(event.ordinal(), data), delay);
  }

  /**
   * Remove all messages associated with requested EVENTS
   *
   * @param event EVENTS to remove from queue.
   */
  public void removeMessages(EVENTS event) {
    // Removes pending and delayed messages of this event from this handler only.
    // removeMessages(NOTIFY) drops every pending notification, whatever its type.
    mHandler.removeMessages(event.ordinal());
  }

  /**
   * Send a message through the handler to the Notifier to notify observers of something.
   *
   * @param type TYPE to send to Observers
   * @param data Data to send along with notification
   */
  public void sendNotify(Notifier.TYPE type, Object data) {
    // arg2 is unused.
    mHandler.sendMessage(
        mHandler.obtainMessage(EVENTS.NOTIFY.ordinal(), type.ordinal(), 0, data));
  }

  public abstract void loadActions();

  public abstract String getTag();
}
