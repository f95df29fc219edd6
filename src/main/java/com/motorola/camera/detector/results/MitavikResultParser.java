/*
 * Turns a business-card recognition result into a Tidbit wrapping a Contact, or returns null when
 * the card is not usable. Recognized fields are sorted into lists by type and copied into the
 * Contact, and then two checks must both pass. The card needs a name or a non-empty company, and
 * it needs a way to reach the person: a valid first phone number, any email or any URL.
 * validatePhone does the phone check with libphonenumber and is also public for other callers.
 */
package com.motorola.camera.detector.results;

import android.os.SystemClock;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.motorola.camera.Util;
import com.motorola.camera.analytics.AlwaysAwareData;
import com.motorola.camera.detector.MocrBusinessCardExt;
import com.motorola.camera.detector.results.tidbit.Contact;
import com.motorola.camera.detector.results.tidbit.Tidbit;

import java.util.ArrayList;
import java.util.Locale;

public class MitavikResultParser {
    private static final String TAG = MitavikResultParser.class.getSimpleName();

    /**
     * Region codes tried in order, after the device locale, for numbers without a leading '+'. The
     * first region under which the number parses as valid wins.
     */
    private static final String[] VALID_REGIONS = {
        "BR",
        "US",
        "GB",
        "ES",
        "IN",
        "CA",
        "DE",
        "AU",
        "FR"
    };

    private MitavikResultParser() {};

    public static Tidbit createTidbit(MocrBusinessCardExt result) {
        return parseResult(result);
    }

    private static Tidbit parseResult(MocrBusinessCardExt result) {
        if (Util.VERBOSE) Log.v(TAG, "Decoded bCard text: \n === BEGIN === \n "
                + result.toString() + "\n === END ===");

        // Initialize all the containers
        Contact contact = new Contact();
        // Phones and phoneTypes are filled in pairs, as are emails and emailTypes, so index i of
        // one always describes index i of the other. For example, a Fax field then a Phone field
        // give phones [fax, phone] and phoneTypes ["Fax", "Work"].
        ArrayList<String> phones, phoneTypes, emails, emailTypes, addresses, urls, names;
        phones = new ArrayList<String>();
        phoneTypes = new ArrayList<String>();
        addresses = new ArrayList<String>();
        urls = new ArrayList<String>();
        emails = new ArrayList<String>();
        emailTypes = new ArrayList<String>();
        names = new ArrayList<String>();

        // Prepare the data
        for (MocrBusinessCardExt.MocrBcrFieldExt field : result.getFields()) {
            switch (field.type) {
                case Address:
                    addresses.add(field.text);
                    break;
                // Company and Job keep only the last field of their type, while the other types
                // accumulate in order.
                case Company:
                    contact.org = field.text;
                    break;
                case Email:
                    emails.add(field.text);
                    emailTypes.add("Work");
                    break;
                case Fax:
                    phones.add(field.text);
                    phoneTypes.add("Fax");
                    break;
                case Mobile:
                    phones.add(field.text);
                    phoneTypes.add("Mobile");
                    break;
                case Phone:
                    phones.add(field.text);
                    phoneTypes.add("Work");
                    break;
                case Web:
                    urls.add(field.text);
                    break;
                case Job:
                    contact.title = field.text;
                    break;
                case Name:
                    names.add(field.text);
                    break;
                default:
                    // Other field types are ignored.
            }
        }

        // Arrays are assigned only for non-empty lists, so a Contact field with no recognized
        // entries keeps the value Contact gives it.
        if (!phones.isEmpty()) {
            contact.phoneNumbers = phones.toArray(new String[phones.size()]);
            contact.phoneTypes = phoneTypes.toArray(new String[phoneTypes.size()]);
        }

        if (!emails.isEmpty()) {
            contact.emails = emails.toArray(new String[emails.size()]);
            contact.emailTypes = emailTypes.toArray(new String[emailTypes.size()]);
        }

        if (!urls.isEmpty()) {
            contact.urls = urls.toArray(new String[urls.size()]);
        }

        if (!addresses.isEmpty()) {
            contact.addresses = addresses.toArray(new String[addresses.size()]);
        }

        if (!names.isEmpty()) {
            contact.names = names.toArray(new String[names.size()]);
        }

        boolean validBusinessCard = !names.isEmpty()
                || (contact.org != null && !contact.org.isEmpty());

        // Only the first phone is checked. The blank test must come before validatePhone, which
        // calls charAt(0) on the trimmed string and would throw StringIndexOutOfBoundsException on
        // an empty one.
        boolean validContact = (!phones.isEmpty() && !phones.get(0).trim().isEmpty()
                && validatePhone(phones.get(0)))
                || !emails.isEmpty() || !urls.isEmpty();

        Tidbit tidbit = null;
        if (validBusinessCard && validContact) {
            // When names is empty, validBusinessCard has already required org to be non-null and
            // non-empty, so the fallback caption is usable.
            String caption = names.isEmpty() ? contact.org : names.get(0);

            tidbit = new Tidbit(caption.length());
            tidbit.mData = contact;
            tidbit.mSource = 1;
            tidbit.mAlwaysAwareData.setType(AlwaysAwareData.OBJECT_SOURCE.BUSINESS_CARD,
                    AlwaysAwareData.OBJECT_CONTENT.CONTACT);
            if (Util.DEBUG) Log.d(TAG, "Contact: " + contact);
        }

        return tidbit;
    }

