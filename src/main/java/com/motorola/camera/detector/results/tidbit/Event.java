/*
 * Holds one detected calendar event and turns it into user actions: a calendar insert intent, a
 * map intent built from coordinates or location text, a plain-text clipboard copy, and a share
 * intent carrying an iCalendar file. Fields are public and set directly after the no-argument
 * constructor, and each action builder reads them when it is called. getAllActions runs the four
 * builders in a fixed order and leaves out any that return null. getShareAction writes its file as
 * a side effect on every call, including calls made through getAllActions.
 */
package com.motorola.camera.detector.results.tidbit;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.detector.results.tidbit.actions.ClipboardAction;
import com.motorola.camera.detector.results.tidbit.actions.IntentAction;
import com.motorola.camera.detector.results.tidbit.actions.TidbitAction;
import com.motorola.camera.detector.results.tidbit.actions.TidbitAction.Resource;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Event is a matched data item.
 */
public class Event implements ITidbitData {
    private static final String TAG = Event.class.getSimpleName();

    // iCal related variables
    private static final String ICAL_FILE_NAME = "invite.ics";
    private static final String ICAL_BEGIN = "BEGIN:VCALENDAR";
    private static final String ICAL_END = "END:VCALENDAR";
    private static final String ICAL_VERISION = "VERSION:2.0";
    private static final String ICAL_PRODID = "PRODID:-//Vendor//NONSGML v1.0//EN";
    private static final String ICAL_BEGIN_EVENT = "BEGIN:VEVENT";
    private static final String ICAL_END_EVENT = "END:VEVENT";
    /**
     * iCalendar content lines end in CRLF, so every write below appends this instead of a bare
     * '\n'.
     */
    private static final String ICAL_NEWLINE = "\r\n";
    /**
     * The %s receives SystemClock.uptimeMillis() in getShareAction. The UID therefore changes
     * between shares, but the count restarts after a reboot.
     */
    private static final String ICAL_UID = "UID:%s@vendor.example";
    private static final String ICAL_DTSTAMP = "DTSTAMP:";
    private static final String ICAL_DTSTART = "DTSTART:";
    private static final String ICAL_DTEND = "DTEND:";
    private static final String ICAL_SUMMARY = "SUMMARY:";
    private static final String ICAL_DESC = "DESCRIPTION:";
    private static final String ICAL_LOCATION = "LOCATION:";

    private static final String EMPTY_STRING = "";
    private static final String COMMA_DELIM = ", ";
    private static final String BRACKET_OPEN = "[";
    private static final String BRACKET_CLOSE = "]";

    /**
     * The quoted 'T' and 'Z' are literals. The trailing Z is correct only because the static block
     * below sets DATE_FORMAT to UTC, so times are written in UTC whatever the device time zone is.
     */
    private static final String ICAL_DATE_FORMAT = "yyyyMMdd'T'HHmmss'Z'";
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat(ICAL_DATE_FORMAT);
    static {
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    // Not set coordinate value
    public static final double NOT_SET = -1000.1;

    public String summary; // VEVENT SUMMARY
    public Date start; // VEVENT DTSTART
    /**
     * Read only by getCopyAction, which adds an all-day marker after the date. The calendar intent
     * and the iCalendar file ignore it.
     */
    public boolean startAllDay;
    public Date end; // VEVENT DTEND
    public boolean endAllDay;
    public String location; // VEVENT LOCATION
    /**
     * Attendees and organizer are used only by the clipboard copy, the field count and toString.
     * No intent or iCalendar line uses them.
     */
    public String[] attendees; // VEVENT ATTENDEE(s)
    public String organizer; // VEVENT ORGANIZER
    public String description; // VEVENT DESCRIPTION

    /**
     * The map and copy actions use the coordinates only when both differ from NOT_SET, while
     * getFieldsCount counts each coordinate on its own.
     */
    public double latitude = NOT_SET;
    public double longitude = NOT_SET;

    public Event() {
    }

    /**
     * Get event action
     * @param event the event object
     * @return event tidbit action or null if not supported
     */
    public static TidbitAction getEventAction(Event event) {
        // Builds an insert intent against the calendar events URI. Each non-empty text field and
        // each non-null date becomes an extra, and dates are passed as epoch milliseconds.
        Intent eventIntent = new Intent(Intent.ACTION_INSERT);
        eventIntent.setData(CalendarContract.Events.CONTENT_URI);
        eventIntent.setType(MIME_TYPE_EVENT);

        // Tracks whether any extra was added, so an event with nothing filled in yields null
        // instead of an empty calendar form.
        boolean hasData = false;
        if (event.summary != null && event.summary.isEmpty() == false) {
            hasData = true;
            eventIntent.putExtra(CalendarContract.Events.TITLE, event.summary);
        }
        if (event.description != null && event.description.isEmpty() == false) {
            hasData = true;
            eventIntent.putExtra(CalendarContract.Events.DESCRIPTION, event.description);
        }
        if (event.start != null) {
            hasData = true;
            eventIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,
                    event.start.getTime());
        }
        if (event.end != null) {
            hasData = true;
            eventIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME,
                    event.end.getTime());
        }
        if (event.location != null && event.location.isEmpty() == false) {
            hasData = true;
            eventIntent.putExtra(CalendarContract.Events.EVENT_LOCATION,
                    event.location);
        }

