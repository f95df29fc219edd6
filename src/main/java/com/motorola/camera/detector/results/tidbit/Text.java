/*
 * Wraps recognized text and its locale as a tidbit. getAllActions collects the text action and
 * then the clipboard copy action, skipping whichever is null. getAllActionsInfo builds a single
 * labelled display line from a localized string resource and the text.
 */
package com.motorola.camera.detector.results.tidbit;

import android.content.ClipData;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.detector.results.tidbit.actions.ClipboardAction;
import com.motorola.camera.detector.results.tidbit.actions.TidbitAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Text implements ITidbitData {

    public String text;
    public Locale locale;


    @Override
    public ITidbitData.Kind getKind() {
        return Kind.Text;
    }

    public static TidbitAction getTextAction(Text data) {
        return null;
    }

    public List<TidbitAction> getAllActions() {
        // A capacity of 2 matches the most entries the list can hold: the text action first, then
        // the copy action.
        List<TidbitAction> allActions = new ArrayList<>(2);

        TidbitAction action = getTextAction(this);
        if (action != null) {
            allActions.add(action);
        }

        action = getCopyAction();
        if (action != null) {
            allActions.add(action);
        }

        return allActions;
    }

    public List<String> getAllActionsInfo() {
        List<String> allActions = new ArrayList<>(1);

        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(CameraApp.getInstance().getString(R.string.aware_info_text));
        strBuilder.append(":");
        strBuilder.append(" ");
        // Null or empty text still yields the label, giving "<label>: " with nothing after the
        // space.
        if (text != null && !text.isEmpty()) {
            strBuilder.append(text);
        }
        allActions.add(strBuilder.toString());

        return allActions;
    }

    @Override
    public TidbitAction getShareAction() {
        return null;
    }

    public TidbitAction getCopyAction() {
        // The app name serves as the clip label. A null text gives no copy action, but an empty
        // string is still copied.
        String clipLabel = CameraApp.getInstance().getResources().getString(R.string.app_name);

        return ((text != null)
                ? new ClipboardAction(ClipData.newPlainText(clipLabel, text))
                : null);
    }

    public int getFieldsCount() {
        // Ranges from 0 to 2: one for the text and one for the locale.
        return ((text == null) ? 0: 1) + (locale == null ? 0 : 1);
    }

    public String toString() {
        return "Text{" +
                "text='" + text + '\'' +
                ", locale=" + locale +
                '}';
    }

}
