/*
 * Wraps a Wi-Fi network bundle as a tidbit action of type WIFI_AP that uses the WIFI resource.
 */
package com.motorola.camera.detector.results.tidbit.actions;

import android.os.Bundle;

/**
 * An action that connects to the Wi-Fi network described by its bundle (ssid, password, enctype,
 * hidden).
 */
public class WiFiAction extends TidbitAction<Bundle> {
    public WiFiAction(Bundle network) {
        super(Type.WIFI_AP, Resource.WIFI, network);
    }
}
