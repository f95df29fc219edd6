/*
 * Holds the settings of a scanned Wi-Fi network: SSID, password, encryption type and hidden flag.
 * getWifiAction packs them into a Bundle for a WiFiAction. getCopyAction builds a labelled
 * multi-line text from localized resource strings for the clipboard. getAllActions lists these two
 * in that order, skipping any that is null.
 */
package com.motorola.camera.detector.results.tidbit;

import android.content.ClipData;
import android.os.Bundle;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.detector.results.tidbit.actions.ClipboardAction;
import com.motorola.camera.detector.results.tidbit.actions.TidbitAction;
import com.motorola.camera.detector.results.tidbit.actions.WiFiAction;

import java.util.ArrayList;
import java.util.List;

public class WifiAp implements ITidbitData {

    private static final String TAG = "WifiAp";

    public String ssid; // SSID
    public String password; // PASSWORD
    public String networkEncryption;
    public boolean hidden; // Hidden SSID

    public static TidbitAction getWifiAction(WifiAp data) {

        // The SSID is the only required value; password and encryption may be null and go into the
        // bundle as they are.
        if (data.ssid == null) {
            return null;
        }

        Bundle bundle = new Bundle();
        bundle.putString("ssid", data.ssid);
        bundle.putString("password", data.password);
        bundle.putString("enctype", data.networkEncryption);
        bundle.putBoolean("hidden", data.hidden);

        return new WiFiAction(bundle);
    }

    private static String getText(WifiAp data) {
        return data.toString();
    }

    @Override
    public Kind getKind() {
        return Kind.WifiAp;
    }

    @Override
    public List<TidbitAction> getAllActions() {
        List<TidbitAction> allActions = new ArrayList<>(2);
        TidbitAction action = getWifiAction(this);
        if (action != null) {
            allActions.add(action);
        }

        action = getCopyAction();
        if (action != null) {
            allActions.add(action);
        }

        return allActions;
    }

    @Override
    public List<String> getAllActionsInfo() {
        List<String> allActions = new ArrayList<>(1);

        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(CameraApp.getInstance().getString(R.string.aware_info_wifi));
        strBuilder.append(":");
        strBuilder.append(" ");
        // With no SSID, the line is just the label followed by ": ".
        if (ssid != null && !ssid.isEmpty()) {
            strBuilder.append(ssid);
        }
        allActions.add(strBuilder.toString());

        return allActions;
    }

    @Override
    public TidbitAction getShareAction() {
        return null;
    }

    @Override
    public TidbitAction getCopyAction() {
        String copyString = null;
        List<String> copyList = new ArrayList<>();
        CameraApp app = CameraApp.getInstance();
        // Entries are added in a fixed order: SSID, hidden yes/no, security, password. The hidden
        // entry always has a value, unlike the others.
        try {
            TidbitAction.addToCopyString(copyList, app.getString(R.string.aware_copy_wifi_ssid), ssid);
            TidbitAction.addToCopyString(copyList, app.getString(R.string.aware_copy_wifi_hidden), hidden ? app.getString(R.string.aware_copy_wifi_hidden_yes) : app.getString(R.string.aware_copy_wifi_hidden_no));
            TidbitAction.addToCopyString(copyList, app.getString(R.string.aware_copy_wifi_security), networkEncryption);
            TidbitAction.addToCopyString(copyList, app.getString(R.string.aware_copy_wifi_password), password);
        }
        catch (NullPointerException npe)
        {
            // A NullPointerException stops the remaining entries but keeps those already added. It
            // is logged only when Util.DEBUG is set.
            if (Util.DEBUG)
            {
                Log.d(TAG, "NPE: " + npe);
            }
        }

        // An empty list leaves copyString null, so no copy action is returned.
        if (copyList.size() > 0) {
            StringBuilder copyStringBuilder = new StringBuilder();
            for (int i = 0; i < copyList.size(); i++) {
                copyStringBuilder.append(copyList.get(i));
                // Joins entries with a newline, skipping it after the last entry or when an entry
                // already ends in a newline. For example, "A", "B\n", "C" gives "A\nB\nC".
                if (i < copyList.size() - 1 && copyStringBuilder.charAt(copyStringBuilder.length() - 1) != '\n') {
                    copyStringBuilder.append('\n');
                }
            }
            copyString = copyStringBuilder.toString();
        }

        // The app name labels the clip, as in the other tidbit types.
        String clipLabel = CameraApp.getInstance().getResources().getString(R.string.app_name);

        return (copyString != null
                ? new ClipboardAction(ClipData.newPlainText(clipLabel, copyString))
                : null);
    }

    @Override
    public int getFieldsCount() {
        // Counts SSID, encryption and password, from 0 to 3. The hidden flag is a boolean and is
        // not counted, so SSID and password set with no encryption gives 2.
        return (ssid == null ? 0 : 1)
                + (networkEncryption == null ? 0 : 1)
                + (password == null ? 0 : 1);
    }

    @Override
    public String toString() {
        return "WifiAp{" +
                "ssid='" + ssid + '\'' +
                ", networkEncryption='" + networkEncryption + '\'' +
                ", password='" + password + '\'' +
                ", hidden=" + hidden +
                '}';
    }
}
