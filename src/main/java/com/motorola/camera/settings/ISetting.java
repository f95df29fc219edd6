/*
 * Contract shared by the camera settings: a typed current value with default, range and step,
 * lists of allowed and supported values with their strings, icons and toasts, and pluggable
 * behaviors for camera parameters, persistence, UI interaction and replacement. Implementations
 * such as HdrSetting and IsoSetting combine these with mode-change hooks and change listeners.
 */
package com.motorola.camera.settings;

import com.motorola.camera.settings.behavior.CameraParamBehavior;
import com.motorola.camera.settings.behavior.PersistBehavior;
import com.motorola.camera.settings.behavior.ReplaceBehavior;
import com.motorola.camera.settings.behavior.UiInteractionBehavior;

import java.util.List;

public interface ISetting<T> {

    /**
     * Tells callers what a change needs; IsoSetting always answers PARAM, and HdrSetting answers
     * PARAM_AND_RESTART for MotIHdr and PARAM_AND_ROI for scene mode.
     */
    public static enum UpdateType { NONE, PARAM, PARAM_AND_RESTART, PARAM_AND_ROI, PARAM_ROI_AND_CLOSE, VID_SETUP }

    public List<T> getAllowedValues();

    public List<T> getSupportedValues();

    public List<T> getAllowedSupportedValues();

    public List<Integer> getAllowedStrings();

    public List<Integer> getAllowedSupportedStrings();

    public List<String> getAllowedSupportedSummaryStrings();

    public List<Integer> getAllowedSupportedToastStrings();

    public List<Integer> getAllowedIcons();

    public List<Integer> getAllowedSupportedIcons();

    public List<Integer> getAllowedSelectedIcons();

    public List<Integer> getAllowedSupportedSelectedIcons();

    public int getSettingName();

    public int getSettingDialogTitle();

    public Integer getDefaultIcon();

    public void setValue(T value);

    public void setValueWithoutBehavior(T value);

    public void setValueFromUI(T value);

    public void setValueFromPersist(T value);

    public T getValue();

    public T getDefaultValue();

    public T getMinValue();

    public T getMaxValue();

    public float getStepValue();

    public CameraParamBehavior getCameraBehavior();

    public UiInteractionBehavior getUiInteractionBehavior();

    public PersistBehavior<T> getPersistBehavior();

    public ReplaceBehavior<T> getReplaceBehavior();

    public boolean isCameraParameter();

    public void setDefaultIcon(int iconId);

    public AppSettings.SETTING getKey();

    public ISetting.UpdateType getUpdateType();

    public void registerChangeListener(ISettingChangeListener<T> listener);

    public void unregisterChangeListener(ISettingChangeListener<T> listener);

    /**
     * Called around a mode switch with the new and previous mode ids; IsoSetting treats an old
     * mode of -1 as having no previous mode.
     */
    public abstract void onPreModeChange(int newMode, int oldMode, int camId);

    public abstract void onPostModeChange(int newMode, int oldMode, int camId);

    public int getAllowedSupportedPos(List<Object> selectionList);

    public String getCheckValue();

}
