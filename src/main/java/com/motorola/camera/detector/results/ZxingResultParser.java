/*
 * Converts a zxing barcode Result into a Tidbit. createTidbit sets the key, raw text, format and
 * 1D/2D source, then either keeps the raw scan for another app or maps zxing's parsed type to a
 * tidbit data class through parse. getContent and getSource then label the tidbit's
 * AlwaysAwareData with the format and kind of content, so analytics follow the parsed type in both
 * modes. Every method is static and works only on its arguments and the tidbit it fills.
 */
package com.motorola.camera.detector.results;

import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.CalendarParsedResult;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ISBNParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ProductParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.SMSParsedResult;
import com.google.zxing.client.result.TelParsedResult;
import com.google.zxing.client.result.TextParsedResult;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.client.result.VINParsedResult;
import com.google.zxing.client.result.WifiParsedResult;
import com.motorola.camera.Util;
import com.motorola.camera.analytics.AlwaysAwareData.OBJECT_CONTENT;
import com.motorola.camera.analytics.AlwaysAwareData.OBJECT_SOURCE;
import com.motorola.camera.detector.results.tidbit.Contact;
import com.motorola.camera.detector.results.tidbit.Event;
import com.motorola.camera.detector.results.tidbit.Geo;
import com.motorola.camera.detector.results.tidbit.ITidbitData;
import com.motorola.camera.detector.results.tidbit.Message;
import com.motorola.camera.detector.results.tidbit.Product;
import com.motorola.camera.detector.results.tidbit.RawData;
import com.motorola.camera.detector.results.tidbit.Text;
import com.motorola.camera.detector.results.tidbit.Tidbit;
import com.motorola.camera.detector.results.tidbit.Url;
import com.motorola.camera.detector.results.tidbit.WifiAp;

import java.util.Date;
import java.util.Locale;

/**
 * Turns a zxing barcode Result into a Tidbit. It never returns null: a code it can't classify
 * becomes a Text tidbit. The tidbit key is the hash of the code's text, so the same code seen again
 * gives the same key.
 */
public final class ZxingResultParser {
    private static final String TAG = ZxingResultParser.class.getSimpleName();

    /** What zxing reports for a Wi-Fi code without a T: (security) field. */
    private static final String WIFI_NO_PASSWORD = "nopass";

    /**
     * Only static helpers; not instantiated.
     */
    private ZxingResultParser() {}

    /**
     * @param serviceMode true when another app asked for the scan: the tidbit then holds the raw
     *        result (RawData) to return to that app
     */
    public static Tidbit createTidbit(Result result, boolean serviceMode) {
        BarcodeFormat format = result.getBarcodeFormat();
        // Keys by String.hashCode of the text, so two scans of the same text share a key and two
        // different texts can share one too; with no text the key is 0.
        Tidbit tidbit = new Tidbit(result.getText() != null ? result.getText().hashCode() : 0);
        tidbit.mRawText = result.getText();
        tidbit.mBarcodeFormat = format;
        // A null format is not in the 2D list, so it is counted as 1D.
        tidbit.mSource = is2DCode(format) ? Tidbit.SOURCE_2D_CODE : Tidbit.SOURCE_1D_CODE;

        // Parsed even in service mode, because getContent below needs the parsed type for
        // analytics.
        ParsedResult parsed = ResultParser.parseResult(result);
        if (serviceMode) {
            // The text, bytes and metadata are handed over as zxing produced them, so the
            // requesting app gets what was decoded rather than a mapped tidbit.
            RawData raw = new RawData();
            raw.mText = result.getText();
            raw.mRawBytes = result.getRawBytes();
            raw.mMetadata = result.getResultMetadata();
            raw.mFormat = format;
            tidbit.mData = raw;
        } else {
            parse(parsed, tidbit);
        }
        // Runs in both modes after mData is set, so a service-mode scan of a URL still records URI
        // content.
        tidbit.mAlwaysAwareData.setType(getSource(format), getContent(parsed));
        if (Util.DEBUG) Log.d(TAG, "Zxing tidbit: " + tidbit);
        return tidbit;
    }

