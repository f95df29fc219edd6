/*
 * A storage-location string setting with the values internal and external. Allowed values are
 * fixed to those two, while the supported and allowed-supported lists are fetched from Storage on
 * each call. A custom persist read restores the saved value only if it is currently
 * allowed-supported, and otherwise falls back to the default. setValue starts an async storage
 * query for a location not yet cached, and updateAvailableStorage stores the result in
 * mAvailableStorageMap.
 */
package com.motorola.camera.settings;

import android.content.SharedPreferences;
import android.content.res.Resources;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.saving.Storage;
import com.motorola.camera.settings.AppSettings.SETTING;
import com.motorola.camera.settings.behavior.PersistStringBehavior;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StorageSetting extends Setting<String> {
    public static final String PARAM_INTERNAL_VALUE = "internal";
    public static final String PARAM_EXTERNAL_VALUE = "external";

    protected static final List<String> sSupportedList;
    static {
        List<String> list = new ArrayList<String>();
        list.add(PARAM_INTERNAL_VALUE);
        list.add(PARAM_EXTERNAL_VALUE);
        sSupportedList = Collections.unmodifiableList(list);
    }

    /**
     * Available storage keyed by location value, filled only by updateAvailableStorage. A missing
     * entry reads as 0 in both getters.
     */
    Map<String, Long> mAvailableStorageMap = new HashMap<String, Long>();

    /**
     * Default constructor
     */
    public StorageSetting() {
        super(SETTING.STORAGE);

        setSettingName(R.string.setting_storage_location);
        setPersistBehavior(new PersistStringBehavior() {
            @Override
            public void performRead(ISetting<String> iSetting) {
                SharedPreferences preferences = CameraApp.getInstance().getPreferences();
                String defaultValue = iSetting.getDefaultValue();
                // Reads under the behavior's key, using the resource default when nothing has been
                // saved.
                mPersistedValue = preferences.getString(getKey(iSetting), defaultValue);

                // set the value only if it is allowed
                if (iSetting.getAllowedSupportedValues().contains(mPersistedValue)) {
                    iSetting.setValueFromPersist(mPersistedValue);
                } else if (iSetting.getAllowedSupportedValues().contains(defaultValue)) {
                    iSetting.setValueWithoutBehavior(defaultValue);
                }
            }
        });

        setSupportedValues(Storage.getSupportedStorageDirectories());
        setAllowedValues(sSupportedList);

        setSettingDialogTitle(R.string.setting_storage_dialog_title);
        addValueToResourceEntry(PARAM_INTERNAL_VALUE, R.string.main_setting_sub_item_phone);
        addValueToResourceEntry(PARAM_EXTERNAL_VALUE, R.string.main_setting_sub_item_sdcard);
        addValueToIconEntry(PARAM_INTERNAL_VALUE, 136);
        addValueToIconEntry(PARAM_EXTERNAL_VALUE, 136);
        setDefaultIcon(136);
    }

    @Override
    public String getDefaultValue() {
        return CameraApp.getInstance().getResources().getString(R.string.pref_storage_location_default);
    }

    @Override
    public List<String> getAllowedSupportedValues() {
        return Storage.getAllowedSupportedStorageDirectories();
    }

    @Override
    public List<String> getSupportedValues() {
        // The list is refreshed before delegating, so callers see the directories Storage reports
        // now rather than those reported at construction.
        setSupportedValues(Storage.getSupportedStorageDirectories());
        return super.getSupportedValues();
    }

    @Override
    public List<String> getAllowedSupportedSummaryStrings() {
        List<String> summaryStrings = new ArrayList<String>();
        Resources resources = CameraApp.getInstance().getResources();
        List<String> storages = getAllowedSupportedValues();
        for (String storage : storages) {
            // Values other than internal or external get no summary string, so the result can be
            // shorter than the value list.
            if (storage.equals(PARAM_INTERNAL_VALUE)) {
                summaryStrings.add(resources.getString(R.string.main_setting_sub_item_phone));
            } else if (storage.equals(PARAM_EXTERNAL_VALUE)) {
                summaryStrings.add(resources.getString(R.string.main_setting_sub_item_sdcard));
            }
        }
        return summaryStrings;
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);

        // fetch the storage stats on a background thread
        if (!mAvailableStorageMap.containsKey(value)) {
            CameraApp.getInstance().getSaveHelper().asyncUpdateStorage(value);
        }
    }

    public long getAvailableStorage(String value) {
        Long storage = mAvailableStorageMap.get(value);
        return storage == null ? 0 : storage;
    }

    public long getAvailableStorage() {
        Long storage = mAvailableStorageMap.get(getValue());
        return  storage == null ? 0 : storage;
    }

    public void updateAvailableStorage(String value, long storage) {
        mAvailableStorageMap.put(value, storage);
    }

    public void updateAllowedSupported() {
        // Re-runs the persist read so that the value is checked again against the current storage
        // list.
        getPersistBehavior().performRead(this);
    }
}
