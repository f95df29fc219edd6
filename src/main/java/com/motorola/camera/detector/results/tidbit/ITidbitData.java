package com.motorola.camera.detector.results.tidbit;

import com.motorola.camera.detector.results.tidbit.actions.TidbitAction;

import java.util.List;

/**
 * ITidbitData is an interface containing all the matched data items.
 */
public interface ITidbitData {
    /** Data item types */
    public static enum Kind {
        /**
         * Geo items report Location. There is no separate Geo kind.
         */
        Contact,
        Event,
        Location,
        Message,
        Product,
        Text,
        Url,
        WifiAp,
        RawData
    }

    /**
     * Get the data item type
     * @return the data item kind 
     */
    public Kind getKind();

    /**
     * Get all the available actions for the identified data items type
     * @return the list of all actions
     */
    public List<TidbitAction> getAllActions();

    /**
     * Get a string showing the data fields corresponding to all the actions
     * @return a string showing the data fields corresponding to all the actions
     */
    public List<String> getAllActionsInfo();

    /**
     * Creates a share action if supported
     * @return the share action or null if not supported
     */
    public TidbitAction getShareAction();

    /**
     * Creates a clipboard copy action if supported
     * @return the copy action or null if not supported
     */
    public TidbitAction getCopyAction();

    /**
     * Get the number of non empty data items
     * @return the number of non empty data items
     */
    public int getFieldsCount();

    // Common constant values
    public static final String SPACE = " ";
    /**
     * Separates latitude and longitude in geo URIs.
     */
    public static final String COMMA = ",";
    public static final String SEMICOLON = ";";
    public static final String COLON = ":";

    // Common schemes for intents
    public static final String SCHEME_TEL = "tel";
    public static final String SCHEME_EMAIL = "mailto";
    public static final String SCHEME_SMS = "smsto";
    /**
     * Used with Uri.fromParts, so the result is "geo:" followed by the coordinate pair.
     */
    public static final String SCHEME_GEO = "geo";
    /**
     * The 0,0 coordinates are a placeholder so the address in q is searched. The caller must
     * URL-encode the %s argument.
     */
    public static final String SCHEME_GEO_ADDRESS = "geo:0,0?q=%s";

    // Common extras for intents
    public static final String EXTRA_SMS_BODY = "sms_body";
    /**
     * Extra key for the subject of an SMS intent, used instead of Intent.EXTRA_SUBJECT.
     */
    public static final String EXTRA_SMS_SUBJECT = "subject";

    // Common mime types for intents
    public static final String MIME_TYPE_PLAIN = "text/plain";
    /**
     * The MIME type paired with the CalendarContract insert intent in Event.
     */
    public static final String MIME_TYPE_EVENT = "vnd.android.cursor.dir/event";
    public static final String MIME_TYPE_VCARD = "text/x-vcard";
    /**
     * Type of the .ics file shared by Event.
     */
    public static final String MIME_TYPE_ICAL = "text/calendar";
}
