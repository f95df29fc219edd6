/*
 * Holds the fields of a detected contact and turns them into user actions: adding to the address
 * book, dialing, texting, emailing, opening a web link, sharing a vCard file, copying to the
 * clipboard and showing on a map. getAllActions is the entry point. It first removes duplicate
 * entries from phoneNumbers in place, then calls each builder in a fixed order and drops the ones
 * that return null. Builders read the public parallel arrays, where entry i of phoneTypes,
 * emailTypes or addressTypes labels entry i of the matching value array, and return null when
 * nothing usable is present or no installed app handles their intent. validArray, validString and
 * vcardEscape are helpers shared by all of them.
 */
package com.motorola.camera.detector.results.tidbit;

import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.detector.results.tidbit.actions.ClipboardAction;
import com.motorola.camera.detector.results.tidbit.actions.IntentAction;
import com.motorola.camera.detector.results.tidbit.actions.MultiIntentAction;
import com.motorola.camera.detector.results.tidbit.actions.TidbitAction;
import com.motorola.camera.detector.results.tidbit.actions.TidbitAction.Resource;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Contact implements ITidbitData {
    
    /**
     * Tag for the debug log lines written when duplicate phone numbers are removed or copying hits
     * a NullPointerException.
     */
    private static final String TAG = Contact.class.getSimpleName();
    /**
     * Appended in getCopyAction when an entry has no type label, so the value is copied without a
     * type suffix.
     */
    private static final String EMPTY_STRING = "";
    
    public String[] names; // names[0] is display name
    public String[] nicknames;
    public String pronunciation;
    
    /**
     * Readers treat phoneNumbers[i] as labelled by phoneTypes[i]. The type array may be shorter or
     * hold nulls, and each reader checks the bounds and the entry before using it.
     */
    public String[] phoneNumbers;
    public String[] phoneTypes; // HOME, MOBILE, etc.
    
    /**
     * Parallel to emailTypes in the same way as phoneNumbers and phoneTypes; getEmailAction also
     * requires emails[0] to be non-empty before it builds anything.
     */
    public String[] emails;
    public String[] emailTypes;
    
    public String instantMessenger;
    public String note;
    
    /**
     * Each entry is one whole formatted address. It is never split into street, city and so on,
     * neither for the address book nor in the vCard ADR line.
     */
    public String[] addresses;
    public String[] addressTypes;
    public String org;
    public String birthday;
    public String title;
    
    public String[] urls;
    
    /**
     * Read as a coordinate pair: geo[0] goes first and geo[1] second, both in the geo: URI and in
     * the vCard GEO line. getMapAction uses the pair only when the array has exactly two entries.
     */
    public String[] geo;
    
    /**
     * Written into the app's external cache directory and truncated on every share, so only the
     * most recent vCard is kept.
     */
    private static final String VCARD_FILE_NAME = "vcard.vcf";
    /**
     * Every vCard line ends in CRLF, supplied either by these constants or by VCARD_NEW_LINE.
     */
    private static final String VCARD_BEGIN = "BEGIN:VCARD\r\n";
    private static final String VCARD_END = "END:VCARD\r\n";
    private static final String VCARD_VERSION = "VERSION:3.0\r\n";
    private static final String VCARD_NAME = "N:";
    private static final String VCARD_FULLNAME = "FN:";
    private static final String VCARD_NICKNAME = "NICKNAME:";
    /**
     * EMAIL, TEL and ADR have no colon because an optional ";TYPE=label" parameter may come
     * between the property name and the ':' that vcardEscape's callers add.
     */
    private static final String VCARD_EMAIL = "EMAIL";
    private static final String VCARD_TEL = "TEL";
    private static final String VCARD_TYPE = "TYPE=";
    private static final String VCARD_ADDRESS = "ADR";
    private static final String VCARD_URL = "URL:";
    private static final String VCARD_GEO = "GEO:";
    private static final String VCARD_ORG = "ORG:";
    private static final String VCARD_TITLE = "TITLE:";
    private static final String VCARD_BDAY = "BDAY:";
    private static final String VCARD_NOTE = "NOTE:";
    
    // vCard escape strings
    private static final String VCARD_NEW_LINE = "\r\n";
    /**
     * Each character is escaped in turn, backslash first. If the backslash came later, the
     * backslashes already added in front of commas and semicolons would be doubled.
     */
    private static final String VCARD_ESCAPE_CHARS = "\\,;";
    /**
     * CRLF is listed before the lone CR and LF, so a Windows line break turns into one escaped
     * newline rather than two.
     */
    private static final String VCARD_NEWLINE_SEARCH = "\\r\\n|\\r|\\n";
    /**
     * As a replaceAll replacement this produces a literal backslash followed by 'n', which is the
     * vCard newline escape.
     */
    private static final String VCARD_NEWLINE_REPLACE = "\\\\n";
    
    /**
     * getPhoneType matches these labels exactly and case-sensitively. Any other label maps to
     * TYPE_OTHER and is passed to the address book as raw text.
     */
    public static final String TYPE_HOME = "Home";
    public static final String TYPE_MOBILE = "Mobile";
    public static final String TYPE_WORK = "Work";
    public static final String TYPE_FAX = "Fax";
    
    /**
     * Edge length in pixels of the square contact photo built in getContactActionWithImage.
     */
    private static final int CONTACT_IMAGE_MAX_DIM = 720;
    
    /**
     * Extra key that the insert intent sets to true.
     */
    private static final String FINISH_CONTACTS_ACTIVITY = "finishActivityOnSaveCompleted";
    
    /**
     * Separator between addresses in the copied text, where other lists use the localized
     * aware_copy_delim_list delimiter.
     */
    private static final String NEW_LINE = "\n";
    
    /**
     * Map a slot index from 0 to 2 to the pair {value extra key, type extra key} for the primary,
     * secondary and tertiary insert extras. The insert intent offers only three slots each for
     * phones and emails, so getContactAction stops at index 2 and does not pass later entries.
     */
    private static final SparseArray<String[]> mNumberExtras = new SparseArray<String[]>();
    private static final SparseArray<String[]> mEmailExtras = new SparseArray<String[]>();
    static {
        mNumberExtras.put(0, new String[] {ContactsContract.Intents.Insert.PHONE, ContactsContract.Intents.Insert.PHONE_TYPE});
        mNumberExtras.put(1, new String[] {ContactsContract.Intents.Insert.SECONDARY_PHONE, ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE});
        mNumberExtras.put(2, new String[]{ContactsContract.Intents.Insert.TERTIARY_PHONE, ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE});
        
        mEmailExtras.put(0, new String[] {ContactsContract.Intents.Insert.EMAIL, ContactsContract.Intents.Insert.EMAIL_TYPE});
        mEmailExtras.put(1, new String[]{ContactsContract.Intents.Insert.SECONDARY_EMAIL, ContactsContract.Intents.Insert.SECONDARY_EMAIL_TYPE});
        mEmailExtras.put(2, new String[]{ContactsContract.Intents.Insert.TERTIARY_EMAIL, ContactsContract.Intents.Insert.TERTIARY_EMAIL_TYPE});
    }
    
    /**
     * Builds an ACTION_INSERT intent for the system contacts editor. Scalar fields and up to three
     * emails and phones go in as standard Insert extras. Addresses and URLs go in as ContentValues
     * rows under Insert.DATA, since the intent has no simple extras for them. hasData records
     * whether any extra-based field was set.
     */
    public static TidbitAction getContactAction(Contact contact) {
        Intent contactIntent = new Intent(Intent.ACTION_INSERT);
        contactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        contactIntent.putExtra(FINISH_CONTACTS_ACTIVITY, true);
        ArrayList<ContentValues> fields = new ArrayList<ContentValues>();
        
        boolean hasData = false;
        
        // Name parts are joined with single spaces into the one NAME extra; for example {"Jane",
        // "Doe"} becomes "Jane Doe".
        if (validArray(contact.names)) {
            StringBuilder nameBuilder = new StringBuilder();
            
            for (String name: contact.names) {
                if (nameBuilder.length() > 0) {
                    nameBuilder.append(" ");
                }
                
                nameBuilder.append(name);
            }
            
            contactIntent.putExtra(ContactsContract.Intents.Insert.NAME,
                    nameBuilder.toString());
            hasData = true;
        }
        
        if (validArray(contact.emails)) {
            // Slot i comes from mEmailExtras, so emails[0] goes to EMAIL and emails[2] to
            // TERTIARY_EMAIL. An empty or null email leaves its slot unused but still uses up one
            // of the three indices.
            for (int i = 0; i < contact.emails.length && i < 3; i++) {
                if (validString(contact.emails[i])) {
                    contactIntent.putExtra(mEmailExtras.get(i)[0], contact.emails[i]);
                    hasData = true;
                    
                    // The email type is passed as its raw label string, with no mapping to a
                    // numeric type code.
                    if (validArray(contact.emailTypes) && i < contact.emailTypes.length) {
                        contactIntent.putExtra(mEmailExtras.get(i)[1], contact.emailTypes[i]);
                    }
                }
            }
        }
        
        if (validArray(contact.phoneNumbers)) {
            for (int i = 0; i < contact.phoneNumbers.length && i < 3; i++) {
                if (validString(contact.phoneNumbers[i])) {
                    contactIntent.putExtra(mNumberExtras.get(i)[0], contact.phoneNumbers[i]);
                    hasData = true;
                    
                    // A label that getPhoneType recognizes is sent as its int type code. Any other
                    // label falls to TYPE_OTHER and is sent as the string itself, so custom labels
                    // such as "Pager" still reach the editor.
                    if (validArray(contact.phoneTypes) && i < contact.phoneTypes.length) {
                        if (contact.phoneTypes[i] != null) {
                            final int phoneType = getPhoneType(contact.phoneTypes[i]);
                            if (phoneType != ContactsContract.CommonDataKinds.Phone.TYPE_OTHER) {
                                contactIntent.putExtra(mNumberExtras.get(i)[1], phoneType);
                            } else {
                                contactIntent.putExtra(mNumberExtras.get(i)[1], contact.phoneTypes[i]);
                            }
                        }
                    }
                }
            }
        }
        
        // Every valid address becomes its own StructuredPostal row, with no three-slot cap. These
        // rows do not set hasData, so addresses alone do not make the action available.
        if (validArray(contact.addresses)) {
            for (int i = 0; i < contact.addresses.length; i++) {
                if (validString(contact.addresses[i])) {
                    ContentValues address = new ContentValues();
                    address.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
                    address.put(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, contact.addresses[i]);
                    
                    // A label is stored as TYPE_CUSTOM with the label text, so "Home" here is kept
                    // as a custom label rather than mapped to the home code.
                    if (validArray(contact.addressTypes) && i < contact.addressTypes.length) {
                        if (validString(contact.addressTypes[i])) {
                            address.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM);
                            address.put(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, contact.addressTypes[i]);
                        }
                    }
                    
                    fields.add(address);
                }
            }
        }
        
        if (validString(contact.instantMessenger)) {
            contactIntent.putExtra(ContactsContract.Intents.Insert.IM_HANDLE, contact.instantMessenger);
            hasData = true;
        }
        
        if (validString(contact.org)) {
            contactIntent.putExtra(ContactsContract.Intents.Insert.COMPANY, contact.org);
            hasData = true;
        }
        
        if (validString(contact.title)) {
            contactIntent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, contact.title);
            hasData = true;
        }
        
        if (validString(contact.note)) {
            contactIntent.putExtra(ContactsContract.Intents.Insert.NOTES, contact.note);
            hasData = true;
        }
        
        // Each valid URL becomes a Website row holding the string form of Url.getUri for it. Like
        // addresses, URL rows do not set hasData.
        if (validArray(contact.urls)) {
            for (String url: contact.urls) {
                if (validString(url)) {
                    ContentValues urlValues = new ContentValues();
                    urlValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
                    urlValues.put(ContactsContract.CommonDataKinds.Website.URL, Url.getUri(url).toString());
                    fields.add(urlValues);
                }
            }
        }
        
        // Insert.DATA is attached only when there is at least one row.
        if (!fields.isEmpty()) {
            contactIntent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, fields);
        }
        
        // Returns null if only addresses or URLs were present, or if no activity resolves the
        // intent.
        if (hasData && TidbitAction.isSupported(contactIntent)) {
            return new IntentAction(Resource.CONTACT, contactIntent);
        } else {
            return null;
        }
    }

    /**
     * Adds the tidbit's captured image as the contact photo on an existing insert intent and
     * returns a new action. It returns the given action unchanged if there is no image or the
     * updated intent is not supported. Any existing Insert.DATA rows are kept, and the photo row
     * is appended after them.
     */
    public static IntentAction getContactActionWithImage(Tidbit tidbit, IntentAction intentAction) {
        if (tidbit.mImage != null) {
            Intent intent = intentAction.getData();
            ArrayList<ContentValues> contentValues = intent
                    .getParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA);
            if (contentValues == null) {
                contentValues = new ArrayList<ContentValues>();
            }
            
            // Add photo action
            ByteArrayOutputStream photoOut = new ByteArrayOutputStream();
            // Square black canvas that the scaled image is centered on, so the photo is always
            // 720x720 whatever the source aspect.
            Bitmap picture = Bitmap.createBitmap(CONTACT_IMAGE_MAX_DIM, CONTACT_IMAGE_MAX_DIM, Bitmap.Config.ARGB_8888);
            Bitmap src = tidbit.mImage;
            int srcHeight = src.getHeight();
            int srcWidth = src.getWidth();
            // The longer side is scaled to 720 and the shorter side keeps the aspect ratio. For
            // example, a 1000x500 source becomes 720x360 (720*500/1000), and a square source goes
            // through the second branch to 720x720.
            Bitmap scaled = srcHeight > srcWidth ? 
                    Bitmap.createScaledBitmap(src, CONTACT_IMAGE_MAX_DIM * srcWidth / srcHeight, 
                            CONTACT_IMAGE_MAX_DIM, false) :
                    Bitmap.createScaledBitmap(src, CONTACT_IMAGE_MAX_DIM,
                                    CONTACT_IMAGE_MAX_DIM * srcHeight / srcWidth, false);
            // The image is rotated by mImageRotation plus 90 degrees: 0 gives 90, 90 gives 180,
            // 180 gives 270. At 270 the sum would be a full turn, so the rotation step is skipped.
            if (tidbit.mImageRotation != 270) {
                final Matrix rotation = new Matrix();
                rotation.postRotate(tidbit.mImageRotation + 90);
                final Bitmap rotbitmap = Bitmap.createBitmap(scaled, 0, 0,
                        scaled.getWidth(), scaled.getHeight(), rotation, true);
                scaled = rotbitmap;
            }
            // After a 90 degree turn, a 720x360 image becomes 360x720 and is drawn at
            // x=(720-360)/2=180, y=0, leaving black bars on both sides.
            Canvas canvas = new Canvas(picture);
            canvas.drawARGB(255, 0, 0, 0);
            canvas.drawBitmap(scaled, (CONTACT_IMAGE_MAX_DIM-scaled.getWidth())/2f, 
                    (CONTACT_IMAGE_MAX_DIM-scaled.getHeight())/2f, null);
            // JPEG at quality 90; the bytes go into a Photo row under the PHOTO column.
            picture.compress(Bitmap.CompressFormat.JPEG, 90, photoOut);
            byte[] image = photoOut.toByteArray();
            ContentValues photo = new ContentValues();
            photo.put(ContactsContract.Data.MIMETYPE, 
                    ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            photo.put(ContactsContract.CommonDataKinds.Photo.PHOTO, image);
            contentValues.add(photo);
            intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, 
                    contentValues);
            if (TidbitAction.isSupported(intent)) {
                return new IntentAction(Resource.CONTACT, intent);
            }
        }
        return intentAction;
    }

    /**
     * Maps the TYPE_* labels to ContactsContract phone type codes. "Fax" maps to the work fax
     * code, and anything else maps to TYPE_OTHER, which getContactAction treats as "send the raw
     * label".
     */
    private static int getPhoneType(String type) {
        switch (type) {
        case TYPE_HOME:
            return ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
        case TYPE_MOBILE:
            return ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
        case TYPE_WORK:
            return ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
        case TYPE_FAX:
            return ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
        default:
            return ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
        }
    }
    
    /**
     * Builds one dial or SMS intent per phone number, chosen by whether action is Resource.SMS,
     * and hands the labelled list to MultiIntentAction. Returns null only when there are no phone
     * numbers. An empty list is still passed on when no intent qualifies.
     */
    public static TidbitAction getDialOrSmsAction(Contact contact, Resource action) {
        if (validArray(contact.phoneNumbers)) {
            List<Pair<String, Intent>> intents = new ArrayList<Pair<String, Intent>>();
            
            for (int i = 0; i < contact.phoneNumbers.length; i++) {
                Intent intent;
                if (action == Resource.SMS) {
                    intent = new Intent(Intent.ACTION_SENDTO);
                    // smsto: and tel: URIs are built with Uri.fromParts, which encodes the number
                    // as the scheme-specific part.
                    intent.setData(Uri.fromParts("smsto", contact.phoneNumbers[i], null));
                } else {
                    intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.fromParts("tel", contact.phoneNumbers[i], null));
                }

                // Both the resolver check and the device telephony check are made per number.
                // Without telephony no number is added, even if an app could handle the intent.
                if (TidbitAction.isSupported(intent) && hasTelephonyFeature()) {
                    // The menu label is "type: number", for example "Mobile: 555 0100", when a
                    // non-empty type exists at the same index; otherwise it is the bare number.
                    if (contact.phoneTypes != null && i < contact.phoneTypes.length 
                            && contact.phoneTypes[i] != null && !contact.phoneTypes[i].isEmpty()) {
                        intents.add(new Pair<String, Intent>(contact.phoneTypes[i] + ": " 
                                + contact.phoneNumbers[i], intent));
                    } else {
                        intents.add(new Pair<String, Intent>(contact.phoneNumbers[i], intent));
                    }
                }
            }

            return MultiIntentAction.buildMultiIntentAction(action, intents);
        } else {
            return null;
        }
    }
    
    /**
     * Builds one mailto intent per non-null email and passes the labelled list to
     * MultiIntentAction. Null is returned when emails is empty or its first entry is null or
     * empty, even if later entries are valid.
     */
    public static TidbitAction getEmailAction(Contact contact) {
        if(validArray(contact.emails)) {
            if(contact.emails[0] != null && !contact.emails[0].isEmpty()) {
                List<Pair<String, Intent>> intents = new ArrayList<Pair<String, Intent>>();
                for (int i = 0; i < contact.emails.length; i++) {
                    if (contact.emails[i] == null) {
                        continue;
                    }
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    // The address goes both in the mailto URI and in EXTRA_EMAIL as a one-element
                    // array.
                    emailIntent.setData(Uri.fromParts("mailto", contact.emails[i], null));
                    emailIntent.putExtra(Intent.EXTRA_EMAIL,  new String[]{contact.emails[i]});
                    
                    if (TidbitAction.isSupported(emailIntent)) {
                        // Labelled "type: address" only when emailTypes has a non-empty entry at
                        // the same index.
                        if (validArray(contact.emailTypes) && i < contact.emailTypes.length 
                                && validString(contact.emailTypes[i])) {
                            intents.add(new Pair<String, Intent>(contact.emailTypes[i] + ": " 
                                    + contact.emails[i], emailIntent));
                        } else {
                            intents.add(new Pair<String, Intent>(contact.emails[i], emailIntent));
                        }
                    }
                }
                return MultiIntentAction.buildMultiIntentAction(Resource.EMAIL, intents);
            } else {
                return null;
            }
            
        } else {
            return null;
        }
    }
    
    /**
     * Prefers the coordinate pair. If geo has exactly two non-empty entries, a single geo: intent
     * is built, and if it is unsupported the method returns null without falling back to
     * addresses. Only when the geo condition fails are addresses used, one query intent each.
     */
    public static TidbitAction getMapAction(Contact contact) {
        if (contact.geo != null && contact.geo.length == 2 && validString(contact.geo[0])
                && validString(contact.geo[1])) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.fromParts("geo", contact.geo[0] + "," + contact.geo[1], null));
            if (TidbitAction.isSupported(intent)) {
                return new IntentAction(Resource.LOCATION, intent);
            }
        } else if (validArray(contact.addresses)) {
            List<Pair<String, Intent>> intents = new ArrayList<Pair<String, Intent>>();
            for (int i = 0; i < contact.addresses.length; i++) {
                if (validString(contact.addresses[i])) {
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW);
                    // Coordinates 0,0 with a q= search means "look up this text". For example, "1
                    // Main St" becomes geo:0,0?q=1%20Main%20St after Uri.encode.
                    mapIntent.setData(Uri.parse(
                            String.format("geo:0,0?q=%s", Uri.encode(contact.addresses[i]))));

                    if (TidbitAction.isSupported(mapIntent)) {
                        if (validArray(contact.addressTypes) && i < contact.addressTypes.length
                                && validString(contact.addressTypes[i])) {
                            intents.add(new Pair<String, Intent>(contact.addressTypes[i] + ": "
                                    + contact.addresses[i], mapIntent));
                        } else {
                            intents.add(new Pair<String, Intent>(contact.addresses[i], mapIntent));
                        }
                    }
                }
            }
            // As with dial and email, an empty list is passed on when no address intent is
            // supported.
            return MultiIntentAction.buildMultiIntentAction(Resource.LOCATION, intents);
        }
        return null;
    }
    
    /**
     * Checks if the device contains telephony feature.
     * 
     * @return True if the device has telephony feature; otherwise False.
     */
    private static boolean hasTelephonyFeature() {
        return CameraApp
                .getInstance()
                .getBaseContext()
                .getPackageManager()
                .hasSystemFeature(
                        PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Identifies this data as a contact for code that handles ITidbitData generically.
     */
    @Override
    public Kind getKind() {
        return Kind.Contact;
    }

    @Override
    public List<TidbitAction> getAllActions() {
        // remove duplicate phone numbers if they exist
        removeDuplicatePhones();

        // The phone numbers have already been deduplicated at this point, so the contact, dial,
        // SMS, share and copy actions all see the filtered list. The order of additions below sets
        // the order in which actions are listed, and null results are skipped.
        List<TidbitAction> actions = new ArrayList<TidbitAction>();
        
        TidbitAction contactAction = getContactAction(this);
        if (contactAction != null) {
            actions.add(contactAction);
        }
        TidbitAction dialAction = getDialOrSmsAction(this, Resource.DIAL);
        if (dialAction != null) {
            actions.add(dialAction);
        }
        TidbitAction emailAction = getEmailAction(this);
        if (emailAction != null) {
            actions.add(emailAction);
        }
        TidbitAction smsAction = getDialOrSmsAction(this, Resource.SMS);
        if (smsAction != null) {
            actions.add(smsAction);
        }
        TidbitAction urlAction = getUrlAction();
        if (urlAction != null) {
            actions.add(urlAction);
        }
        TidbitAction shareAction = getShareAction();
        if (shareAction != null) {
            actions.add(shareAction);
        }
        TidbitAction copyAction = getCopyAction();
        if (copyAction != null) {
            actions.add(copyAction);
        }
        TidbitAction mapAction = getMapAction(this);
        if (mapAction != null) {
            actions.add(mapAction);
        }
        return actions;
    }

    @Override
    public List<String> getAllActionsInfo() {
        // Builds a single summary line: the localized contact label, ": ", then the first of
        // names[0], phoneNumbers[0], emails[0] or urls[0] that is non-empty. If none is, the line
        // ends after the colon and space.
        List<String> infoList = new ArrayList<String>();
        StringBuilder info = new StringBuilder();
        info.append(CameraApp.getInstance().getString(R.string.aware_info_contact));
        info.append(":");
        info.append(" ");
        if (Contact.validArray(names) && Contact.validString(names[0])) {
            info.append(names[0]);
        } else if (Contact.validArray(phoneNumbers) && Contact.validString(phoneNumbers[0])) {
            info.append(phoneNumbers[0]);
        } else if (Contact.validArray(emails) && Contact.validString(emails[0])) {
            info.append(emails[0]);
        } else if (Contact.validArray(urls) && Contact.validString(urls[0])) {
            info.append(urls[0]);
        }
        infoList.add(info.toString());
        return infoList;
    }
    
    /**
     * Matches any non-digit. Stripping with it leaves only the digits, so "+1 (555) 123-4567" and
     * "15551234567" both reduce to "15551234567" and are treated as the same number.
     */
    public static final String NUMERIC_REGEX = "[^0-9]";
    
    /**
     * Rewrites phoneNumbers, keeping the first occurrence of each digit-only form in its original
     * formatting. Entries that are null or empty are dropped too. Nothing changes when there are
     * fewer than two numbers.
     */
    public void removeDuplicatePhones() {
        if (phoneNumbers != null && phoneNumbers.length > 1) {
            ArrayList<String> phoneList = new ArrayList<>();
            ArrayList<String> typeList = new ArrayList<>();
            Set<String> filteredsStrings = new HashSet<String>();

            /* check each number for duplicates */
            for (int i = 0; i < phoneNumbers.length; i++) {
                if (validString(phoneNumbers[i])) {
                    String filteredString = phoneNumbers[i].replaceAll(Contact.NUMERIC_REGEX, "");
                    if (!filteredsStrings.contains(filteredString)) {
                        phoneList.add(phoneNumbers[i]);
                        // A type is carried over only if phoneTypes reaches index i; nulls are
                        // kept as null so that the kept types stay aligned with the kept numbers.
                        if ((phoneTypes != null) && (phoneTypes.length > i)) {
                            if (phoneTypes[i] != null) {
                                typeList.add(phoneTypes[i]);
                            } else {
                                typeList.add(null);
                            }
                        }
                    } else if (Util.DEBUG) {
                        Log.d(TAG, "Removing duplicate phone number: " + phoneNumbers[i]);
                    }
                    // Adding after the check means the first occurrence is kept and every later
                    // match is logged and skipped.
                    filteredsStrings.add(filteredString);
                }
            }

            /* replace original list with filtered list */
            phoneNumbers = phoneList.toArray(new String[phoneList.size()]);
            // If no types were collected, phoneTypes is left as it was instead of being replaced
            // with an empty array.
            if (!typeList.isEmpty()) {
                phoneTypes = typeList.toArray(new String[typeList.size()]);
            }
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public TidbitAction getShareAction() {
        // Without at least one name entry no vCard is produced at all, whatever other fields are
        // set.
        if (names == null || names.length == 0) {
            return null;
        }

        // The vCard file lives on external storage, so sharing is offered only when it is mounted.
        String sdcardState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(sdcardState)) {
            return null;
        }

        File vcardFile = new File(CameraApp.getInstance().getExternalCacheDir(), VCARD_FILE_NAME);
        BufferedWriter vcard = null;
        Intent share;
        
        try {
            // FileWriter truncates the file, so any earlier vCard contents are replaced.
            vcard = new BufferedWriter(new FileWriter(vcardFile));
            
            vcard.write(VCARD_BEGIN);
            vcard.write(VCARD_VERSION);
            
            
            // The N line joins the escaped name parts with ';' and the FN line joins them with
            // spaces, skipping empty parts. For example, {"Jane", "Doe"} gives "N:Jane;Doe" and
            // "FN:Jane Doe".
            if (validArray(names)) {
                StringBuilder nameBuilder = new StringBuilder();
                StringBuilder fullNameBuilder = new StringBuilder();
                
                for (String name: names) {
                    if (!validString(name)) {
                        continue;
                    }
                    
                    if (nameBuilder.length() > 0) {
                        nameBuilder.append(" ");
                        fullNameBuilder.append(";");
                    }

                    nameBuilder.append(vcardEscape(name));
                    fullNameBuilder.append(vcardEscape(name));
                }

                vcard.write(VCARD_NAME + fullNameBuilder.toString() + VCARD_NEW_LINE);
                vcard.write(VCARD_FULLNAME + nameBuilder.toString() + VCARD_NEW_LINE);
            }
            
            // Non-empty nicknames are escaped and joined with commas onto one NICKNAME line.
            if (validArray(nicknames)) {
                StringBuilder nicknameBuilder = new StringBuilder();
                
                for (String nickname: nicknames) {
                    if (!validString(nickname)) {
                        continue;
                    }
                    
                    if (nicknameBuilder.length() > 0) {
                        nicknameBuilder.append(",");
                    }
                    nicknameBuilder.append(vcardEscape(nickname));
                }
                
                vcard.write(VCARD_NICKNAME + nicknameBuilder.toString() + VCARD_NEW_LINE);
            }
            
            if (validArray(emails)) {
                for (int i = 0; i < emails.length; i++) {
                    String email = emails[i];
                    if (!validString(email)) {
                        continue;
                    }

                    if ((emailTypes != null) && (i < emailTypes.length) && validString(emailTypes[i])) {
                        vcard.write(VCARD_EMAIL + ";" + VCARD_TYPE + emailTypes[i] + ":" + email
                                + VCARD_NEW_LINE);
                    } else {
                        vcard.write(VCARD_EMAIL + ":" + email + VCARD_NEW_LINE);
                    }
                }
            }
            
            if (validArray(phoneNumbers)) {
                for (int i = 0; i < phoneNumbers.length; i++) {
                    String phone = phoneNumbers[i];
                    if (!validString(phone)) {
                        continue;
                    }

                    // Same layout as EMAIL, but the number itself goes through vcardEscape; the
                    // type label does not.
                    if ((phoneTypes != null) && (i < phoneTypes.length) && validString(phoneTypes[i])) {
                        vcard.write(VCARD_TEL + ";" + VCARD_TYPE + phoneTypes[i] + ":"
                                + vcardEscape(phone) + VCARD_NEW_LINE);
                    } else {
                        vcard.write(VCARD_TEL + ":" + vcardEscape(phone) + VCARD_NEW_LINE);
                    }
                }
            }
            
            if (validArray(addresses)) {
                for (int i = 0; i < addresses.length; i++) {
                    String address = addresses[i];
                    if (!validString(address)) {
                        continue;
                    }

                    // Each address is one escaped value on its own ADR line, optionally with
                    // TYPE=label.
                    if ((addressTypes != null) && (i < addressTypes.length)
                            && validString(addressTypes[i])) {
                        vcard.write(VCARD_ADDRESS + ";" + VCARD_TYPE + addressTypes[i] + ":"
                                + vcardEscape(address) + VCARD_NEW_LINE);
                    } else {
                        vcard.write(VCARD_ADDRESS + ":" + vcardEscape(address) + VCARD_NEW_LINE);
                    }
                }
            }
            
            if (validArray(urls)) {
                for (String url: urls) {
                    if (!validString(url)) {
                        continue;
                    }

                    // URLs are written without escaping.
                    vcard.write(VCARD_URL + url + VCARD_NEW_LINE);
                }
            }

            // Written as "GEO:first;second" when the first two entries are non-empty. Unlike
            // getMapAction, more than two entries are allowed here.
            if ((geo != null) && (geo.length > 1) && validString(geo[0]) && validString(geo[1])) {
                String gpsValue = VCARD_GEO + geo[0] + ";" + geo[1] + VCARD_NEW_LINE;
                vcard.write(gpsValue);
            }

            if (validString(org)) {
                vcard.write(VCARD_ORG + vcardEscape(org) + VCARD_NEW_LINE);
            }
            
            if (validString(title)) {
                vcard.write(VCARD_TITLE + vcardEscape(title) + VCARD_NEW_LINE);
            }
            
            if (validString(birthday)) {
                vcard.write(VCARD_BDAY + vcardEscape(birthday) + VCARD_NEW_LINE);
            }
            
            if (validString(note)) {
                vcard.write(VCARD_NOTE + vcardEscape(note) + VCARD_NEW_LINE);
            }
            
            vcard.write(VCARD_END);
            
        } catch (IOException e) {
            // Any write failure returns null, so a partly written file is never offered for
            // sharing.
            if (Util.DEBUG) {
                Log.d("TAG", "VCard IOException:" + e);
            }

            return null;
        } finally {
            // The writer is closed in every case, including the early return from the catch block.
            if (vcard != null) {
                Util.closeSilently(vcard);
            }
        }
        
        // ACTION_SEND with the vCard MIME type and the file's URI from Util.getUriForFile as
        // EXTRA_STREAM.
        share = new Intent(Intent.ACTION_SEND);
        share.setType("text/x-vcard");
        share.putExtra(Intent.EXTRA_STREAM, Util.getUriForFile(share, vcardFile));
        
        return TidbitAction.isSupported(share) ? new IntentAction(Resource.SHARE, share) : null;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public TidbitAction getCopyAction() {
        // Collects one labelled text entry per field through TidbitAction.addToCopyString, in a
        // fixed order, then joins them into a ClipboardAction. Returns null when nothing was
        // collected.
        ArrayList<String> copyString = new ArrayList<>();
        CameraApp instance = CameraApp.getInstance();
        // Localized delimiter placed between items of a list field such as names or URLs.
        String delimStr = instance.getString(R.string.aware_copy_delim_list);
        try {
            TidbitAction.addToCopyString(copyString,
                    instance.getString(R.string.aware_copy_contact_name), names, delimStr);

            TidbitAction.addToCopyString(copyString,
                    instance.getString(R.string.aware_copy_contact_nickname), nicknames,
                    delimStr);

            TidbitAction.addToCopyString(copyString,
                    instance.getString(R.string.aware_copy_contact_pronunciation), pronunciation);

            // Each number gets its type appended through the aware_copy_type format when a
            // non-empty type exists at the same index; otherwise EMPTY_STRING is appended.
            if (validArray(phoneNumbers)) {
                String[] phones = new String[phoneNumbers.length];
                for (int i = 0; i < phones.length; ++i) {
                    phones[i] = phoneNumbers[i]
                            + ((phoneTypes != null) && (i < phoneTypes.length) &&
                                    validString(phoneTypes[i]) ?
                                            String.format(
                                                    CameraApp.getInstance().getString(
                                                    R.string.aware_copy_type), phoneTypes[i]) :
                                                        EMPTY_STRING);
                }

                TidbitAction.addToCopyString(copyString,
                        instance.getString(R.string.aware_copy_number), phones, delimStr);
            }

            // Emails get the same type suffix treatment as phone numbers.
            if (validArray(emails)) {
                String[] emailArr = new String[emails.length];
                for (int i = 0; i < emailArr.length; ++i) {
                    emailArr[i] = emails[i]
                            + ((emailTypes != null) && (i < emailTypes.length) &&
                                    validString(emailTypes[i]) ?
                                            String.format(
                                                    CameraApp.getInstance().getString(
                                                    R.string.aware_copy_type), emailTypes[i]) :
                                                        EMPTY_STRING);
                }

                TidbitAction.addToCopyString(copyString,
                        instance.getString(R.string.aware_copy_email), emailArr, delimStr);
            }

            TidbitAction.addToCopyString(copyString,
                    instance.getString(R.string.aware_copy_contact_im), instantMessenger);

            TidbitAction.addToCopyString(copyString,
                    instance.getString(R.string.aware_copy_contact_note), note);

            // Addresses get the same suffix but are separated by NEW_LINE, so each address sits on
            // its own line.
            if (validArray(addresses)) {

                String[] addressArr = new String[addresses.length];
                for (int i = 0; i < addressArr.length; ++i) {
                    addressArr[i] = addresses[i]
                            + ((addressTypes != null) && (i < addressTypes.length) &&
                                    validString(addressTypes[i]) ?
                                            String.format(
                                                    CameraApp.getInstance().getString(
                                                            R.string.aware_copy_type),
                                                    addressTypes[i])
                                        :
                                            EMPTY_STRING);
                }

                TidbitAction.addToCopyString(copyString,
                        instance.getString(R.string.aware_copy_contact_address), addressArr, NEW_LINE);
            }

            TidbitAction.addToCopyString(copyString,
                    instance.getString(R.string.aware_copy_contact_company), org);
            
            TidbitAction.addToCopyString(copyString,
                    instance.getString(R.string.aware_copy_contact_title), title);

            TidbitAction.addToCopyString(copyString,
                    instance.getString(R.string.aware_copy_contact_birthday), birthday);

            TidbitAction.addToCopyString(copyString,
                    instance.getString(R.string.aware_copy_contact_url), urls, delimStr);

            TidbitAction.addToCopyString(copyString,
                    instance.getString(R.string.aware_copy_gps), geo, delimStr);
        } catch (NullPointerException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "NPE: " + e);
            }
        }
       
        String clipDataText = null;
        ClipboardAction clip = null;
        // Entries are joined with '\n', skipping the separator after the last entry or when an
        // entry already ends in a newline. For example, "A", "B\n", "C" gives "A\nB\nC".
        if (copyString.size() > 0) {
            StringBuilder copyBuilder = new StringBuilder();
            for (int i = 0; i < copyString.size(); ++i) {
                copyBuilder.append(copyString.get(i));
                if (i < copyString.size() - 1 &&
                        copyBuilder.charAt(copyBuilder.length() - 1) != '\n') {
                    copyBuilder.append('\n');
                }
            }
            clipDataText = copyBuilder.toString();
        }

        // The app name is used as the clip's label.
        String appCameraName = CameraApp.getInstance().getResources().getString(R.string.app_name);
        if (clipDataText != null) {
            clip = new ClipboardAction(
                    ClipData.newPlainText(appCameraName, clipDataText));
        }

        return clip;
    }

    /**
     * Evaluates if this contact has an associated url for navigation 
     * and if so returns a uri action to it
     * 
     * @return TidbitAction - the url action resource for this contact 
     */
    public TidbitAction getUrlAction() {
        // Only the first URL is offered. If it is empty, later URLs are not tried.
        if (validArray(urls) && validString(urls[0])) {
            return Url.getUrlAction(urls[0]);
        }
        return null;
    }

    /**
     * Gets the number of fields of content in this Contact
     * @return int - total number of fields of content
     */
    @Override
    public int getFieldsCount() {
        // Sums the array lengths and counts each non-null scalar once. Array entries are counted
        // even when null or empty, and a scalar counts even if it is an empty string. For example,
        // two phones, one email and an org give 4.
        int fieldsCount = 0;

        if (names != null) {
            fieldsCount += names.length;
        }
        if (nicknames != null) {
            fieldsCount += nicknames.length;
        }
        if (pronunciation != null) {
            fieldsCount++;
        }
        if (phoneNumbers != null) {
            fieldsCount += phoneNumbers.length;
        }
        if (emails != null) {
            fieldsCount += emails.length;
        }
        if (instantMessenger != null) {
            fieldsCount++;
        }
        if(note != null) {
            fieldsCount++;
        }
        if(addresses != null) {
            fieldsCount += addresses.length;
        }
        if(org != null) {
            fieldsCount++;
        }
        if(birthday != null) {
            fieldsCount++;
        }
        if(title != null) {
            fieldsCount++;
        }
        if(urls != null) {
            fieldsCount += urls.length;
        }
        if(geo != null) {
           fieldsCount += geo.length;
        }
        
        return fieldsCount;
    }
    
    @Override
    public String toString() {
        // Lists every field, including the type arrays; Arrays.toString prints "null" for arrays
        // that were never set.
        return "Contact{" +
                "names=" + Arrays.toString(names) +
                ", nicknames=" + Arrays.toString(nicknames) +
                ", pronunciation='" + pronunciation + '\'' +
                ", phoneNumbers=" + Arrays.toString(phoneNumbers) +
                ", phoneTypes=" + Arrays.toString(phoneTypes) +
                ", emails=" + Arrays.toString(emails) +
                ", emailTypes=" + Arrays.toString(emailTypes) +
                ", instantMessenger='" + instantMessenger + '\'' +
                ", note='" + note + '\'' +
                ", addresses=" + Arrays.toString(addresses) +
                ", addressTypes=" + Arrays.toString(addressTypes) +
                ", org='" + org + '\'' +
                ", birthday='" + birthday + '\'' +
                ", title='" + title + '\'' +
                ", urls=" + Arrays.toString(urls) +
                ", geo=" + Arrays.toString(geo) +
                '}';
    }

    /**
     * Escapes a value for a vCard property. For example, "a,b;c\" becomes "a\,b\;c\\", and
     * "x\r\ny" becomes "x\ny" with a literal backslash before the n.
     */
    public static String vcardEscape(String value) {
        // escape backslashes, commas and semicolons, then newlines
        for (int i = 0; i < VCARD_ESCAPE_CHARS.length(); i++) {
            String toEscape = VCARD_ESCAPE_CHARS.substring(i, i + 1);
            value = value.replace(toEscape, "\\" + toEscape);
        }
        // Newlines are replaced last so that the backslash this adds is not escaped again by the
        // loop above.
        value = value.replaceAll(VCARD_NEWLINE_SEARCH, VCARD_NEWLINE_REPLACE);
        return value;
    }

    /**
     * Checks only that the array is non-null and non-empty. Its entries may still be null or
     * empty, so callers check them one by one.
     */
    public static boolean validArray(Object[] a) {
        return a != null && a.length > 0;
    }

    /**
     * An empty string counts as invalid, the same as null.
     */
    public static boolean validString(String s) {
        return s != null && !s.isEmpty();
    }
}