        // Even when there is data, the action is dropped if TidbitAction.isSupported rejects the
        // intent, so callers must handle null.
        if (hasData && TidbitAction.isSupported(eventIntent)) {
            return new IntentAction(Resource.EVENT, eventIntent);
        }
        return null;
    }

    /**
     * Get geo location action
     * @param event the event object
     * @return geo location tidbit action or null if not supported
     */
    public static TidbitAction getGeoLocationAction(Event event) {
        // Coordinates win over the location text. The address query is used unless both
        // coordinates are set.
        if (event.latitude != NOT_SET && event.longitude != NOT_SET) {
            Intent geoLocIntent = new Intent(Intent.ACTION_VIEW);
            // Example: latitude 48.85 and longitude 2.35 give the scheme-specific part
            // "48.85,2.35" under the geo scheme.
            geoLocIntent.setData(Uri.fromParts(SCHEME_GEO, event.latitude + COMMA + event.longitude,
                    null));
            if (TidbitAction.isSupported(geoLocIntent)) {
                return new IntentAction(Resource.LOCATION, geoLocIntent);
            }
        } else if (event.location != null && event.location.isEmpty() == false) {
            Intent geoLocIntent = new Intent(Intent.ACTION_VIEW);
            // Example: the location "Main St 5" is encoded to "Main%20St%205" and formatted into
            // "geo:0,0?q=Main%20St%205", a zero-coordinate geo URI that carries a search query.
            geoLocIntent.setData(Uri.parse(String.format(SCHEME_GEO_ADDRESS,
                    Uri.encode(event.location))));
            if (TidbitAction.isSupported(geoLocIntent)) {
                return new IntentAction(Resource.LOCATION, geoLocIntent);
            }
        }
        // Reached when neither coordinates nor location text can be used, or when the chosen
        // intent is not supported. The address intent is never tried after an unsupported
        // coordinate intent.
        return null;
    }

    @Override
    public Kind getKind() {
        return Kind.Event;
    }

    @Override
    public List<TidbitAction> getAllActions() {
        // The result is ordered event, map, copy, share, with null actions left out.
        List<TidbitAction> list = new ArrayList<TidbitAction>();
        TidbitAction action = getEventAction(this);
        if (action != null) {
            list.add(action);
        }

        action = getGeoLocationAction(this);
        if (action != null) {
            list.add(action);
        }

        action = getCopyAction();
        if (action != null) {
            list.add(action);
        }

        action = getShareAction();
        if (action != null) {
            list.add(action);
        }

        return list;
    }

    @Override
    public List<String> getAllActionsInfo() {
        List<String> list = new ArrayList<String>();
        StringBuilder builder = new StringBuilder();
        // Produces a single line "label: summary". Without a summary, the start Date is appended
        // through its toString.
        builder.append(CameraApp.getInstance().getString(R.string.aware_info_event));
        builder.append(COLON);
        builder.append(SPACE);

        if (summary != null && summary.isEmpty() == false) {
            builder.append(summary);
        } else {
            builder.append(start);
        }
        list.add(builder.toString());
        return list;
    }

    @Override
    public TidbitAction getShareAction() {
        // No share action if external storage is unavailable.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        // Every call writes to the same fixed file name in the external cache directory,
        // overwriting the file from the previous call.
        File file = new File(CameraApp.getInstance().getExternalCacheDir(), ICAL_FILE_NAME);
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(file));
            // The output is one VCALENDAR with a single VEVENT. DTSTAMP is always written;
            // DTSTART, DTEND and each text field are written only when present.
            writer.write(ICAL_BEGIN + ICAL_NEWLINE);
            writer.write(ICAL_VERISION + ICAL_NEWLINE);
            writer.write(ICAL_PRODID + ICAL_NEWLINE);

            writer.write(ICAL_BEGIN_EVENT + ICAL_NEWLINE);
            String uid = String.format(ICAL_UID, SystemClock.uptimeMillis());
            writer.write(uid + ICAL_NEWLINE);

            Date currTime = new Date();
            // DTSTAMP records when the file is written, not any time taken from the detected
            // event.
            writer.write(ICAL_DTSTAMP + DATE_FORMAT.format(currTime) + ICAL_NEWLINE);
            if (start != null) {
                writer.write(ICAL_DTSTART + DATE_FORMAT.format(start) + ICAL_NEWLINE);
            }
            if (end != null) {
                writer.write(ICAL_DTEND + DATE_FORMAT.format(end) + ICAL_NEWLINE);
            }

            // Save event information fields
            if (summary != null && summary.isEmpty() == false) {
                // Summary, description and location pass through Contact.vcardEscape before being
                // written. Start and end do not, because DATE_FORMAT has already formatted them.
                writer.write(ICAL_SUMMARY + Contact.vcardEscape(summary) + ICAL_NEWLINE);
            }
            if (description != null && description.isEmpty() == false) {
                writer.write(ICAL_DESC + Contact.vcardEscape(description) + ICAL_NEWLINE);
            }
            if (location != null && location.isEmpty() == false) {
                writer.write(ICAL_LOCATION + Contact.vcardEscape(location) + ICAL_NEWLINE);
            }

            writer.write(ICAL_END_EVENT + ICAL_NEWLINE);
            writer.write(ICAL_END + ICAL_NEWLINE);
        } catch (IOException e) {
            // An IOException while opening or writing makes the whole share action null. The
            // finally block still closes the writer.
            if (Util.DEBUG) Log.d(TAG, "iCalendar IOException:" + e);
            return null;
        } finally {
            if (writer != null) {
                // Closing flushes the BufferedWriter, so the file is complete only after this
                // runs, which is before the intent below points at it.
                Util.closeSilently(writer);
            }
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(MIME_TYPE_ICAL);
        // The stream extra carries the URI returned by Util.getUriForFile, which is given both the
        // intent and the file, not the raw file path.
        Uri uri = Util.getUriForFile(intent, file);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        if (TidbitAction.isSupported(intent)) {
            return new IntentAction(Resource.SHARE, intent);
        }
        return null;
    }

    @Override
    public TidbitAction getCopyAction() {
        // Each labelled field goes through TidbitAction.addToCopyString. A NullPointerException in
        // any of these calls is caught and logged in debug builds, and the entries already
        // collected are kept.
        List<String> copyContents = new ArrayList<String>();
        CameraApp app = CameraApp.getInstance();
        try {
            TidbitAction.addToCopyString(copyContents,
                    app.getString(R.string.aware_copy_event_summary), summary);
            TidbitAction.addToCopyString(copyContents,
                    app.getString(R.string.aware_copy_event_description), description);
            TidbitAction.addToCopyString(copyContents,
                    app.getString(R.string.aware_copy_event_start),
                    start == null ? null : start + (startAllDay ?
                    app.getString(R.string.aware_copy_event_all_day) : EMPTY_STRING));
            TidbitAction.addToCopyString(copyContents,
                    app.getString(R.string.aware_copy_event_end),
                    end == null ? null : end + (endAllDay ?
                    app.getString(R.string.aware_copy_event_all_day) : EMPTY_STRING));
            TidbitAction.addToCopyString(copyContents,
                    app.getString(R.string.aware_copy_event_location), location);
            // GPS is copied only when both coordinates are set, in the form "[lat, lon]", for
            // example "[48.85, 2.35]".
            if (latitude != NOT_SET && longitude != NOT_SET) {
                TidbitAction.addToCopyString(copyContents,
                        app.getString(R.string.aware_copy_gps),
                        BRACKET_OPEN + latitude + COMMA_DELIM + longitude + BRACKET_CLOSE);
            }
            TidbitAction.addToCopyString(copyContents,
                    app.getString(R.string.aware_copy_event_organizer), organizer);
            TidbitAction.addToCopyString(copyContents,
                    app.getString(R.string.aware_copy_event_attendees),
                    attendees, app.getString(R.string.aware_copy_delim_list));
        } catch (NullPointerException npe) {
            if (Util.DEBUG) {
                Log.d(TAG, "NPE: " + npe);
            }
        }

        String contents = null;
        // Joins the entries with '\n', skipping the separator when an entry already ends in one
        // and never adding one after the last. Example: "A", "B\n" and "C" become "A\nB\nC".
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
        // With no collected entries the copy action is null. The clip label is the app name.
        return contents != null ? new ClipboardAction(ClipData.newPlainText(label, contents)) : null;
    }

    @Override
    public int getFieldsCount() {
        // Counts non-null fields, so an empty string still counts as one. Attendees add one per
        // element, and latitude and longitude count separately. Example: summary, start, two
        // attendees and both coordinates give 1 + 1 + 2 + 2 = 6.
        int count = 0;
        count += (summary == null ? 0 : 1);
        count += (start == null ? 0 : 1);
        count += (end == null ? 0 : 1);

        count += (location == null ? 0 : 1);
        count += (organizer == null ? 0 : 1);
        count += (attendees == null ? 0 : attendees.length);
        count += (description == null ? 0 : 1);
        count += (latitude == NOT_SET ? 0 : 1);
        count += (longitude == NOT_SET ? 0 : 1);
        return count;
    }

    @Override
    public String toString() {
        return "Event{" +
                "summary='" + summary + '\'' +
                ", start=" + start +
                ", startAllDay=" + startAllDay +
                ", end=" + end +
                ", endAllDay=" + endAllDay +
                ", location='" + location + '\'' +
                ", organizer='" + organizer + '\'' +
                ", attendees=" + Arrays.toString(attendees) +
                ", description='" + description + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }
}