    /**
     * Sets tidbit.mData from the parsed result.
     */
    private static void parse(ParsedResult parsed, Tidbit tidbit) {
        ITidbitData data;
        // The cast in each case relies on zxing returning the subclass that matches getType(); the
        // default case needs no cast.
        switch (parsed.getType()) {
            case ADDRESSBOOK: {
                AddressBookParsedResult ab = (AddressBookParsedResult) parsed;
                Contact contact = new Contact();
                contact.names = ab.getNames();
                contact.nicknames = ab.getNicknames();
                contact.pronunciation = ab.getPronunciation();
                contact.phoneNumbers = ab.getPhoneNumbers();
                // Phone types are translated into Contact labels, while email and address types
                // are passed through as they are.
                contact.phoneTypes = getPhoneTypes(ab.getPhoneTypes());
                contact.emails = ab.getEmails();
                contact.emailTypes = ab.getEmailTypes();
                contact.instantMessenger = ab.getInstantMessenger();
                contact.note = ab.getNote();
                contact.addresses = ab.getAddresses();
                contact.addressTypes = ab.getAddressTypes();
                contact.org = ab.getOrg();
                contact.birthday = ab.getBirthday();
                contact.title = ab.getTitle();
                contact.urls = ab.getURLs();
                contact.geo = ab.getGeo();
                data = contact;
                break;
            }
            case TEL: {
                Contact contact = new Contact();
                // A TEL code gives a single number, wrapped in a one-element array so it fills the
                // same field as vCard numbers.
                contact.phoneNumbers = new String[] { ((TelParsedResult) parsed).getNumber() };
                data = contact;
                break;
            }
            case EMAIL_ADDRESS: {
                EmailAddressParsedResult email = (EmailAddressParsedResult) parsed;
                Message message = new Message();
                String[] tos = email.getTos();
                // Only the first recipient is kept, so with tos {a, b} the message goes to a
                // alone; an empty or missing list leaves email null.
                message.email = (tos != null && tos.length > 0) ? tos[0] : null;
                message.subject = email.getSubject();
                message.body = email.getBody();
                data = message;
                break;
            }
            case SMS: {
                SMSParsedResult sms = (SMSParsedResult) parsed;
                Message message = new Message();
                // Unlike email, SMS keeps every number, with the vias passed alongside as zxing
                // gives them.
                message.numbers = sms.getNumbers();
                message.vias = sms.getVias();
                message.subject = sms.getSubject();
                message.body = sms.getBody();
                data = message;
                break;
            }
            case GEO: {
                GeoParsedResult geoResult = (GeoParsedResult) parsed;
                Geo geo = new Geo();
                geo.latitude = geoResult.getLatitude();
                geo.longitude = geoResult.getLongitude();
                geo.altitude = geoResult.getAltitude();
                data = geo;
                break;
            }
            case CALENDAR: {
                CalendarParsedResult calendar = (CalendarParsedResult) parsed;
                Event event = new Event();
                event.summary = calendar.getSummary();
                event.start = new Date(calendar.getStartTimestamp());
                event.startAllDay = calendar.isStartAllDay();
                // zxing gives -1 when the event has no end, and then end and endAllDay are left
                // unset.
                if (calendar.getEndTimestamp() != -1) {
                    event.end = new Date(calendar.getEndTimestamp());
                    event.endAllDay = calendar.isEndAllDay();
                }
                event.location = calendar.getLocation();
                event.organizer = calendar.getOrganizer();
                event.attendees = calendar.getAttendees();
                event.description = calendar.getDescription();
                // Coordinates are copied only when both are numbers: a latitude of 48.1 with a NaN
                // longitude stores neither.
                if (!Double.isNaN(calendar.getLatitude()) && !Double.isNaN(calendar.getLongitude())) {
                    event.latitude = calendar.getLatitude();
                    event.longitude = calendar.getLongitude();
                }
                data = event;
                break;
            }
            case WIFI: {
                WifiParsedResult wifi = (WifiParsedResult) parsed;
                WifiAp wifiAp = new WifiAp();
                wifiAp.ssid = wifi.getSsid();
                wifiAp.password = wifi.getPassword();
                // A code without a security type gets "nopass", so a Wi-Fi tidbit never has a null
                // encryption.
                wifiAp.networkEncryption = wifi.getNetworkEncryption() != null
                        ? wifi.getNetworkEncryption() : WIFI_NO_PASSWORD;
                wifiAp.hidden = wifi.isHidden();
                data = wifiAp;
                break;
            }
            case PRODUCT: {
                Product product = new Product();
                product.productId = ((ProductParsedResult) parsed).getProductID();
                data = product;
                break;
            }
            // Product codes and ISBNs both become a Product; only the analytics content from
            // getContent tells them apart.
            case ISBN: {
                Product product = new Product();
                product.productId = ((ISBNParsedResult) parsed).getISBN();
                data = product;
                break;
            }
            case VIN: {
                // A VIN has no data class of its own and is offered as plain Text.
                Text text = new Text();
                text.text = ((VINParsedResult) parsed).getVIN();
                data = text;
                break;
            }
            case URI: {
                Url url = new Url();
                url.url = ((URIParsedResult) parsed).getURI();
                data = url;
                break;
            }
            default: {
                // TEXT, and any other type, is offered as plain text.
                Text text = new Text();
                // getDisplayResult gives text for any type; it is replaced by the text itself when
                // the result is a TextParsedResult.
                text.text = parsed.getDisplayResult();
                if (parsed instanceof TextParsedResult) {
                    TextParsedResult textResult = (TextParsedResult) parsed;
                    text.text = textResult.getText();
                    if (textResult.getLanguage() != null) {
                        // A malformed language tag gives an undetermined Locale rather than an
                        // exception, as Locale.forLanguageTag does.
                        text.locale = Locale.forLanguageTag(textResult.getLanguage());
                    }
                }
                data = text;
                break;
            }
        }
        // Every case assigns data, so mData is always replaced here.
        tidbit.mData = data;
    }

