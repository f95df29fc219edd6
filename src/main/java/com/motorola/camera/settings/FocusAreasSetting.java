package com.motorola.camera.settings;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;
import com.motorola.camera.settings.behavior.CameraParamBehavior;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FocusAreasSetting extends Setting<List<Camera.Area>> {
  /**
   * Camera.Area rectangles must lie within -1000..1000 on both axes; touch brackets are clipped to
   * this.
   */
  private static final Rect MAX_RECT = new Rect(-1000, -1000, 1000, 1000);
  private static final int BRACKET_MDPI_SIZE = 80;
  private int mMaxFocusAreas;

  /**
   * Touch bracket in preview pixels; null whenever no tap-to-focus area is set.
   */
  RectF mTouchRect = null; // Maintained for the bracket when set by user

  // Cache these to reduce new object creation, as these are used frequently
  RectF mNormalizedTouchRectF = new RectF();
  /**
   * Reused on every tap, so each new area's rect is this same object.
   */
  Rect mIntermediateRect      = new Rect();
  Rect mFinalRect             = new Rect();
  private final float mBracketSize;

  /**
   * Initialize the focus areas setting and its camera behavior.
   */
  public FocusAreasSetting() {
    super(AppSettings.SETTING.FOCUS_AREAS);

    setCameraBehavior(new CameraParamBehavior() {

      @Override
      protected void performRead(Camera.Parameters params, int cameraId) {
        mMaxFocusAreas = params.getMaxNumFocusAreas();
        // Zero means the hardware has no focus areas; the value is left unchanged and writes are
        // skipped.
        if (mMaxFocusAreas == 0) {
          if (Util.DEBUG) {
            Log.d(TAG, "Focus Areas aren't supported");
          }
          return;
        }

        try {
          setValue(params.getFocusAreas());
        } catch (NumberFormatException e) {
          if (Util.DEBUG) {
            Log.d(TAG, "Exception caught", e);
          }
          // Defaulting to null in case of an exception.
          setValue(null);
        }
      }

      @Override
      protected void performWrite(Camera.Parameters params, int cameraId) {
        if (mMaxFocusAreas > 0) {
          params.setFocusAreas(getValue());
        }
      }
    });

    // Bracket side in pixels, 80 scaled by density; at density 2.0 it is 160 pixels.
    mBracketSize = ((float)BRACKET_MDPI_SIZE *
        CameraApp.getInstance().getResources().getDisplayMetrics().density);
  }

  /**
   * Returns the maximum number of focus areas supported by the camera hardware
   * @return the maximum number of camera areas supported.
   */
  public int getMaxFocusAreas() {
    return mMaxFocusAreas;
  }

  /**
   * Set the area of this camera's focus based on the touched area of the viewfinder when the
   * user performs a tap-to-focus action.
   * @param fCenter position in the viewfinder surface. Null to clear.
   */
  public void setAreaFromTouch(PointF fCenter) {
    // No focus-area support or no touch point clears both the camera value and the bracket.
    if(mMaxFocusAreas == 0 || fCenter == null) {
      setValue(null);
      mTouchRect = null;
      return;
    }

    if(mTouchRect == null) {
      mTouchRect = new RectF();
    }

    // Setup the original bracket from an MDPI size
    mTouchRect.set(fCenter.x - mBracketSize/2, fCenter.y - mBracketSize/2,
        fCenter.x + mBracketSize/2, fCenter.y + mBracketSize/2);

    // Use getPreviewToCameraMatrix() to convert to Camera2000 space
    getPreviewToCameraMatrix().mapRect(mNormalizedTouchRectF, mTouchRect);

    // Setup intermediate and then final rects in camera 2000 space
    mIntermediateRect.set((int)mNormalizedTouchRectF.left, (int)mNormalizedTouchRectF.top,
        (int)mNormalizedTouchRectF.right, (int)mNormalizedTouchRectF.bottom);
    // Clips the bracket to the camera range, e.g. a left/right of 950..1100 becomes 950..1000. If
    // they don't overlap, setIntersect returns false and mFinalRect keeps its previous contents.
    mFinalRect.setIntersect(MAX_RECT, mIntermediateRect);

    if (Util.DEBUG) Log.v(TAG, "Setting area: " + mFinalRect);
    List<Camera.Area> areas = new ArrayList<Camera.Area>();
    // 1000 is the highest weight Camera.Area accepts.
    areas.add(new Camera.Area(mFinalRect, 1000));
    setValue(areas);
  }

  @Override
  public String getCheckValue() {
    if(getValue() != null) {
      StringBuilder b = new StringBuilder(128);
      b.append('[');
      for(Camera.Area a : getValue()) {
        b.append('(');
        b.append(a.rect);
        b.append(',');
        b.append(a.weight);
        b.append("),");
      }
      // Drops the comma after the last area. For an empty list this removes the '[' instead.
      b.deleteCharAt(b.length() - 1);
      b.append(']');
      return b.toString();
    } else {
      return null;
    }
  }

  @Override
  public void onPostModeChange(int mode, int photoMode, int videoMode) {
    // Clears the area without writing to the camera.
    setValueWithoutBehavior(null); // setAreaFromTouch() called again when user touches again
  }

  private Matrix getMatrix() {
    Matrix matrix = new Matrix();
    matrix.postRotate(- CameraApp.getInstance().getPreviewDisplayOrientation());
    Rect preview = CameraApp.getInstance().getPreviewRect();
    matrix.postScale(2000f / preview.width(), 2000f / preview.height());
    matrix.postTranslate(-1000f, -1000f);
    return matrix;
  }

  /**
   * Builds camera-space to preview mapping, then inverts it. Post operations apply in order, so
   * rotation and front mirroring happen in camera space before scaling. With a 1000x2000 preview
   * at (0,0), rotation 0 and a back camera, a touch at (500,1000) maps to camera (0,0).
   */
  private Matrix getPreviewToCameraMatrix() {
    Matrix matrix = new Matrix();
    matrix.postRotate(CameraApp.getInstance().getPreviewDisplayOrientation());
    if(CameraApp.getInstance().getSettings().getCameraIdSetting().isFrontCamera()) {
      matrix.postScale(1, -1);
    }
    Rect preview = CameraApp.getInstance().getPreviewRect();
    matrix.postScale(preview.width()/2000f, preview.height()/2000f);
    matrix.postTranslate(preview.width()/2f, preview.height()/2f);
    matrix.postTranslate(preview.left, preview.top);

    // inverse is the inverse of matrix: it maps preview coordinates to camera 2000 space.
    Matrix inverse = new Matrix();
    // If the preview has zero width or height, invert fails and inverse stays identity.
    matrix.invert(inverse);
    return inverse;
  }

  public RectF getTouchRect() {
    return mTouchRect;
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder(128);
    if(getValue() != null) {
      b.append("[");
      for(Camera.Area a : getValue()) {
        b.append(a.rect);
      }
      b.append("]");
    } else {
      b.append("null");
    }

    return String.format(Locale.US,  "%-20s = %-15s maxFocusAreas:%d",
        (getKey() == null) ? "null" : getKey(), (getValue() == null) ? "null" : b.toString(),
        getMaxFocusAreas());
  }

  @Override
  public List<Camera.Area> getDefaultValue() {
    return null;
  }
}
