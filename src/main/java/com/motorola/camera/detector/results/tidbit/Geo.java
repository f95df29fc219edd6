/*
 * Holds a detected coordinate pair plus an altitude. It offers a map intent and a clipboard copy
 * of the "lat, lon" text, and builds each only when both latitude and longitude are set.
 * getAllActions returns the map action and then the copy action, leaving out either one that is
 * null, and there is no share action.
 */
package com.motorola.camera.detector.results.tidbit;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.detector.results.tidbit.actions.ClipboardAction;
import com.motorola.camera.detector.results.tidbit.actions.IntentAction;
import com.motorola.camera.detector.results.tidbit.actions.TidbitAction;
import com.motorola.camera.detector.results.tidbit.actions.TidbitAction.Resource;

import java.util.ArrayList;
import java.util.List;

/**
 * Geo is a matched data item.
 */
public class Geo implements ITidbitData {
    /**
     * Same value as Event.NOT_SET but declared separately. A coordinate equals it only when it was
     * never assigned.
     */
    private static final double NOT_SET = -1000.1;

    public double latitude = NOT_SET;
    public double longitude = NOT_SET;
    /**
     * Left at 0 by default. Only getFieldsCount and toString read it.
     */
    public double altitude;

    public Geo() {
    }

    /**
     * Get map action
     * @param geo the geo object
     * @return map tidbit action or null if not supported
     */
    public static TidbitAction getMapAction(Geo geo) {
        // Both coordinates must be set to build the geo URI "geo:lat,lon".
        if (geo.latitude != NOT_SET && geo.longitude != NOT_SET) {
            // Example: latitude 48.85 and longitude 2.35 give the scheme-specific part
            // "48.85,2.35". It has no space, unlike the text from getText.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.fromParts(SCHEME_GEO, geo.latitude + COMMA + geo.longitude, null));
            if (TidbitAction.isSupported(intent)) {
                return new IntentAction(Resource.LOCATION, intent);
            }
        }
        return null;
    }

    private static String getText(Geo geo) {
        String text = null;
        // Returns null when either coordinate is NOT_SET. The left-to-right marks keep "lat, lon"
        // in order, minus signs included, inside right-to-left text.
        if (geo.latitude != NOT_SET && geo.longitude != NOT_SET) {
            // Add UNICODE LEFT TO RIGHT MARK
            text = '\u200E' + String.valueOf(geo.latitude) + ", " +
                    String.valueOf(geo.longitude) + '\u200E';
        }
        return text;
    }

    @Override
    public Kind getKind() {
        return Kind.Location;
    }

    @Override
    public List<TidbitAction> getAllActions() {
        List<TidbitAction> list = new ArrayList<TidbitAction>();
        TidbitAction action = getMapAction(this);
        if (action != null) {
            list.add(action);
        }

        action = getCopyAction();
        if (action != null) {
            list.add(action);
        }

        return list;
    }

    @Override
    public List<String> getAllActionsInfo() {
        List<String> list = new ArrayList<String>();
        // The label is joined to getText with ": ", giving one line such as "label: 48.85, 2.35"
        // with invisible direction marks around the numbers.
        list.add(CameraApp.getInstance().getString(R.string.aware_info_geo) + ": " + getText(this));
        return list;
    }

    @Override
    public TidbitAction getShareAction() {
        return null;
    }

    @Override
    public TidbitAction getCopyAction() {
        // The copy action exists only when getText returns text, that is, when both coordinates
        // are set.
        String contents = getText(this);
        String label = CameraApp.getInstance().getResources().getString(R.string.app_name);
        return contents != null ? new ClipboardAction(ClipData.newPlainText(label, contents)) : null;
    }

    @Override
    public int getFieldsCount() {
        int count = 0;
        count += (latitude == NOT_SET ? 0 : 1);
        count += (longitude == NOT_SET ? 0 : 1);
        count += (altitude == NOT_SET ? 0 : 1);
        return count;
    }

    @Override
    public String toString() {
        return "Geo{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                ", altitude=" + altitude +
                '}';
    }
}
