/*
 * Holds a detected message target, either an email address or phone numbers, with an optional
 * subject and body. It turns this into a compose intent and a clipboard copy. getMessageAction
 * picks one channel: email when an address is present, otherwise SMS to the first number on
 * devices with telephony. getAllActions returns that action and then the copy action, leaving out
 * either one that is null, and there is no share action.
 */
package com.motorola.camera.detector.results.tidbit;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.detector.results.tidbit.actions.ClipboardAction;
import com.motorola.camera.detector.results.tidbit.actions.IntentAction;
import com.motorola.camera.detector.results.tidbit.actions.TidbitAction;
import com.motorola.camera.detector.results.tidbit.actions.TidbitAction.Resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Message is a matched data item.
 */
public class Message implements ITidbitData {
    private static final String TAG = Message.class.getSimpleName();

    public String email;
    public String[] numbers;
    /**
     * Appears only in getFieldsCount and toString. No action reads it.
     */
    public String[] vias;
    public String subject;
    public String body;

    public Message() {
    }

    /**
     * Get message action
     * @param message the message object
     * @return message tidbit action or null if not supported
     */
    public static TidbitAction getMessageAction(Message message) {
        // SENDTO needs a data URI to address the message. Each branch below sets one before the
        // support check; without an email or numbers, the intent is discarded and null is
        // returned.
        Intent messageIntent = new Intent(Intent.ACTION_SENDTO);
        if (message.email != null && message.email.isEmpty() == false) {
            // The address goes into the mailto URI and also into EXTRA_EMAIL as a one-element
            // array. Subject and body use the standard email extras here, whereas the SMS branch
            // uses the sms_body and subject keys.
            messageIntent.setData(Uri.fromParts(SCHEME_EMAIL, message.email, null));
            messageIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { message.email });
            if (message.subject != null && message.subject.isEmpty() == false) {
                messageIntent.putExtra(Intent.EXTRA_SUBJECT, message.subject);
            }
            if (message.body != null && message.body.isEmpty() == false) {
                messageIntent.putExtra(Intent.EXTRA_TEXT, message.body);
            }
            if (TidbitAction.isSupported(messageIntent)) {
                return new IntentAction(Resource.EMAIL, messageIntent);
            }
        } else if (message.numbers != null && message.numbers.length > 0) {
            // Without telephony, a message that has numbers but no email gets no action at all;
            // there is no email fallback because the email branch was already skipped.
            if (hasTelephonyFeature()) {
                messageIntent.setData(Uri.fromParts(SCHEME_SMS, message.numbers[0], null));
                if (message.subject != null && message.subject.isEmpty() == false) {
                    messageIntent.putExtra(EXTRA_SMS_SUBJECT, message.subject);
                }
                if (message.body != null && message.body.isEmpty() == false) {
                    messageIntent.putExtra(EXTRA_SMS_BODY, message.body);
                }
                if (TidbitAction.isSupported(messageIntent)) {
                    return new IntentAction(Resource.SMS, messageIntent);
                }
            }
        }
        return null;
    }

    /**
     * Determine if current device supports telephony features
     * @return true if telephony features are supported
     */
    private static boolean hasTelephonyFeature() {
        // Queries the package manager of the application's base context for FEATURE_TELEPHONY.
        PackageManager pm = CameraApp.getInstance().getBaseContext().getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            // Device has telephony features
            return true;
        }
        return false;
    }

    @Override
    public Kind getKind() {
        return Kind.Message;
    }

    @Override
    public List<TidbitAction> getAllActions() {
        List<TidbitAction> list = new ArrayList<TidbitAction>();
        TidbitAction action = getMessageAction(this);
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
        StringBuilder builder = new StringBuilder();
        builder.append(CameraApp.getInstance().getString(R.string.aware_info_message));
        builder.append(COLON);
        builder.append(SPACE);

        // The info line shows the first non-empty value among subject, body, email and the first
        // number. If all are empty, only the "label: " prefix remains.
        if (subject != null && subject.isEmpty() == false) {
            builder.append(subject);
        } else if (body != null && body.isEmpty() == false) {
            builder.append(body);
        } else if (email != null && email.isEmpty() == false) {
            builder.append(email);
        } else if (numbers != null && numbers.length > 0 && numbers[0] != null
                && numbers[0].isEmpty() == false) {
            builder.append(numbers[0]);
        }
        list.add(builder.toString());
        return list;
    }

    @Override
    public TidbitAction getShareAction() {
        return null;
    }

    @Override
    public TidbitAction getCopyAction() {
        List<String> copyContents = new ArrayList<String>();
        CameraApp app = CameraApp.getInstance();
        try {
            // Email, numbers joined with the localized list delimiter, subject and body are added
            // in that order. A NullPointerException here is caught and logged in debug builds, and
            // earlier entries are kept.
            TidbitAction.addToCopyString(copyContents,
                    app.getString(R.string.aware_copy_email), email);
            TidbitAction.addToCopyString(copyContents, app.getString(R.string.aware_copy_number),
                    numbers, app.getString(R.string.aware_copy_delim_list));
            TidbitAction.addToCopyString(copyContents, app.getString(R.string.aware_copy_msg_subject),
                    subject);
            TidbitAction.addToCopyString(copyContents, app.getString(R.string.aware_copy_msg_body),
                    body);
        } catch (NullPointerException npe) {
            if (Util.DEBUG) {
                Log.d(TAG, "NPE: " + npe);
            }
        }

        String contents = null;
        // Uses the same join as Event.getCopyAction: a newline between entries unless the entry
        // already ends in one, and none after the last. No entries means a null copy action.
        if (copyContents.size() > 0) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < copyContents.size(); ++i) {
                builder.append(copyContents.get(i));
                if (i < copyContents.size() - 1 &&
                        builder.charAt(builder.length() - 1) != '\n') {
                    builder.append('\n');
                }
            }
            contents = builder.toString();
        }

        String label = CameraApp.getInstance().getResources().getString(R.string.app_name);
        return contents != null ? new ClipboardAction(ClipData.newPlainText(label, contents))
                : null;
    }

    @Override
    public int getFieldsCount() {
        // Counts non-null fields, empty strings included, and numbers and vias add one per
        // element. Example: an email, three numbers and a body give 1 + 3 + 1 = 5.
        int count = 0;
        count += (email == null ? 0 : 1);
        count += (numbers == null ? 0 : numbers.length);
        count += (vias == null ? 0 : vias.length);
        count += (subject == null ? 0 : 1);
        count += (body == null ? 0 : 1);
        return count;
    }

    @Override
    public String toString() {
        return "Message{" +
                "email='" + email + '\'' +
                ", numbers=" + Arrays.toString(numbers) +
                ", vias=" + Arrays.toString(vias) +
                ", subject='" + subject + '\'' +
                ", body='" + body + '\'' +
                '}';
    }
}