    /**
     * Returns true if the number is valid under some region. A leading '+' means the number
     * carries its own country code, so it is parsed with no default region. Otherwise the device's
     * country is tried first, then each VALID_REGIONS entry, and parse failures are swallowed so
     * the next region is tried. The caller must pass a string with a non-whitespace character,
     * since charAt(0) of an empty trimmed string throws. Timing is measured and logged only when
     * Util.DEBUG is set; otherwise startTime stays 0.
     */
    public static boolean validatePhone(String phone) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        long startTime = 0;
        if (Util.DEBUG) startTime = SystemClock.elapsedRealtime();
        if (phone.trim().charAt(0) == '+') {
            if (Util.DEBUG) Log.d(TAG, "Validating against country code.");
            try {
                return phoneUtil.isValidNumber(phoneUtil.parse(phone, null));
            } catch (NumberParseException e) {
                return false;
            }
        } else {
            // first take a look at the default locale
            try {
                String defaultRegion = Locale.getDefault().getCountry();
                if (Util.DEBUG) Log.d(TAG, "Validating current locale: " + defaultRegion);
                // If the device's country also appears in VALID_REGIONS and this attempt fails,
                // the number is parsed under that region a second time in the loop below.
                if (phoneUtil.isValidNumber(phoneUtil.parse(phone, defaultRegion))) {
                    if (Util.DEBUG) {
                        long stopTime = SystemClock.elapsedRealtime();
                        Log.d(TAG, "Number: " + phone + " Validated for locale: " + defaultRegion +
                                "time taken: " + (stopTime - startTime));
                    }
                    return true;
                }
            } catch (NumberParseException e) {
            }

            for (String region : VALID_REGIONS) {
                if (Util.DEBUG) Log.d(TAG, "Validating locale: " + region);
                try {
                    if (phoneUtil.isValidNumber(phoneUtil.parse(phone, region))) {
                        if (Util.DEBUG) {
                            long stopTime = SystemClock.elapsedRealtime();
                            Log.d(TAG, "Number: " + phone + " Validated for locale: " + region +
                                    "time taken: " + (stopTime - startTime));
                        }
                        return true;
                    }
                } catch (NumberParseException e) {
                }
            }

            if (Util.DEBUG) {
                long stopTime = SystemClock.elapsedRealtime();
                Log.d(TAG, "Validation failed, time taken: " + (stopTime - startTime));
            }
            return false;
        }
    }
}
