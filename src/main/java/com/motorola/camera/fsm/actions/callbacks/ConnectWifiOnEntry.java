/*
 * Joins the Wi-Fi network described by the state's data bundle (ssid, password, enctype, hidden)
 * in two polled phases on one Handler. performAction reads the bundle, picks a security type,
 * shows a connecting toast, turns Wi-Fi on if it is disabled and posts mCheckForWifiRunnable. Once
 * Wi-Fi is enabled, that runnable replaces any saved network with the same SSID by a config from
 * configureNetwork and hands off to mCheckForSuccessRunnable. The second runnable polls until the
 * current connection is on the new network id. Both phases share mAttempts as their retry counter,
 * reset before each phase, and report the outcome only through toasts.
 */
package com.motorola.camera.fsm.actions.callbacks;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Notifier;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.CameraFSM;
import com.motorola.camera.fsm.CameraStateOnEntryCallback;
import com.motorola.camera.fsm.IState;
import com.motorola.camera.fsm.States;
import com.motorola.camera.fsm.actions.BaseActions;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConnectWifiOnEntry extends CameraStateOnEntryCallback {
    private static final String TAG = ConnectWifiOnEntry.class.getSimpleName();

    /**
     * Value compared with the result of addNetwork, which returns -1 when the configuration cannot
     * be added.
     */
    private static final int NET_ID_INVALID = -1;
    /**
     * Counts checks, not retries: the first run happens at once, and the fifth failing check
     * (mAttempts reaches 5, and 5 < 5 is false) gives up, so Wi-Fi has about 4 seconds to come on.
     */
    private static final int WIFI_ON_ATTEMPTS = 5;
    /**
     * Same counting as the Wi-Fi phase: 20 checks one second apart, so about 19 seconds after the
     * first check before the error toast.
     */
    private static final int WIFI_CONNECT_ATTEMPTS = 20;
    private static final long WIFI_ON_DELAY = 1000;
    private static final long WIFI_CONNECT_DELAY = 1000;
    /**
     * A raw WPA pre-shared key is 64 hex digits (256 bits); only that length is passed through
     * unquoted.
     */
    private static final int ALLOWED_WPA_HEX_KEY_LENGTH = 64;
    // Wep Keys can legitimately be 10, 26, or 58 characters long
    private static final int[] ALLOWED_WEP_HEX_KEY_LENGTHS = {10, 26, 58};

    /**
     * mSsid through mIsHidden are copied from the state bundle in performAction and read later by
     * the runnables and configureNetwork.
     */
    private String mSsid;
    private String mPassword;
    private boolean mIsHidden;
    private NETWORK_TYPE mType;
    /**
     * Shared by both runnables; performAction and the Wi-Fi phase reset it before starting a
     * polling phase.
     */
    private int mAttempts = 0;
    /**
     * Set by addNetwork and compared with the live connection's network id to confirm success.
     */
    private int mNetId;

    /**
     * A Handler built with no arguments uses the Looper of the thread that constructs this object,
     * so both runnables run on that thread.
     */
    private Handler mHandler = new Handler();

    private static enum NETWORK_TYPE {
        OPEN,
        WEP,
        WPA_WPA2
    }

    private final BaseActions mBaseActions;

    public ConnectWifiOnEntry(CameraFSM fsm, States state, BaseActions baseActions) {
        super(fsm, state);
        mBaseActions = baseActions;
    }

    @Override
    public void performAction() {
        // getString yields null for a missing key; "enctype" must be present because type.contains
        // is called on it below.
        Bundle data = (Bundle) mState.getStateData();
        mSsid = data.getString("ssid");
        mPassword = data.getString("password");
        String type = data.getString("enctype");
        mIsHidden = data.getBoolean("hidden");

        // contains is case-sensitive and WEP is tested first: "WPA2" and "WPA/WPA2" give WPA_WPA2,
        // a value holding both "WEP" and "WPA" gives WEP, and anything else, such as "nopass",
        // gives OPEN.
        if (type.contains("WEP")) {
            mType = NETWORK_TYPE.WEP;
        } else if (type.contains("WPA")) {
            mType = NETWORK_TYPE.WPA_WPA2;
        } else {
            mType = NETWORK_TYPE.OPEN;
        }

        CameraApp app = CameraApp.getInstance();
        mBaseActions.sendNotify(Notifier.TYPE.SHOW_TOAST,
                String.format(app.getString(R.string.aware_wifi_connecting), mSsid));

        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Only the DISABLED state triggers a request; ENABLING or DISABLING are left alone and
        // covered by the polling that follows.
        if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
            wifiManager.setWifiEnabled(true);
        }

        // Reset here because the same callback object can be entered again with a counter left
        // over from an earlier run.
        mAttempts = 0;
        mHandler.post(mCheckForWifiRunnable);

        // Sent right after posting, so the state machine moves on before the connection finishes;
        // success or failure is shown only as a toast.
        mBaseActions.sendMessage(IState.EVENTS.WIFI_CONNECTING);
    }

    // If we aren't sure we have wifi on yet, then wait and then connect, so it can turn on
    private Runnable mCheckForWifiRunnable = new Runnable() {
        @Override
        public void run() {
            WifiManager wifiManager = (WifiManager) CameraApp.getInstance().getSystemService(
                    Context.WIFI_SERVICE);
            if (wifiManager.isWifiEnabled()) {
                // Drops the current connection before the saved configurations are changed.
                wifiManager.disconnect();

                if (Util.DEBUG) {
                    Log.d(TAG, "Wi-Fi Enabled, looking for saved networks...");
                }

                // check for a saved network with this SSID
                List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
                for (WifiConfiguration network : networks) {
                    // Saved SSIDs are stored in double quotes, so "Home" is matched against
                    // "\"Home\""; the break removes only the first match.
                    if (network.SSID.equals(String.format("\"%s\"", mSsid))) {
                        if (Util.DEBUG) {
                            Log.d(TAG, "Saved network " + mSsid + " found, removing.");
                        }

                        wifiManager.removeNetwork(network.networkId);
                        break;
                    }
                }

                WifiConfiguration wifiConfig = configureNetwork();
                if (Util.DEBUG) {
                    Log.d(TAG, "Network config: " + wifiConfig.toString());
                }

                // Adding a fresh config with the current password keeps an old saved entry's
                // credentials from being reused.
                mNetId = wifiManager.addNetwork(wifiConfig);
                if (mNetId != NET_ID_INVALID) {
                    wifiManager.saveConfiguration();
                    // The true argument disables the other configured networks so the device
                    // attaches to this one.
                    wifiManager.enableNetwork(mNetId, true);
                    wifiManager.reconnect();

                    // Restarts the counter so the connect phase gets its full 20 checks regardless
                    // of how many Wi-Fi-on checks were used.
                    mAttempts = 0;
                    mHandler.post(mCheckForSuccessRunnable);
                } else {
                    if (Util.DEBUG) {
                        Log.d(TAG, "Unable to add network");
                    }

                    CameraApp app = CameraApp.getInstance();
                    mBaseActions.sendNotify(Notifier.TYPE.SHOW_TOAST,
                            String.format(app.getString(R.string.aware_wifi_connecting_error),
                                    mSsid));
                }
            } else {
                mAttempts++;
                if (Util.DEBUG) {
                    Log.d(TAG, "Waiting for WiFi... (attempt " + mAttempts + ")");
                }

                if (mAttempts < WIFI_ON_ATTEMPTS) {
                    mHandler.postDelayed(this, WIFI_ON_DELAY);
                } else {
                    CameraApp app = CameraApp.getInstance();
                    mBaseActions.sendNotify(Notifier.TYPE.SHOW_TOAST,
                            String.format(app.getString(R.string.aware_wifi_connecting_error),
                                    mSsid));
                }
            }
        }
    };

    private Runnable mCheckForSuccessRunnable = new Runnable() {
        @Override
        public void run() {
            WifiManager wifiManager = (WifiManager) CameraApp.getInstance().getSystemService(
                    Context.WIFI_SERVICE);

            // check if connected
            ConnectivityManager connectivityManager = (ConnectivityManager) CameraApp.getInstance()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiInfo = connectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Both conditions are needed: being on Wi-Fi but on some other network id still counts
            // as not connected.
            if (wifiInfo.isConnected() && (wifiManager.getConnectionInfo().getNetworkId() == mNetId)) {
                CameraApp app = CameraApp.getInstance();
                mBaseActions.sendNotify(Notifier.TYPE.SHOW_TOAST,
                        String.format(app.getString(R.string.aware_wifi_connected), mSsid));

                wifiManager.saveConfiguration();
            } else {
                mAttempts++;
                if (Util.DEBUG) {
                    Log.d(TAG, "Waiting for connection... (attempt " + mAttempts + ")");
                }

                if (mAttempts < WIFI_CONNECT_ATTEMPTS) {
                    mHandler.postDelayed(this, WIFI_CONNECT_DELAY);
                } else {
                    if (Util.DEBUG) {
                        Log.d(TAG, "Unable to connect");
                    }

                    CameraApp app = CameraApp.getInstance();
                    mBaseActions.sendNotify(Notifier.TYPE.SHOW_TOAST,
                            String.format(app.getString(R.string.aware_wifi_connecting_error),
                                    mSsid));
                }
            }
        }
    };

    /**
     * Builds a config from mSsid, mPassword, mType and mIsHidden; the bitsets are cleared first so
     * only the flags set in the chosen case apply.
     */
    private WifiConfiguration configureNetwork() {
        WifiConfiguration config = new WifiConfiguration();
        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();

        // No hex length is allowed for an SSID, so an all-hex name is still quoted.
        config.SSID = addQuotesIfRequired(mSsid, 0);
        config.hiddenSSID = mIsHidden;
        config.priority = 1;
        switch (mType) {
            case OPEN:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
            case WEP:
                // The WEP key goes in slot 0, which wepTxKeyIndex then selects; hex keys of 10, 26
                // or 58 digits stay raw and any other key is quoted as a passphrase.
                config.wepKeys[0] = addQuotesIfRequired(mPassword, ALLOWED_WEP_HEX_KEY_LENGTHS);
                config.wepTxKeyIndex = 0;

                // Shared-key authentication is set, and all four group ciphers are allowed.
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                break;
            case WPA_WPA2:
                config.preSharedKey = addQuotesIfRequired(mPassword, ALLOWED_WPA_HEX_KEY_LENGTH);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                // Both PSK and EAP key management are allowed alongside WPA and RSN protocols.
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                break;
        }

        return config;
    }
    
    /**
     * Returns input unchanged when it is all hex digits of a listed length, or already begins and
     * ends with a double quote; otherwise wraps it in quotes. An empty length list accepts any hex
     * length. Examples with the WEP list: "0123456789" is returned as is, "abc" becomes "\"abc\"".
     * Null or empty input returns null.
     */
    private static String addQuotesIfRequired(String input, int... goodHexLengths) {
        if (input != null) {
            // matches() requires the whole string to be hex, so "12ab!" falls through to quoting.
            Matcher m = Pattern.compile(new String("[0-9A-Fa-f]+")).matcher(input);
            if (m.matches()) {
                // hex keys of an allowed length are used as they are
                boolean isGoodLength = goodHexLengths.length == 0;
                for (int length : goodHexLengths) {
                    if (length == input.length()) {
                        isGoodLength = true;
                    }
                }
                if (isGoodLength) {
                    return input;
                }
            }
            
            // check if we need to add double quotes around the password string
            if (!input.isEmpty()) {
                if (input.charAt(0) == '"' && input.charAt(input.length() - 1) == '"') {
                    // it's a string and enclosed in quotes
                    return input;
                } else {
                    // it's a string and must be enclosed in quotes
                    return "\"" + input + "\"";
                }
            }
        }
        
        return null;
    }
}
