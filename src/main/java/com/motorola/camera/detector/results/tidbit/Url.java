/*
 * Represents a detected web address. getUri turns the raw string into a Uri with a normalized or
 * defaulted scheme, and the open action, the copy action and the info line all use that form
 * rather than the raw string. getUrlAction picks a view or a web-search intent depending on
 * whether the device is secure, and offers it only if TidbitAction.isSupported accepts it.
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

import java.util.ArrayList;
import java.util.List;

public class Url implements ITidbitData {

    private static final String SCHEME_HTTP = "http://";


    public String url;


    public static TidbitAction getUrlAction(String url) {

        // Gives no action for a null or empty url, before any intent is built.
        if (url == null || url.isEmpty()) {
            return null;
        }

        Intent intent;
        // On a secure (locked) device, hand the url to a web search instead of viewing it.
        if (CameraApp.getInstance().isSecure()) {
            intent = new Intent(Intent.ACTION_WEB_SEARCH);
            intent.putExtra("query", getUri(url).toString());
        } else {
            intent = new Intent(Intent.ACTION_VIEW, getUri(url));
        }

        // An unsupported intent yields null, so getAllActions then lists only the copy action.
        if (TidbitAction.isSupported(intent)) {
            return new IntentAction(TidbitAction.Resource.WEB, intent);
        }
        return null;
    }

    public static Uri getUri(String url) {

        if (url == null) {
            // Null maps to Uri.EMPTY, so callers never receive a null Uri.
            return Uri.EMPTY;
        }

        Uri uri = Uri.parse(url).normalizeScheme();
        if (uri.getScheme() == null || uri.getScheme().isEmpty()) {
            // No scheme given: default to http://
            uri = Uri.parse(SCHEME_HTTP + uri.toString());
        }

        return uri;
    }


    @Override
    public Kind getKind() {
        return Kind.Url;
    }

    @Override
    public List<TidbitAction> getAllActions() {
        // The order is fixed: the open action first, then the copy action.
        List<TidbitAction> allActions = new ArrayList<>(2);
        TidbitAction action = getUrlAction(url);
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
        strBuilder.append(CameraApp.getInstance().getString(R.string.aware_info_url));
        strBuilder.append(":");
        strBuilder.append(" ");
        if (url != null && !url.isEmpty()) {
            strBuilder.append(getUri(url));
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
        String clipLabel = CameraApp.getInstance().getResources().getString(R.string.app_name);

        // Copies the normalized URI, not the raw url. Only a null url gives no copy action.
        return ((url != null)
                ? new ClipboardAction(ClipData.newPlainText(clipLabel, getUri(url).toString()))
                : null);
    }

    @Override
    public int getFieldsCount() {
        return (url == null ? 0 : 1);
    }

    @Override
    public String toString() {
        return "Url{" +
                "url='" + url + '\'' +
                '}';
    }
}