    /**
     * Branches on the same types as parse, and anything unlisted is TEXT in both, so the two
     * switches must be changed together.
     */
    private static OBJECT_CONTENT getContent(ParsedResult parsed) {
        switch (parsed.getType()) {
            case ADDRESSBOOK:
                return OBJECT_CONTENT.CONTACT;
            case TEL:
                return OBJECT_CONTENT.PHONE_NUMBER;
            case EMAIL_ADDRESS:
            // Email and SMS share MESSAGE content, as both become a Message tidbit.
            case SMS:
                return OBJECT_CONTENT.MESSAGE;
            case GEO:
                return OBJECT_CONTENT.LOCATION;
            case CALENDAR:
                return OBJECT_CONTENT.CALENDAR_EVENT;
            case WIFI:
                return OBJECT_CONTENT.WIFI;
            case PRODUCT:
                return OBJECT_CONTENT.PRODUCT;
            case ISBN:
                return OBJECT_CONTENT.ISBN;
            case VIN:
                return OBJECT_CONTENT.VIN;
            case URI:
                return OBJECT_CONTENT.URI;
            default:
                return OBJECT_CONTENT.TEXT;
        }
    }

    /**
     * The formats counted as 2D; any other format, null included, is 1D.
     */
    private static boolean is2DCode(BarcodeFormat format) {
        return format == BarcodeFormat.QR_CODE || format == BarcodeFormat.DATA_MATRIX
                || format == BarcodeFormat.AZTEC || format == BarcodeFormat.PDF_417
                || format == BarcodeFormat.MAXICODE;
    }

    /**
     * Maps the format to the OBJECT_SOURCE constant of the same name, so a zxing format with no
     * constant of that name reads as UNKNOWN.
     */
    private static OBJECT_SOURCE getSource(BarcodeFormat format) {
        if (format == null) {
            return OBJECT_SOURCE.UNKNOWN;
        }
        // EAN_8 has no constant of its own and is reported as EAN.
        if (format == BarcodeFormat.EAN_8) {
            return OBJECT_SOURCE.EAN;
        }
        try {
            return OBJECT_SOURCE.valueOf(format.name());
        } catch (IllegalArgumentException e) {
            return OBJECT_SOURCE.UNKNOWN;
        }
    }

    /**
     * Maps vCard phone types to the labels Contact knows (Home, Mobile, Work, Fax); other types
     * are kept as they are.
     */
    private static String[] getPhoneTypes(String[] types) {
        // A null list stays null rather than becoming an empty array.
        if (types == null) {
            return null;
        }
        String[] labels = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            // Upper-cased in English so that matching doesn't depend on the device locale, such as
            // Turkish with its dotless i.
            String type = types[i] != null ? types[i].toUpperCase(Locale.ENGLISH) : null;
            if (type == null) {
                labels[i] = null;
            } else if (type.contains("FAX")) {
                labels[i] = Contact.TYPE_FAX;
            } else if (type.contains("CELL")) {
                labels[i] = Contact.TYPE_MOBILE;
            } else if (type.contains("WORK")) {
                labels[i] = Contact.TYPE_WORK;
            } else if (type.contains("HOME")) {
                labels[i] = Contact.TYPE_HOME;
            } else {
                // An unmatched type keeps its original casing, not the upper-cased copy.
                labels[i] = types[i];
            }
        }
        return labels;
    }
}
