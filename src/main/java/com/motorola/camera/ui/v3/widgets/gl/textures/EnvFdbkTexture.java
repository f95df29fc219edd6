package com.motorola.camera.ui.v3.widgets.gl.textures;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.opengl.Matrix;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.settings.ISetting;
import com.motorola.camera.settings.ISettingChangeListener;
import com.motorola.camera.settings.PreviewSizeSetting;
import com.motorola.camera.ui.v3.widgets.gl.iRenderer;

/**
 * Provides a textured quad which displays the current environment feedback
 * data. The data is subscribed from the {@link Notifier Notifier}.
 */
public class EnvFdbkTexture extends Texture implements Notifier.Listener,
        ISettingChangeListener<PreviewSize> {
    /**
     * EnvFdbkTexture is a feedback overlay: all readings are gathered into one text block drawn by
     * a single TextTexture.
     */
    private static final String TAG = EnvFdbkTexture.class.getSimpleName();

    private static final String EMPTY = "";
    private static final String GL_ = "GL ";
    private static final String VF_ = "VF ";
    private static final String LX = "LX ";
    private static final String AP = "AP ";
    private static final String ISO = "ISO ";
    private static final String EXP = "EXP ";
    private static final String FLASH = "FLASH";
    private static final String HDR = "HDR";
    private static final String ALTM = "ALTM";
    private static final String THRML = "THRML: ";
    private static final String LENS = "Lens_Pos: ";
    private static final String FOCUS_MOVEMENT = "FOCUS M:";
    private static final String SUCCESS = " S:";
    private static final String EXP_IDX = "EXP_IDX: ";
    private static final String CCT = "CCT: ";
    private static final String AWB = "AWB: ";
    private static final String R_G = "RG : ";
    private static final String R_GAIN = "R_Gain: ";
    private static final String G_GAIN = "G_Gain: ";
    private static final String B_GAIN = "B_Gain: ";
    private static final String VP_ = "VP ";
    private static final String _FPS = " FPS";
    private static final String NEWLINE = "\n";
    private static final String SPACE = " ";
    private static final String DELIMITER = ".";

    private static final float TEXT_SIZE = 12f;
    private static final float PADDING = 2f; // dp

    /**
     * Contains data for each component that needs to be displayed.
     */
    private enum Components {
        /**
         * Enum constants are singletons, so each mValue is shared by every EnvFdbkTexture instance
         * and outlives unloadTexture unless reset.
         */
        LUX(Notifier.TYPE.ENV_LUX, EMPTY, false),
        LUX_INT(Notifier.TYPE.ENV_LUX_INTPART, EMPTY, false),
        LUX_FR(Notifier.TYPE.ENV_LUX_FRPART, EMPTY, false),
        LENS(Notifier.TYPE.ENV_LENS_POS, EMPTY, false),
        EXP_IDX(Notifier.TYPE.ENV_EXP_IDX, EMPTY, false),
        REAL_GAIN(Notifier.TYPE.ENV_REAL_GAIN, EMPTY, false),
        REAL_GAIN_INTPART(Notifier.TYPE.ENV_REAL_GAIN_INTPART, EMPTY, false),
        REAL_GAIN_FRPART(Notifier.TYPE.ENV_REAL_GAIN_FRPART, EMPTY, false),
        CCT(Notifier.TYPE.ENV_CCT, EMPTY, false),
        AWB(Notifier.TYPE.ENV_AWB_DECISION, EMPTY, false),
        R_GAIN_INTPART(Notifier.TYPE.ENV_R_GAIN_INTPART, EMPTY, false),
        R_GAIN_FRPART(Notifier.TYPE.ENV_R_GAIN_FRPART, EMPTY, false),
        G_GAIN_INTPART(Notifier.TYPE.ENV_G_GAIN_INTPART, EMPTY, false),
        G_GAIN_FRPART(Notifier.TYPE.ENV_G_GAIN_FRPART, EMPTY, false),
        B_GAIN_INTPART(Notifier.TYPE.ENV_B_GAIN_INTPART, EMPTY, false),
        B_GAIN_FRPART(Notifier.TYPE.ENV_B_GAIN_FRPART, EMPTY, false),
        ALTM(Notifier.TYPE.ENV_ALTM, EMPTY, false),
        /**
         * The frame-rate and preview-size lines are forced, so at least one line always exists and
         * the text built in updateTexture is never empty.
         */
        VIEW_FRAME_RATE(Notifier.TYPE.VIEWFINDER_FRAME_RATE, VF_ + _FPS, true),
        GL_FRAME_RATE(Notifier.TYPE.GL_FRAME_RATE, GL_ + _FPS, true),
        PREVIEW_SIZE(null, VP_, true),
        /**
         * FOCUS_LENS has no notifier source; only updateLensMovement changes it.
         */
        FOCUS_LENS(null, FOCUS_MOVEMENT + "0", false),
        FOCUS_SUCCESS(Notifier.TYPE.FOCUS, SUCCESS + "0", false),
        THERMAL(Notifier.TYPE.ENV_THERMAL_LEVEL, EMPTY, false),
        EXPOSURE_TIME(Notifier.TYPE.ENV_EXPOSURE_TIME, EMPTY, false),
        ISO_GAIN(Notifier.TYPE.ENV_ISO_GAIN, EMPTY, false),
        APERTURE(Notifier.TYPE.ENV_APERTURE, EMPTY, false);

        /** Data source. */
        Notifier.TYPE mNotifierType;

        /** Current value. */
        String mValue = EMPTY;

        /**
         * Initial value, also used when the component is {@link #mForced forced}
         * to be displayed AND no value is present in {@link #mValue}.
         */
        String mDefaultValue = EMPTY;

        /**
         * Flag which indicates whether this component is forced to be displayed
         * or not. If a component is not forced to be displayed, it will not be
         * shown if its {@link #mValue} is empty.
         */
        boolean mForced;

        /**
         * Constructs a Component.
         * 
         * @param type data source type
         * @param defaultValue initial value, also used when no value is present
         * @param forced whether this should be forced to display
         */
        Components(Notifier.TYPE type, String defaultValue, boolean forced) {
            mNotifierType = type;
            mDefaultValue = defaultValue;
            mValue = defaultValue;
            mForced = forced;
        }

        /**
         * Resets the value to the default value.
         */
        private void resetValue() {
            mValue = mDefaultValue;
        }
    }

    private TextTexture mTexture = new TextTexture(mRenderer, EMPTY, TEXT_SIZE, Color.YELLOW,
            Color.TRANSPARENT);

    // Indicates whether this texture has been loaded or not
    private boolean mLoaded;

    /**
     * Set by updateTexture and cleared by isDirty, so a poller sees each text change once.
     */
    private boolean mDirty;

    public EnvFdbkTexture(iRenderer renderer) {
        super(renderer);
    }

    @Override
    public synchronized void loadTexture() {
        mTexture.loadTexture();
        mTexture.setVisibility(true);
        mTexture.setShadowLayer(1.f, 1.f, 1.f, Color.BLACK);
        // The TextTexture component take the canvas width for word wrap.
        // Adding a padding to prevent the characters for overlapping the
        // texture borders
        Point canvasSize = mRenderer.getSurfaceSize();
        // The wrap width is a quarter of the surface width minus padding in pixels; for example, a
        // width of 1080 at density 3 gives 270 - 6 = 264.
        int wordWrapWith = (int) ((canvasSize.x) / 4f - (PADDING * mRenderer.getSurfaceDensity()));
        mTexture.setWordWrapWidth(wordWrapWith);
        mTexture.setTextAlign(Paint.Align.RIGHT);
        // mLoaded is still false here, so the updateTexture inside updateUiFromSettings returns
        // early; the text is built once, at the end.
        updateUiFromSettings();
        mLoaded = true;
        updateTexture();
    }

    @Override
    public synchronized void unloadTexture() {
        // In case this is called more than once only continue if we are
        // loaded
        registerListeners(false);
        if (!mLoaded) {
            return;
        }
        // Old readings are cleared so they do not reappear on the next load.
        for (Components component : Components.values()) {
            component.resetValue();
        }
        mTexture.unloadTexture();
        mLoaded = false;
    }

    @Override
    protected void onDraw(float[] vpMatrix, float[] texMatrix) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        multiplyMatrix(mMvpMatrix, mMMatrix, vpMatrix);
        mTexture.draw(mMvpMatrix, texMatrix);
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        mTexture.setAlpha(alpha);
    }

    /**
     * Each event type's value must match the cast below: ENV_CCT, ENV_LUX, ENV_APERTURE and
     * similar need an Integer, while ENV_ALTM and FOCUS need a Boolean; any other type throws
     * ClassCastException.
     */
    @Override
    public synchronized void onUpdate(Notifier.TYPE type, Object value) {
        // This block is called almost continuously therefore to prevent
        // excessive logging it is limited to when verbose mode is set in
        // Util
        if (Util.VERBOSE) {
            Log.v(TAG, "event: " + type + ": " + value);
        }
        double gainValue;
        switch (type) {
            case ENV_REAL_GAIN:
                // Hundredths to units, so 150 becomes "RG : 1.5".
                gainValue = ((Integer) value) / 100.0;
                Components.REAL_GAIN.mValue = R_G + String.valueOf(gainValue);
                // A whole-value report empties the split parts, so getLine drops the split gain
                // line.
                Components.REAL_GAIN_INTPART.mValue = EMPTY;
                Components.REAL_GAIN_FRPART.mValue = EMPTY;
                break;
            case ENV_REAL_GAIN_INTPART:
                Components.REAL_GAIN.mValue = EMPTY;
                Components.REAL_GAIN_INTPART.mValue = R_G + value;
                break;
            case ENV_REAL_GAIN_FRPART:
                // The fraction arrives in thousandths and is parsed through its string form; 250
                // becomes 0.25 and keeps ".25". Joined with its integer part, the line reads "RG :
                // 1 .25".
                Float fGain = Float.valueOf(Float.parseFloat(String.valueOf(value)));
                fGain = fGain / 1000.0f;
                String strGainValue = String.valueOf(fGain);
                int decimal_point = strGainValue.indexOf(DELIMITER);
                Components.REAL_GAIN_FRPART.mValue = strGainValue.substring(decimal_point);
                break;
            case ENV_CCT:
                int cct = (Integer) value;
                Components.CCT.mValue = CCT + String.valueOf(cct);
                break;
            case ENV_AWB_DECISION:
                int awbDecision = (Integer) value;
                Components.AWB.mValue = AWB + String.valueOf(awbDecision);
                break;
            case ENV_ALTM:
                // ALTM is shown only while true; the empty value hides its line.
                Components.ALTM.mValue = ((Boolean) value).booleanValue() ? ALTM : EMPTY;
                break;
            case ENV_LUX:
                // Hundredths to lux, so 12345 becomes "LX 123.45". The split parts are emptied so
                // only one lux form is shown.
                double luxValue = ((Integer) value) / 100.0;
                Components.LUX.mValue = LX + String.valueOf(luxValue);
                Components.LUX_INT.mValue = EMPTY;
                Components.LUX_FR.mValue = EMPTY;
                break;
            case ENV_LUX_INTPART:
                // A split report hides the whole-value form, the reverse of ENV_LUX.
                Components.LUX.mValue = EMPTY;
                Components.LUX_INT.mValue = LX + value;
                break;
            case ENV_LUX_FRPART:
                Float fLux = Float.valueOf(Float.parseFloat(String.valueOf(value)));
                fLux = fLux / 1000.0f;
                String strLuxValue = String.valueOf(fLux);
                int decimalPoint = strLuxValue.indexOf(DELIMITER);
                Components.LUX_FR.mValue = strLuxValue.substring(decimalPoint);
                break;
            case ENV_LENS_POS:
                int lens = (Integer) value;
                Components.LENS.mValue = LENS + String.valueOf(lens);
                break;
            case ENV_EXP_IDX:
                int expIndex = (Integer) value;
                Components.EXP_IDX.mValue = EXP_IDX + String.valueOf(expIndex);
                break;
            case ENV_R_GAIN_INTPART:
                Components.R_GAIN_INTPART.mValue = R_GAIN + value;
                break;
            case ENV_R_GAIN_FRPART:
                Float fR_Gain = Float.valueOf(Float.parseFloat(String.valueOf(value)));
                fR_Gain = fR_Gain / 1000.0f;
                String strR_GainValue = String.valueOf(fR_Gain);
                int decimal_point_R = strR_GainValue.indexOf(DELIMITER);
                Components.R_GAIN_FRPART.mValue = strR_GainValue.substring(decimal_point_R);
                break;
            case ENV_G_GAIN_INTPART:
                Components.G_GAIN_INTPART.mValue = G_GAIN + value;
                break;
            case ENV_G_GAIN_FRPART:
                Float fG_Gain = Float.valueOf(Float.parseFloat(String.valueOf(value)));
                fG_Gain = fG_Gain / 1000.0f;
                String strG_GainValue = String.valueOf(fG_Gain);
                int decimal_point_G = strG_GainValue.indexOf(DELIMITER);
                Components.G_GAIN_FRPART.mValue = strG_GainValue.substring(decimal_point_G);
                break;
            case ENV_B_GAIN_INTPART:
                Components.B_GAIN_INTPART.mValue = B_GAIN + value;
                break;
            case ENV_B_GAIN_FRPART:
                Float fB_Gain = Float.valueOf(Float.parseFloat(String.valueOf(value)));
                fB_Gain = fB_Gain / 1000.0f;
                String strB_GainValue = String.valueOf(fB_Gain);
                int decimal_point_B = strB_GainValue.indexOf(DELIMITER);
                Components.B_GAIN_FRPART.mValue = strB_GainValue.substring(decimal_point_B);
                break;
            case ENV_APERTURE:
                double apertureValue = ((Integer) value) / 100.0;
                Components.APERTURE.mValue = AP + String.valueOf(apertureValue);
                break;
            case ENV_ISO_GAIN:
                Components.ISO_GAIN.mValue = ISO + value;
                break;
            case ENV_EXPOSURE_TIME:
                Components.EXPOSURE_TIME.mValue = EXP + value;
                break;
            case VIEWFINDER_FRAME_RATE:
                Components.VIEW_FRAME_RATE.mValue = VF_ + value + _FPS;
                break;
            case GL_FRAME_RATE:
                Components.GL_FRAME_RATE.mValue = GL_ + value + _FPS;
                break;
            case FOCUS:
                // The success flag is shown as 1 or 0 after " S:".
                Components.FOCUS_SUCCESS.mValue = SUCCESS + (!(Boolean) value ? "0" : "1");
                break;
            case ENV_THERMAL_LEVEL:
                Components.THERMAL.mValue = THRML + value;
                break;
        }
        // Any event rebuilds the text, including types not handled above; nothing renders until
        // loaded.
        updateTexture();
    }

    @Override
    public synchronized void onChange(ISetting<PreviewSize> setting) {
        // In case the onChange is called before the user enters feedback
        if (!mLoaded) {
            return;
        }
        if (Util.VERBOSE) {
            Log.v(TAG, "onChange -> " + setting.toString());
        }
        Components.PREVIEW_SIZE.mValue = VP_ + setting.getValue().toString();
        updateTexture();
    }

    /**
     * Method to be called by anyone who needs to update the view if the lens
     * is moving or not.
     *
     * @param moving whether the lens is moving
     */
    public synchronized void updateLensMovement(boolean moving) {
        // In case this is called before the user enters feedback
        if (!mLoaded) {
            return;
        }
        Components.FOCUS_LENS.mValue = FOCUS_MOVEMENT + (moving ? "1" : "0");
        updateTexture();
    }

    /**
     * Resets the components and updates {@link #mTexture texture} with the
     * preview size retrieved from the settings.
     */
    public synchronized void updateUiFromSettings() {
        if (Util.VERBOSE) {
            Log.v(TAG, "updateUiFromSettings");
        }

        PreviewSizeSetting current = CameraApp.getInstance()
                .getSettings().getPreviewSizeSetting();
        // The preview size is read directly from the setting rather than waiting for onChange.
        Components.PREVIEW_SIZE.mValue = VP_ + current.getValue().toString();

        // Reset all the components back to default
        Components.ALTM.mValue = Components.ALTM.mDefaultValue;
        Components.LUX.mValue = Components.LUX.mDefaultValue;
        Components.LUX_INT.mValue = Components.LUX_INT.mDefaultValue;
        Components.LUX_FR.mValue = Components.LUX_FR.mDefaultValue;
        Components.LENS.mValue = Components.LENS.mDefaultValue;
        Components.EXP_IDX.mValue = Components.EXP_IDX.mDefaultValue;
        Components.CCT.mValue = Components.CCT.mDefaultValue;
        Components.AWB.mValue = Components.CCT.mDefaultValue;
        Components.REAL_GAIN.mValue = Components.REAL_GAIN.mDefaultValue;
        Components.REAL_GAIN_INTPART.mValue = Components.REAL_GAIN_INTPART.mDefaultValue;
        Components.REAL_GAIN_FRPART.mValue = Components.REAL_GAIN_FRPART.mDefaultValue;
        Components.R_GAIN_INTPART.mValue = Components.R_GAIN_INTPART.mDefaultValue;
        Components.R_GAIN_FRPART.mValue = Components.R_GAIN_FRPART.mDefaultValue;
        Components.G_GAIN_INTPART.mValue = Components.R_GAIN_INTPART.mDefaultValue;
        Components.G_GAIN_FRPART.mValue = Components.R_GAIN_FRPART.mDefaultValue;
        Components.B_GAIN_INTPART.mValue = Components.B_GAIN_INTPART.mDefaultValue;
        Components.B_GAIN_FRPART.mValue = Components.B_GAIN_FRPART.mDefaultValue;
        Components.APERTURE.mValue = Components.APERTURE.mDefaultValue;
        Components.ISO_GAIN.mValue = Components.ISO_GAIN.mDefaultValue;
        Components.EXPOSURE_TIME.mValue = Components.EXPOSURE_TIME.mDefaultValue;
        Components.FOCUS_LENS.mValue = Components.FOCUS_LENS.mDefaultValue;
        Components.FOCUS_SUCCESS.mValue = Components.FOCUS_SUCCESS.mDefaultValue;
        updateTexture();
    }

    @Override
    public PointF getLayoutSize() {
        return mTexture.getLayoutSize();
    }

    /**
     * Reads and clears the flag in one synchronized step, so two callers never both see the same
     * change.
     */
    public synchronized boolean isDirty() {
        boolean dirty = mDirty;
        mDirty = false;
        return dirty;
    }


    public synchronized void registerListeners(boolean register) {
        if(register){
            if (Util.VERBOSE) {
                Log.v(TAG, "registerListeners");
            }
            for (Components component : Components.values()) {
                // ensure it's a valid value (i.e. not some outlier that cannot
                // be mapped to a Notifier)
                if (component.mNotifierType != null) {
                    // PREVIEW_SIZE and FOCUS_LENS have a null type and are fed by onChange and
                    // updateLensMovement instead.
                    Notifier.getInstance().addListener(component.mNotifierType, this);
                }
            }
            CameraApp.getInstance()
                    .getSettings()
                    .getPreviewSizeSetting()
                    .registerChangeListener(this);
        }
        else{
            if (Util.VERBOSE) {
                Log.v(TAG, "unregisterListeners");
            }
            for (Components component : Components.values()) {
                // ensure it's a valid value (i.e. not some outlier that cannot
                // be mapped to a Notifier)
                if (component.mNotifierType != null) {
                    Notifier.getInstance().removeListener(component.mNotifierType, this);
                }
            }
            CameraApp.getInstance()
                    .getSettings()
                    .getPreviewSizeSetting()
                    .unregisterChangeListener(this);
        }
    }

    /**
     * Constructs a String from {@link Components}'s values and updates the texture.
     */
    private synchronized void updateTexture() {
        // In case the this is called before the user enters feedback
        if (!mLoaded) {
            return;
        }

        // The append order sets the line order on screen; the lux and gain pairs share a line.
        StringBuilder text = new StringBuilder();
        text.append(getLine(Components.LUX, Components.LUX_INT, Components.LUX_FR));
        text.append(getLine(Components.APERTURE));
        text.append(getLine(Components.ISO_GAIN));
        text.append(getLine(Components.EXPOSURE_TIME));
        text.append(getLine(Components.VIEW_FRAME_RATE));
        text.append(getLine(Components.GL_FRAME_RATE));
        text.append(getLine(Components.PREVIEW_SIZE));
        text.append(getLine(Components.FOCUS_LENS, Components.FOCUS_SUCCESS));
        // THERMAL
        text.append(getLine(Components.THERMAL));
        // LENS Position
        text.append(getLine(Components.LENS));
        // EXP index
        text.append(getLine(Components.EXP_IDX));
        // REAL GAIN
        text.append(getLine(Components.REAL_GAIN, Components.REAL_GAIN_INTPART,
                Components.REAL_GAIN_FRPART));
        // CCT
        text.append(getLine(Components.CCT));
        // AWB
        text.append(getLine(Components.AWB));
        // R_GAIN
        text.append(getLine(Components.R_GAIN_INTPART, Components.R_GAIN_FRPART));
        // G_GAIN
        text.append(getLine(Components.G_GAIN_INTPART, Components.G_GAIN_FRPART));
        // B_GAIN
        text.append(getLine(Components.B_GAIN_INTPART, Components.B_GAIN_FRPART));

        // because the last character will always be the new line, then the
        // substring till length-1 will always remove it
        mTexture.setText(text.substring(0, text.length() - 1));
        // Marks the new text for the next isDirty poll.
        mDirty = true;
    }

    /**
     * Retrieves the contents of the given Components, and constructs a String
     * separated by spaces.
     * @param components the component(s) whose values will be displayed
     * @return the line comprised of the given component's content
     */
    private String getLine(Components... components) {
        // Components are joined with single spaces. An empty forced component shows its default,
        // so the viewfinder line reads "VF  FPS" before any rate arrives. Empty unforced
        // components are skipped, and when every component is empty the result is "", so no blank
        // line is added.
        StringBuilder line = new StringBuilder(20);
        for (Components component : components) {
            if (!component.mValue.isEmpty()) { // valid value
                line.append(component.mValue).append(SPACE);
            } else if (component.mForced) {
                line.append(component.mDefaultValue).append(SPACE);
            }
        }
        // make sure not to delete a character or add a newline if not needed
        if (line.length() > 0) {
            // delete last character, which will always be SPACE
            line.deleteCharAt(line.length() - 1).append(NEWLINE);
        }
        return line.toString();
    }
}
