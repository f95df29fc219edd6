/*
 * Base class for a keyed, typed application setting. It holds the current value, the supported and
 * allowed value lists, and per-value maps to string, summary, toast and icon resources. Writes go
 * through setValuePriv, which stores the value and tells every registered listener; the public
 * setters then add persist, replace and UI-interaction behaviors in a fixed order that depends on
 * where the value came from. The camera behavior defaults to a sentinel, and replacing it is what
 * marks a setting as a camera parameter.
 */
package com.motorola.camera.settings;

import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.settings.behavior.CameraParamBehavior;
import com.motorola.camera.settings.behavior.PersistBehavior;
import com.motorola.camera.settings.behavior.ReplaceBehavior;
import com.motorola.camera.settings.behavior.UiInteractionBehavior;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public abstract class Setting<T> implements ISetting<T>  {

    /**
     * Separator subclasses use when building persist keys, as SceneModeSetting does.
     */
    public static final String PERIOD = ".";
    public static final String PHOTO = "photo";
    public static final String VIDEO = "video";
    public static final String PARAM_ON_VALUE = "on";
    public static final String PARAM_OFF_VALUE = "off";
    public static final String PARAM_AUTO_VALUE = "auto";
    public static final String PARAM_TRUE_VALUE = "true";
    public static final String PARAM_FALSE_VALUE = "false";

    /**
     * Marks an unset resource or icon; getSettingName, getSettingDialogTitle and getDefaultIcon
     * return it until a value is assigned.
     */
    public static final int UNDEFINED_NAME = -1;

    protected static final List<Boolean> sBooleanArray;
    static {
        List<Boolean> tempArray = new ArrayList<Boolean>();
        tempArray.add(Boolean.TRUE);
        tempArray.add(Boolean.FALSE);
        sBooleanArray = Collections.unmodifiableList(tempArray);
    }

    /**
     * The order here is what sOnOffAutoComparator ranks by.
     */
    protected static final List<String> sAutoOnOffArray;
    static {
        List<String> tempArray = new ArrayList<String>();
        tempArray.add(PARAM_AUTO_VALUE);
        tempArray.add(PARAM_ON_VALUE);
        tempArray.add(PARAM_OFF_VALUE);
        sAutoOnOffArray = Collections.unmodifiableList(tempArray);
    }

    protected static final List<String> sAutoOffArray;
    static {
        List<String> tempArray = new ArrayList<String>();
        tempArray.add(PARAM_AUTO_VALUE);
        tempArray.add(PARAM_OFF_VALUE);
        sAutoOffArray = Collections.unmodifiableList(tempArray);
    }

    protected static final List<String> sOnOffArray;
    static {
        List<String> tempArray = new ArrayList<String>();
        tempArray.add(PARAM_ON_VALUE);
        tempArray.add(PARAM_OFF_VALUE);
        sOnOffArray = Collections.unmodifiableList(tempArray);
    }

    /**
     * Orders by position in auto, on, off: compare("off", "auto") gives 2 against 0 and returns 1.
     * A value outside the list has position -1, so it sorts before auto, and two such values
     * compare equal.
     */
    public static final Comparator<String> sOnOffAutoComparator = new Comparator<String>() {
        @Override
        public int compare(String lhs, String rhs) {
            int lhsPos = sAutoOnOffArray.indexOf(lhs);
            int rhsPos = sAutoOnOffArray.indexOf(rhs);
            if (lhsPos == rhsPos) {
                return 0;
            } else if (lhsPos < rhsPos) {
                return -1;
            } else {
                return 1;
            }
        }
    };

    protected final String TAG = getClass().getSimpleName();
    /**
     * Subclasses can clear this to silence the per-change debug log, which also needs Util.DEBUG.
     */
    protected boolean mLogging = true;
    private final AppSettings.SETTING mKey;
    private T mValue;
    private int mSettingNameRes = UNDEFINED_NAME;
    private int mSettingDialogTitleRes = UNDEFINED_NAME;
    /**
     * Both lists start empty and the setters never store null, so callers can iterate them without
     * a null check.
     */
    private List<T> mSupportedValues = Collections.emptyList();
    private List<T> mAllowedValues = Collections.emptyList();
    /**
     * Value-to-resource maps; a later put for the same value replaces the earlier entry.
     */
    private Map<T, Integer> mValueToResMap = new HashMap<T, Integer>();
    private Map<T, String> mValueToSummeryMap = new HashMap<T, String>();
    private Map<T, Integer> mValueToToastResMap = new HashMap<T, Integer>();

    /**
     * A sentinel compared by identity in isCameraParameter; while it is kept, the setting never
     * counts as a camera parameter.
     */
    private CameraParamBehavior mCameraBehavior = CameraParamBehavior.VOID_CAMERA_PARAM_BEHAVIOR;

    /**
     * Default persistence does nothing, so a subclass that never calls setPersistBehavior keeps
     * its value only in memory.
     */
    private PersistBehavior<T> mPersistBehavior = new PersistBehavior<T>() {
        @Override
        public void performWrite(ISetting<T> setting, T headValue) {
            // Do nothing.
        }

        @Override
        public void performRead(ISetting<T> setting) {
            // Do nothing.
        }
    };

    /**
     * Replace and UI-interaction behaviors default to plain instances, so every setter path can
     * call them without a null check.
     */
    private ReplaceBehavior<T> mReplaceBehavior = new ReplaceBehavior<T>();

    private UiInteractionBehavior<T> mUiInteractionBehavior =
            new UiInteractionBehavior<T>();

    /**
     * Listeners are held weakly, in a set backed by a WeakHashMap, so they
     * can be garbage collected.
     */
    private Set<ISettingChangeListener<T>> mListeners = Collections.newSetFromMap(
            new WeakHashMap<ISettingChangeListener<T>, Boolean>());

    /**
     * Range fields stay null, and the step stays 0, until a subclass sets them.
     */
    private T mMaxValue;
    private T mMinValue;
    private float mStepValue;

    /**
     * Unselected and selected icons are kept in separate maps, each read through its own family of
     * getters.
     */
    private Map<T, Integer> mIconMap = new HashMap<T,Integer>();
    private Map<T, Integer> mSelectedIconMap = new HashMap<T,Integer>();
    private int mDefaultIcon = UNDEFINED_NAME;

    /**
     * getDefaultValue runs here, before subclass fields are initialized, so overrides must return
     * constants or statics, as RingerModeSetting and SceneModeSetting do.
     */
    public Setting(AppSettings.SETTING key) {
        mKey = key;
        mValue = getDefaultValue();
    }

    protected void setPersistBehavior(PersistBehavior<T> behavior) {
        mPersistBehavior = behavior;
    }

    protected void setCameraBehavior(CameraParamBehavior behavior) {
        mCameraBehavior = behavior;
    }

    protected void setReplaceBehavior(ReplaceBehavior<T> behavior) {
        mReplaceBehavior = behavior;
    }

    protected void setUiInteractionBehavior(UiInteractionBehavior<T> behavior) {
        mUiInteractionBehavior = behavior;
    }

    /**
     * Adds the Value to Resource entry.
     *
     * @param value
     *            The value, i.e. "Auto".
     * @param res
     *            The String resource, i.e. R.string.my_string.
     */
    protected void addValueToResourceEntry(T value, Integer res) {
        mValueToResMap.put(value, res);
    }

    /**
     * Adds the Value to Summary entry.
     *
     * @param value
     *            The value, i.e. "Auto".
     * @param summary
     *            The summary string, i.e. "Front Auto".
     */
    protected void addValueToSummaryEntry(T value, String summary) {
        mValueToSummeryMap.put(value, summary);
    }

    /**
     * Adds the Value to Toast Resource entry.
     *
     * @param value
     *            The value, i.e. "Auto".
     * @param res
     *            The String resource, i.e. R.string.my_toast_string.
     */
    protected void addValueToToastResourceEntry(T value, Integer res) {
        mValueToToastResMap.put(value, res);
    }

    /**
     * Adds the Value to Icon Resource entry.
     *
     * @param value
     *            The value, i.e. "Auto".
     * @param res
     *            The drawable resource, i.e. R.drawable.my_icon.
     */
    protected void addValueToIconEntry(T value, Integer res) {
        mIconMap.put(value, res);
    }

    /**
     * Adds the Value to Selected Icon Resource entry.
     *
     * @param value
     *            The value, i.e. "Auto".
     * @param res
     *            The drawable resource, i.e. R.drawable.my_icon.
     */
    protected void addValueToSelectedIconEntry(T value, Integer res) {
        mSelectedIconMap.put(value, res);
    }

    /**
     * Adds the Setting Name for this Setting.
     *
     * @param res
     *            The String resource, i.e. R.string.my_setting.
     */
    protected void setSettingName(int res) {
        mSettingNameRes = res;
    }

    /**
     * Adds the Setting Title for this Setting.
     *
     * @param res
     *            The String resource, i.e. R.string.my_setting_dialog_title.
     */
    protected void setSettingDialogTitle(int res) {
        mSettingDialogTitleRes = res;
    }

    @Override
    public AppSettings.SETTING getKey() {
        return mKey;
    }

    @Override
    public T getValue() {
        return mValue;
    }

    @Override
    public int getSettingName() {
        return mSettingNameRes;
    }

    @Override
    public int getSettingDialogTitle() {
        return mSettingDialogTitleRes;
    }

    /**
     * A null list is replaced by an empty one; a non-null list is kept by reference, so the caller
     * must not change it afterwards.
     */
    protected void setSupportedValues(List<T> validValues) {
        if (validValues != null) {
            mSupportedValues = validValues;
        } else {
            mSupportedValues = Collections.emptyList();
        }
    }

    protected void setAllowedValues(List<T> validValues) {
        if (validValues != null) {
            // Same null handling as setSupportedValues; an empty allowed list makes the
            // allowed-supported intersection empty.
            mAllowedValues = validValues;
        } else {
            mAllowedValues = Collections.emptyList();
        }
    }

    @Override
    public List<T> getSupportedValues() {
        return mSupportedValues;
    }

    @Override
    public List<T> getAllowedValues() {
        return mAllowedValues;
    }

    @Override
    public List<T> getAllowedSupportedValues() {
        // Returns a new list on each call: the supported values, in their order, that also appear
        // in allowed. For example, supported [auto, on, off] with allowed [off, auto] gives [auto,
        // off].
        List<T> allowed = new ArrayList<T>();
        allowed.addAll(mSupportedValues);
        allowed.retainAll(mAllowedValues);
        return allowed;
    }

    @Override
    public List<Integer> getAllowedSupportedStrings() {
        List<T> allowed = getAllowedSupportedValues();
        List<Integer> strings = new ArrayList<Integer>(allowed.size());
        for (T value : allowed) {
            // A value with no resource entry adds null, so the result stays index-aligned with
            // getAllowedSupportedValues.
            strings.add(mValueToResMap.get(value));
        }
        return strings;
    }

    @Override
    public List<Integer> getAllowedStrings() {
        List<T> allowed = getAllowedValues();
        List<Integer> strings = new ArrayList<Integer>(allowed.size());
        for (T value : allowed) {
            // Indexed like getAllowedValues, not like the supported intersection, with null for
            // unmapped values.
            strings.add(mValueToResMap.get(value));
        }
        return strings;
    }

    @Override
    public List<String> getAllowedSupportedSummaryStrings() {
        List<T> allowed = getAllowedSupportedValues();
        List<String> strings = new ArrayList<String>(allowed.size());
        for (T value : allowed) {
            strings.add(mValueToSummeryMap.get(value));
        }
        return strings;
    }

    @Override
    public List<Integer> getAllowedSupportedToastStrings() {
        List<T> allowed = getAllowedSupportedValues();
        List<Integer> strings = new ArrayList<Integer>(allowed.size());
        for (T value : allowed) {
            strings.add(mValueToToastResMap.get(value));
        }
        return strings;
    }

    @Override
    public List<Integer> getAllowedSupportedIcons() {
        List<T> allowed = getAllowedSupportedValues();
        List<Integer> icons = new ArrayList<Integer>(allowed.size());
        for (T value : allowed) {
            // Unmapped values add null here as well, keeping the icons aligned with the values.
            icons.add(mIconMap.get(value));
        }
        return icons;
    }

    @Override
    public List<Integer> getAllowedSupportedSelectedIcons() {
        List<T> allowed = getAllowedSupportedValues();
        List<Integer> icons = new ArrayList<Integer>(allowed.size());
        for (T value : allowed) {
            icons.add(mSelectedIconMap.get(value));
        }
        return icons;
    }

    @Override
    public List<Integer> getAllowedIcons() {
        List<T> allowed = getAllowedValues();
        List<Integer> icons = new ArrayList<Integer>(allowed.size());
        for (T value : allowed) {
            icons.add(mIconMap.get(value));
        }
        return icons;
    }

    @Override
    public List<Integer> getAllowedSelectedIcons() {
        List<T> allowed = getAllowedValues();
        List<Integer> icons = new ArrayList<Integer>(allowed.size());
        for (T value : allowed) {
            icons.add(mSelectedIconMap.get(value));
        }
        return icons;
    }

    @Override
    public Integer getDefaultIcon() {
        // Falls back to mDefaultIcon, which is UNDEFINED_NAME unless setDefaultIcon ran, when the
        // current value has no icon entry.
        return (mIconMap.get(mValue) == null) ? mDefaultIcon : mIconMap.get(mValue);
    }

    @Override
    public void setDefaultIcon(int icon) {
        mDefaultIcon = icon;
    }

    @Override
    public int getAllowedSupportedPos(List<Object> allowedSupport) {
        int pos = 0;
        boolean found = false;
        // Returns the index of the first element equal to the current value, or -1. equals is
        // called on each element, so the list must hold no null.
        for (Object obj : allowedSupport) {
            if (obj.equals(mValue)) {
                found = true;
                break;
            }
            pos++;
        }
        return (!found) ? -1 : pos;
    }

    @Override
    public void setValue(T value) {
        // Order matters: the value and listeners update first, then the value is persisted, then
        // the replace behavior sees the new value.
        setValuePriv(value);
        mPersistBehavior.performWrite(this, mValue);
        mReplaceBehavior.performWrite(this, mValue);
    }

    @Override
    public void setValueFromPersist(T value) {
        // Skips the persist write, so loading a stored value does not store it again; the replace
        // behavior still runs.
        setValuePriv(value);
        mReplaceBehavior.performWrite(this, value);
    }

    @Override
    public void setValueFromUI(T value) {
        setValuePriv(value);
        mPersistBehavior.performWrite(this, mValue);
        mReplaceBehavior.performWrite(this, mValue);
        // Same as setValue, plus the UI-interaction behavior, which runs last.
        mUiInteractionBehavior.performWrite(this, mValue);
    }

    @Override
    public void setValueWithoutBehavior(T value) {
        // Only stores the value and notifies listeners; SceneModeSetting uses it for resets that
        // must not touch storage or the replace behavior.
        setValuePriv(value);
    }

    protected void setValuePriv(T value) {
        if (mLogging && Util.DEBUG) {
            Log.d(TAG, "Setting to " + value);
        }
        // Listeners are notified on every call, even when the value is unchanged. A listener must
        // not register or unregister on this setting inside onChange, since the weak set is being
        // iterated.
        mValue = value;
        for (ISettingChangeListener<T> listener : mListeners) {
            listener.onChange(this);
        }
    }

    @Override
    public T getMaxValue() {
        return mMaxValue;
    }

    protected void setMaxValue(T maxValue) {
        mMaxValue = maxValue;
    }

    @Override
    public T getMinValue() {
        return mMinValue;
    }

    protected void setMinValue(T minValue) {
        mMinValue = minValue;
    }

    @Override
    public float getStepValue() {
        return mStepValue;
    }

    protected void setStepValue(float stepValue) {
        mStepValue = stepValue;
    }


    @Override
    public CameraParamBehavior getCameraBehavior() {
        return mCameraBehavior;
    }

    @Override
    public PersistBehavior<T> getPersistBehavior() {
        return mPersistBehavior;
    }

    @Override
    public ReplaceBehavior<T> getReplaceBehavior() {
        return mReplaceBehavior;
    }

    @Override
    public UiInteractionBehavior getUiInteractionBehavior() {
        return mUiInteractionBehavior;
    }

    @Override
    public void registerChangeListener(ISettingChangeListener<T> listener) {
        // Registering the same listener twice keeps one entry. A listener with no other strong
        // reference may be dropped by garbage collection without notice.
        mListeners.add(listener);
    }

    @Override
    public void unregisterChangeListener(ISettingChangeListener<T> listener) {
        mListeners.remove(listener);
    }

    @Override
    public boolean isCameraParameter() {
        // Identity check against the sentinel, so a subclass that installs any other behavior,
        // even one that does nothing, counts as a camera parameter.
        return mCameraBehavior != CameraParamBehavior.VOID_CAMERA_PARAM_BEHAVIOR;
    }

    @Override
    public String getCheckValue() {
        // A null value gives null rather than the text "null".
        return (mValue != null) ? mValue.toString() : null;
    }

    @Override
    public UpdateType getUpdateType() {
        // Camera-parameter settings report PARAM; all others report NONE.
        return isCameraParameter() ? UpdateType.PARAM :
            UpdateType.NONE;
    }

    @Override
    public String toString() {
        // Null lists and values are printed as the text null rather than throwing.
        List<T> supported = getSupportedValues();
        List<T> allowed = getAllowedValues();
        // Locale.US keeps the padded format independent of the device locale.
        return String.format(Locale.US, "%-20s = %-15s supportedValues:%s allowedValues:%s",
                (mKey ==  null) ? "null" : mKey,
                (getValue() == null) ? "null" : getValue(),
                (supported != null) ? Arrays.toString(supported.toArray()) : "null",
                (allowed != null) ? Arrays.toString(allowed.toArray()) : "null");
    }

    public static List<Camera.Area> cloneCameraAreaList(List<Camera.Area> source) {
        if (source == null) {
            return null;
        }
        List<Camera.Area> dest = new ArrayList<Camera.Area>(source.size());
        for (Camera.Area area : source) {
            // Each Rect is copied, so editing a cloned area does not change the source list; a
            // null source returns null.
            dest.add(new Camera.Area(new Rect(area.rect), area.weight));
        }
        return dest;
    }

    @Override
    public void onPreModeChange(int oldModeId, int newModeId,
            int modeSwitchExtra) {
        // Do nothing.
    }

    /**
     * Default mode-change hooks do nothing; subclasses override them to react before or after the
     * camera mode switches.
     */
    @Override
    public void onPostModeChange(int oldModeId, int newModeId,
            int modeSwitchExtra) {
        // Do nothing.
    }

}
