/*
 * Boolean setting that, besides its persisted on/off value, holds the location, status code and
 * address for the next capture. The camera behavior copies the held location into the camera
 * parameters as GPS data when the setting is on, and clears GPS data otherwise. setLocation must
 * therefore run before parameters are written if a capture is to carry the new fix. The
 * constructor registers the labels and icons for the two values.
 */
package com.motorola.camera.settings;

import android.hardware.Camera;
import android.location.Location;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.settings.behavior.CameraParamBehavior;
import com.motorola.camera.settings.behavior.PersistBooleanBehavior;

public class LocationSetting extends Setting<Boolean> {
    private Location mLocation;
    private int mLocationStatus;
    private String mLocationAddress;

    public LocationSetting() {
        super(AppSettings.SETTING.GEO_LOCATION);
        setPersistBehavior(new PersistBooleanBehavior());
        setCameraBehavior(new CameraParamBehavior() {
            @Override
            protected void performWrite(Camera.Parameters param, int flags) {
                //check for nullity and if value specifies that we should be using location
                if (getValue() && mLocation != null) {
                    param.setGpsAltitude(mLocation.getAltitude());
                    param.setGpsLatitude(mLocation.getLatitude());
                    param.setGpsLongitude(mLocation.getLongitude());
                    param.setGpsProcessingMethod(mLocation.getProvider());
                    // Location time is in milliseconds while the GPS timestamp takes seconds, and
                    // integer division truncates, e.g. 12999 ms becomes 12 s.
                    param.setGpsTimestamp(mLocation.getTime() / 1000);
                } else {
                    // Reached when the setting is off or no location was given, so GPS data from
                    // an earlier write does not stay in the parameters.
                    param.removeGpsData();
                }
            }
        });
        setSettingName(R.string.setting_geo_location);
        setSupportedValues(sBooleanArray);
        setAllowedValues(sBooleanArray);
        addValueToResourceEntry(true, R.string.setting_true);
        addValueToResourceEntry(false, R.string.setting_false);
        addValueToIconEntry(true, 48);
        addValueToIconEntry(false, 48);
        setDefaultIcon(48);
    }

    @Override
    public Boolean getDefaultValue() {
        // The default is read from the app's boolean resource at each call rather than fixed in
        // code.
        return CameraApp.getInstance().getResources()
                .getBoolean(R.bool.pref_camera_location_default);
    }

    @Override
    public UpdateType getUpdateType() {
        return UpdateType.NONE;
    }

    /**
     * Set location for the picture to be captured
     * @param l Location object
     */
    public void setLocation(Location l) {
        mLocation = l;
    }

    /**
     * Get Location for the picture to be captured
     */
    public Location getLocation() {
        return mLocation;
    }

    /**
     * Set location status
     * @param status location status
     */
    public void setLocationStatus(int status) {
        mLocationStatus = status;
    }

    /**
     * Get Location status
     */
    public int getLocationStatus() {
        return mLocationStatus;
    }

    /**
     * Set Location address
     */
    public void setLocationAddress(String locationAddress) {
        mLocationAddress = locationAddress;
    }

    /**
     * Get Location address
     */
    public String getLocationAddress() {
        return mLocationAddress;
    }

    public void setLocationTime(long timestamp) {
        // With no location held the timestamp is dropped. Otherwise the held Location object
        // itself is changed, so the caller that passed it to setLocation sees the new time.
        if (null != mLocation) {
            mLocation.setTime(timestamp);
        }
    }
}
