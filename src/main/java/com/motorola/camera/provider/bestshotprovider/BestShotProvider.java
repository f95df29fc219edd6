/*
 * A content provider that tells callers which special capture type a MediaStore item has,
 * describes each type, serves the matching icons as PNG files, and forgets an item's type on
 * delete. attachInfo builds the caller check, the URI matcher for the provider's own authority,
 * and four flags for which 360 editor and interact activities exist. A type query reads the
 * special_types_mapper table in TypeIDDatabase; on a miss it inspects the file name through
 * MediaStore, stores the result and reads it again. A data query returns one descriptive row whose
 * icon column points back at openFile, which renders and caches the icon. Every entry point except
 * onCreate first checks that the calling package is trusted.
 */
package com.motorola.camera.provider.bestshotprovider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Files;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.motorola.camera.R;
import com.motorola.camera.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BestShotProvider extends ContentProvider {

    /**
     * Holds the enum constant's name, "BestShotType", not the longer mType string that the table
     * stores and queries return.
     */
    public static final String SPECIAL_TYPE_BESTSHOT = SpecialType.BestShotType.name();

    /**
     * Returned in the activity package columns and used as the prefix of the four activity class
     * names below.
     */
    static final String PACKAGE_CAMERA_MOD = "com.motorola.cameramod";
    static final String CLASS_NAME_IMAGE_EDITOR = PACKAGE_CAMERA_MOD
            + ".edit360.image.Image360EditorActivity";
    static final String CLASS_NAME_VIDEO_EDITOR = PACKAGE_CAMERA_MOD
            + ".edit360.video.Video360EditorActivity";
    static final String CLASS_NAME_IMAGE_INTERACT = PACKAGE_CAMERA_MOD
            + ".edit360.image.Image360InteractActivity";
    static final String CLASS_NAME_VIDEO_INTERACT = PACKAGE_CAMERA_MOD
            + ".edit360.video.Video360InteractActivity";

    /**
     * loadIcon treats these two drawables specially: badge and dialog requests swap them for
     * ic_badge_360, and interact requests keep them but use the larger interact size.
     */
    public static final int IMAGE_360_INTERACT_ICON_RES = R.drawable.ic_immersive;
    public static final int VIDEO_360_INTERACT_ICON_RES = R.drawable.ic_play;

    /**
     * Each constant carries a string id; that id is what goes into the special_type_id column and
     * what query results return, and of turns it back into the constant.
     */
    public static enum SpecialType {
        Unknown("com.motorola.camera.SpecialType.Unknown"),
        None("com.motorola.camera.SpecialType.None"),
        BestShotType("com.motorola.camera.SpecialType.BestShotType"),
        OriginalType("com.motorola.camera.SpecialType.OriginalType"),
        Image360Type("com.motorola.camera.SpecialType.Image360Type"),
        Video360Type("com.motorola.camera.SpecialType.Video360Type"),
        RawType("com.motorola.camera.SpecialType.RawType"),
        ;

        private final String mType;

        /**
         * Lookup from string id to constant, sized to the number of constants. The static block
         * below runs after every constant is built, so values() is complete by then.
         */
        private static final Map<String, SpecialType> mTypeMap =
                new HashMap<String, SpecialType>(values().length);

        static {
            for (SpecialType type : values()) {
                mTypeMap.put(type.mType, type);
            }
        }

        SpecialType(final String type) {
            mType = type;
        }

        /**
         * Any string not in the map, including null (HashMap.get accepts null), maps to Unknown;
         * for example of("com.motorola.camera.SpecialType.RawType") gives RawType, while of("abc")
         * gives Unknown.
         */
        public static SpecialType of(String type) {
            SpecialType specialType = mTypeMap.get(type);
            if (specialType == null) {
                return Unknown;
            }
            return specialType;
        }
    }

    public static final String PATH_TYPE = "type";
    public static final String PATH_DATA = "data";
    public static final String PATH_ICON = "icon";
    public static final String PATH_DELETE = "delete";

    private static final String TAG = "BestShotProvider";

    /**
     * Appended to a column name to form a bound selection, e.g. "media_store_id=?", so the id is
     * passed as an argument instead of being spliced into the SQL.
     */
    private static final String SELECTION = "=?";

    private static final String[] TYPE_ID_PROJECTION = new String[] {
            "special_type_id",
    };

    /**
     * Column order matters: INDEX_ID and INDEX_DATA below read positions 0 and 1 of this
     * projection.
     */
    private static final String[] FILE_NAME_PROJECTION = new String[] {
            Files.FileColumns._ID,
            Files.FileColumns.DATA,
    };

    /**
     * Values of the configuration column in queryData; which one a 360 type gets depends on the
     * installed-activity flags.
     */
    private static final String CONFIGURATION_EDIT = "edit";
    private static final String CONFIGURATION_INTERACT = "interact";
    private static final String CONFIGURATION_BADGE = "badge";

    /**
     * Icon URIs built by getIconUri have the segments ["icon", "<resId>"], so segment 1 holds the
     * drawable resource id that loadIcon parses.
     */
    private static final int RESOURCE_ID_PATH_INDEX = 1;
    private static final int INDEX_ID = 0;
    private static final int INDEX_DATA = 1;

    /**
     * Parts of the cache file name in loadIcon, e.g. "3" + "-" + resId + ".png".
     */
    public static final String HYPHEN_SEP = "-";

    public static final String EXT_PNG = ".png";

    /**
     * The only column names queryData accepts; any other name in the projection makes it throw.
     */
    private static final String INTERACT_ACTIVITY_CLASS_NAME = "interact_activity_class_name";
    private static final String EDIT_ACTIVITY_CLASS_NAME = "edit_activity_class_name";
    private static final String SPECIAL_TYPE_ICON_URI = "special_type_icon_uri";
    private static final String SPECIAL_TYPE_CONFIGURATION = "configuration";
    private static final String SPECIAL_TYPE_DESCRIPTION = "special_type_description";
    private static final String SPECIAL_TYPE_NAME = "special_type_name";
    private static final String INTERACT_ACTIVITY_PACKAGE_NAME = "interact_activity_package_name";
    private static final String EDIT_ACTIVITY_PACKAGE_NAME = "edit_activity_package_name";

    // Appended to a path (PATH_TYPE, PATH_DATA) so that the match covers the
    // whole remaining segment of the uri.
    private static final String MATCH_REMAINDER = "/*";
    private static final String MATCH_PATH_TYPE = PATH_TYPE + MATCH_REMAINDER;
    private static final String MATCH_PATH_DATA = PATH_DATA + MATCH_REMAINDER;
    private static final String MATCH_PATH_DELETE_BY_ID = PATH_DELETE + "/#";

    /**
     * Codes returned by mUriMatcher; the three icon codes also become part of the cache file name,
     * so badge, dialog and interact renders of one drawable stay separate.
     */
    private static final int QUERY_TYPE = 1;
    private static final int QUERY_DATA = 2;
    private static final int LOAD_ICON_BADGE = 3;
    private static final int LOAD_ICON_DIALOG = 4;
    private static final int DELETE_BY_ID = 5;
    private static final int LOAD_ICON_INTERACT = 6;

    /**
     * openFile rejects any mode other than this exact string.
     */
    private static final String READ_MODE = "r";
    private static final String EXTERNAL_VOLUME = "external";

    /**
     * Everything from here down is set in attachInfo. The four flags are computed there once and
     * never refreshed by this class.
     */
    private String mAuthority;
    private UriMatcher mUriMatcher;
    private boolean mHas360ImageEditor;
    private boolean mHas360VideoEditor;
    private boolean mHas360ImageInteract;
    private boolean mHas360VideoInteract;

    private TrustedPartners mTrustedPartners;

    /**
     * Setup happens here rather than in onCreate because it needs info.authority. super.attachInfo
     * runs first so that getContext() works below; it also calls onCreate before these fields
     * exist, so onCreate must not use them.
     */
    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);

        // Trusted certificate strings come from a resource array; putting them in a set drops
        // duplicates.
        Set<String> trustedCerts = new HashSet<>(Arrays.asList(context.getResources().getStringArray(
                R.array.trusted_certificates)));

        mTrustedPartners = new TrustedPartners(context, trustedCerts);

        mAuthority = info.authority;

        // NO_MATCH is the root code, so a URI outside the registered patterns matches as -1 and
        // falls into the default branch of each switch.
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        mUriMatcher.addURI(mAuthority, MATCH_PATH_TYPE, QUERY_TYPE);
        mUriMatcher.addURI(mAuthority, MATCH_PATH_DATA, QUERY_DATA);
        mUriMatcher.addURI(mAuthority, BestShotProviderUtils.getBadgeIconPathMatchExpression(),
                LOAD_ICON_BADGE);
        mUriMatcher.addURI(mAuthority, BestShotProviderUtils.getDialogIconPathMatchExpression(),
                LOAD_ICON_DIALOG);
        mUriMatcher.addURI(mAuthority, BestShotProviderUtils.getInteractIconPathMatchExpression(),
                LOAD_ICON_INTERACT);
        mUriMatcher.addURI(mAuthority, MATCH_PATH_DELETE_BY_ID,
                DELETE_BY_ID);

        // Record once which 360 editor and interact activities are available; queryData uses these
        // flags for the configuration, package and class columns.
        mHas360ImageEditor = BestShotProviderUtils.has360ImageEditor(getContext());
        mHas360VideoEditor = BestShotProviderUtils.has360VideoEditor(getContext());
        mHas360ImageInteract = BestShotProviderUtils.has360ImageInteract(getContext());
        mHas360VideoInteract = BestShotProviderUtils.has360VideoInteract(getContext());
    }

    /**
     * Only the URI and projection are used; selection, selectionArgs and sortOrder are ignored. An
     * unmatched URI returns null instead of throwing.
     */
    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection,
                        @Nullable String selection, @Nullable String[] selectionArgs,
                        @Nullable String sortOrder) {

        validateCallingPackage();

        Cursor cursor;

        switch (mUriMatcher.match(uri)) {
            case QUERY_TYPE:
                cursor = queryType(uri);
                break;

            case QUERY_DATA:
                cursor = queryData(uri, projection);
                break;

            default:
                cursor = null;
                break;
        }

        return cursor;
    }

    /**
     * Opens the writable database because queryOrScanAndQuery may insert a mapping when the id has
     * no row yet.
     */
    private Cursor queryType(Uri uri) {
        if (Util.DEBUG) {
            Log.d(TAG, "Query type for uri = " + uri);
        }

        long mediaStoreId = BestShotProviderUtils.getMediaStoreIdFromQueryTypeUri(uri);

        // Despite its m prefix, this is a local variable, not a field.
        TypeIDDatabase mTypeIDDatabase = TypeIDDatabase.get(getContext());

        SQLiteDatabase writableDatabase = mTypeIDDatabase.getWritableDatabase();

        return queryOrScanAndQuery(writableDatabase, mediaStoreId);
    }

    /**
     * Always returns exactly one row, even for an unknown type, filled column by column according
     * to the requested projection. projection must not be null, since its length sizes the row.
     * Name and description cells stay null for types other than the four listed. For example, a
     * projection of {special_type_name, configuration} for Image360Type with an interact activity
     * present gives the image_360_name string and "interact".
     */
    private Cursor queryData(Uri uri, String[] projection) {
        if (Util.DEBUG) {
            Log.d(TAG, "Query data uri = " + uri);
        }

        String dataId = BestShotProviderUtils.getSpecialTypeIdFromQueryDataUri(uri);
        SpecialType specialType = SpecialType.of(dataId);
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];

        for (int i = 0; i < projection.length; ++i) {
            switch (projection[i]) {
                case SPECIAL_TYPE_NAME: {
                    if (specialType == SpecialType.BestShotType) {
                        row[i] = getContext().getString(R.string.best_shot_name);
                    } else if (specialType == SpecialType.OriginalType) {
                        row[i] = getContext().getString(R.string.original_shot_name);
                    } else if (specialType == SpecialType.Image360Type) {
                        row[i] = getContext().getString(R.string.image_360_name);
                    } else if (specialType == SpecialType.Video360Type) {
                        row[i] = getContext().getString(R.string.video_360_name);
                    }
                    break;
                }

                case SPECIAL_TYPE_DESCRIPTION: {
                    if (specialType == SpecialType.BestShotType) {
                        row[i] = getContext().getString(R.string.best_shot_desc_new);
                    } else if (specialType == SpecialType.OriginalType) {
                        row[i] = getContext().getString(R.string.orignal_shot_desc);
                    } else if (specialType == SpecialType.Image360Type) {
                        row[i] = getContext().getString(R.string.image_360_desc);
                    } else if (specialType == SpecialType.Video360Type) {
                        row[i] = getContext().getString(R.string.video_360_desc);
                    }
                    break;
                }

                // For 360 types the precedence is interact, then edit, then badge; with both an
                // image editor and an image interact activity, Image360Type reports "interact".
                // Types not listed get an empty string.
                case SPECIAL_TYPE_CONFIGURATION: {
                    if (specialType == SpecialType.BestShotType
                            || specialType == SpecialType.OriginalType) {
                        row[i] = CONFIGURATION_BADGE;
                    } else if (specialType == SpecialType.Image360Type) {
                        if (mHas360ImageInteract) {
                            row[i] = CONFIGURATION_INTERACT;
                        } else if (mHas360ImageEditor) {
                            row[i] = CONFIGURATION_EDIT;
                        } else {
                            row[i] = CONFIGURATION_BADGE;
                        }
                    } else if (specialType == SpecialType.Video360Type) {
                        if (mHas360VideoInteract) {
                            row[i] = CONFIGURATION_INTERACT;
                        } else if (mHas360VideoEditor) {
                            row[i] = CONFIGURATION_EDIT;
                        } else {
                            row[i] = CONFIGURATION_BADGE;
                        }
                    } else {
                        row[i] = "";
                    }
                    break;
                }

                // The cell holds the Uri.Builder object itself. The 360 types point at the
                // interact drawables, which loadIcon later swaps for the badge drawable on badge
                // or dialog requests. Other types get the integer -1.
                case SPECIAL_TYPE_ICON_URI: {
                    if (specialType == SpecialType.BestShotType
                            || specialType == SpecialType.OriginalType) {
                        row[i] = getIconUri(R.drawable.ic_just_shot_18dp);
                    } else if (specialType == SpecialType.Image360Type) {
                        row[i] = getIconUri(IMAGE_360_INTERACT_ICON_RES);
                    } else if (specialType == SpecialType.Video360Type) {
                        row[i] = getIconUri(VIDEO_360_INTERACT_ICON_RES);
                    } else {
                        row[i] = -1;
                    }
                    break;
                }

                // The package and class columns are filled only when the matching interact or
                // editor activity exists; otherwise they hold an empty string, never null.
                case INTERACT_ACTIVITY_PACKAGE_NAME: {
                    if ((specialType == SpecialType.Image360Type && mHas360ImageInteract)
                            || (specialType == SpecialType.Video360Type && mHas360VideoInteract)) {
                        row[i] = PACKAGE_CAMERA_MOD;
                    } else {
                        row[i] = "";
                    }
                    break;
                }

                case EDIT_ACTIVITY_PACKAGE_NAME: {
                    if ((specialType == SpecialType.Image360Type && mHas360ImageEditor)
                            || (specialType == SpecialType.Video360Type && mHas360VideoEditor)) {
                        row[i] = PACKAGE_CAMERA_MOD;
                    } else {
                        row[i] = "";
                    }
                    break;
                }

                case INTERACT_ACTIVITY_CLASS_NAME: {
                    if (specialType == SpecialType.Image360Type && mHas360ImageInteract) {
                        row[i] = CLASS_NAME_IMAGE_INTERACT;
                    } else if (specialType == SpecialType.Video360Type && mHas360VideoInteract) {
                        row[i] = CLASS_NAME_VIDEO_INTERACT;
                    } else {
                        row[i] = "";
                    }
                    break;
                }

                case EDIT_ACTIVITY_CLASS_NAME: {
                    if (specialType == SpecialType.Image360Type && mHas360ImageEditor) {
                        row[i] = CLASS_NAME_IMAGE_EDITOR;
                    } else if (specialType == SpecialType.Video360Type && mHas360VideoEditor) {
                        row[i] = CLASS_NAME_VIDEO_EDITOR;
                    } else {
                        row[i] = "";
                    }
                    break;
                }

                // Callers must request only the eight column names above; one unknown name fails
                // the whole query.
                default:
                    throw new IllegalArgumentException("Unrecognized column in projection: "
                            + projection[i]);
            }
        }
        cursor.addRow(row);

        return cursor;
    }

    private Uri.Builder getIconUri(int iconRes) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(mAuthority)
                .appendPath(BestShotProvider.PATH_ICON)
                .appendPath(String.valueOf(iconRes));
    }

    /**
     * A cached row wins. Unknown means no row (or an unrecognised stored id), which triggers a
     * scan, a write and a second read. Because the scan stores None for ordinary files, those
     * files are not scanned again. The result has one special_type_id column and no rows for None
     * or Unknown; for example Image360Type gives one row holding
     * "com.motorola.camera.SpecialType.Image360Type".
     */
    private Cursor queryOrScanAndQuery(SQLiteDatabase writableDatabase, long mediaStoreId) {
        SpecialType specialType = queryTypeFromDb(writableDatabase, mediaStoreId);

        if (specialType == SpecialType.Unknown) {
            scanUriAndUpdateDb(writableDatabase, mediaStoreId);
            specialType = queryTypeFromDb(writableDatabase, mediaStoreId);
        }

        if (Util.DEBUG) {
            Log.d(TAG, "Returning the type as " + specialType + " for " + mediaStoreId);
        }

        MatrixCursor cursor = new MatrixCursor(new String[] {
                "special_type_id",
        });

        if (specialType != SpecialType.None && specialType != SpecialType.Unknown) {
            cursor.addRow(new Object[] { specialType.mType });
        }

        return cursor;
    }

    /**
     * replace inserts, or overwrites an existing row on conflict. It stores the result even when
     * it is None, which is what lets later queries skip detection.
     */
    private void scanUriAndUpdateDb(SQLiteDatabase writableDatabase, long mediaStoreId) {
        SpecialType specialType = detectSpecialType(mediaStoreId);

        ContentValues values = new ContentValues();

        values.put("media_store_id", mediaStoreId);
        values.put("special_type_id", specialType.mType);

        writableDatabase.replace("special_types_mapper", null, values);
    }

    /**
     * Resolves the item's file path through the external Files table and tests it in a fixed
     * order; the first check that matches wins, so the 360 checks take precedence over the
     * best-shot checks. Per the code, hasBestShot gives OriginalType and hasAlternateShot gives
     * BestShotType. A missing row, a null cursor, a SecurityException or no match all give None.
     * This method never returns RawType.
     */
    private SpecialType detectSpecialType(long mediaStoreId) {
        ContentResolver contentResolver = getContext().getContentResolver();
        Uri fileUri = Files.getContentUri(EXTERNAL_VOLUME).buildUpon()
                .appendPath(String.valueOf(mediaStoreId))
                .build();

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(fileUri, FILE_NAME_PROJECTION, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String fileName = cursor.getString(INDEX_DATA);

                if (Util.DEBUG) {
                    Log.d(TAG, "Detecting SpecialType for " + fileName);
                }

                if (BestShotProviderUtils.isImage360(fileName)) {
                    return SpecialType.Image360Type;
                } else if (BestShotProviderUtils.isVideo360(fileName)) {
                    return SpecialType.Video360Type;
                } else if (BestShotProviderUtils.hasBestShot(fileName)) {
                    return SpecialType.OriginalType;
                } else if (BestShotProviderUtils.hasAlternateShot(fileName)) {
                    return SpecialType.BestShotType;
                }
            }
        } catch (SecurityException e) {
            Log.d(TAG, "Security exception while trying to query");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return SpecialType.None;
    }

    /**
     * Reads only the first matching row. It returns Unknown when no row exists, which callers use
     * as the "not yet scanned" signal.
     */
    private SpecialType queryTypeFromDb(SQLiteDatabase writableDatabase, long mediaStoreId) {
        SpecialType result = SpecialType.Unknown;

        Cursor cursor = writableDatabase.query("special_types_mapper",
                TYPE_ID_PROJECTION,
                "media_store_id" + SELECTION,
                new String[]{String.valueOf(mediaStoreId)}, null, null, null);

        try {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow("special_type_id");
                result = SpecialType.of(cursor.getString(columnIndex));
            }
        } finally {
            cursor.close();
        }

        return result;
    }

    /**
     * The caller check runs before the unsupported-operation exception, so an untrusted caller
     * gets a SecurityException here too.
     */
    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        validateCallingPackage();
        throw new UnsupportedOperationException();
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        validateCallingPackage();
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        validateCallingPackage();
        switch (mUriMatcher.match(uri)) {
            case DELETE_BY_ID:
                BestShotProviderUtils.checkArgument(selection == null);
                BestShotProviderUtils.checkArgument(selectionArgs == null);
                return handleDelete(uri.getLastPathSegment());
            default:
                throw new IllegalArgumentException("Unrecognized uri : " + uri);
        }
    }

    /**
     * The # in the delete pattern matches only numbers, so parseLong gets a numeric segment. The
     * type is read before the mapping is removed; after removal it would read as Unknown. The
     * method reports 1 whether or not a row existed.
     */
    private int handleDelete(String mediaStoreId) {
        TypeIDDatabase typeIDDatabase = TypeIDDatabase.get(getContext());
        SQLiteDatabase readableDatabase = typeIDDatabase.getReadableDatabase();
        SpecialType specialType = queryTypeFromDb(readableDatabase, Long.parseLong(mediaStoreId));
        // Below N the raw companion file is deleted here as well.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                && specialType == SpecialType.RawType) {
            deleteRawImage(mediaStoreId);
        }
        removeMappingFromDb(mediaStoreId);
        return 1;
    }

    /**
     * Derives the companion path by replacing ".jpg" in the stored path, e.g. /x/IMG_1.jpg becomes
     * /x/IMG_1.dng. It removes that path's MediaStore row first and logs unless exactly one row
     * went, then deletes the file on disk if it is still present.
     */
    private void deleteRawImage(String mediaStoreId) {
        String fileName = getFileName(mediaStoreId);
        if (fileName != null) {
            File f = new File(fileName.replace(".jpg", ".dng"));
            ContentResolver resolver = getContext().getContentResolver();
            int rc = resolver.delete(
                    MediaStore.Files.getContentUri(EXTERNAL_VOLUME),
                    MediaStore.Files.FileColumns.DATA + "=?",
                    new String[]{f.getAbsolutePath()});
            if (rc != 1) {
                Log.e(TAG, "Removal of raw file =  " + f.getName() + " from content provider failed");
            }
            if (f.exists()) {
                if (!f.delete()) {
                    Log.e(TAG, "Deletion of raw file " + f.getName() + " failed");
                }
            }
        }
    }

    /**
     * Returns the MediaStore DATA path for the id, or null when the row is missing or the query
     * throws SecurityException.
     */
    private String getFileName(String mediaStoreId) {
        ContentResolver contentResolver = getContext().getContentResolver();
        Uri fileUri = Files.getContentUri(EXTERNAL_VOLUME).buildUpon()
                .appendPath(String.valueOf(mediaStoreId))
                .build();

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(fileUri, FILE_NAME_PROJECTION, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(INDEX_DATA);
            }
        } catch (SecurityException e) {
            Log.d(TAG, "Security exception while trying to query");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Removes the mapping row so that a later type query for the same id rescans the file.
     */
    private void removeMappingFromDb(String mediaStoreId) {
        TypeIDDatabase typeIDDatabase = TypeIDDatabase.get(getContext());
        SQLiteDatabase writableDatabase = typeIDDatabase.getWritableDatabase();
        writableDatabase.delete("special_types_mapper",
                "media_store_id" + SELECTION,
                new String[]{mediaStoreId});
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        validateCallingPackage();
        throw new UnsupportedOperationException();
    }

    /**
     * Uses getCallingPackage(), the package of the current binder caller; any package the checker
     * rejects gets a bare SecurityException.
     */
    private void validateCallingPackage() {
        if (!mTrustedPartners.isTrustedApplication(getCallingPackage())) {
            throw new SecurityException();
        }
    }

    /**
     * Serves only read-only icon files. The URI is matched again inside the call to obtain the
     * code that loadIcon needs.
     */
    @Nullable
    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode)
            throws FileNotFoundException {
        validateCallingPackage();
        if (Util.DEBUG) {
            Log.d(TAG, "LoadIcon uri = " + uri);
        }

        if (!READ_MODE.equals(mode)) {
            throw new IllegalArgumentException("Unsupported mode: " + mode);
        }

        switch (mUriMatcher.match(uri)) {
            case LOAD_ICON_BADGE:
            case LOAD_ICON_DIALOG:
            case LOAD_ICON_INTERACT:
                return loadIcon(uri, mUriMatcher.match(uri));
            default:
                throw new IllegalArgumentException("Unrecognized format: " + uri);
        }
    }

    /**
     * Renders the icon once into the cache directory and reuses the file afterwards. The file name
     * combines the match code and the final drawable id; for example, a dialog request for
     * ic_immersive is swapped to ic_badge_360 and cached as "4-<ic_badge_360 id>.png".
     */
    @Nullable
    private ParcelFileDescriptor loadIcon(Uri uri, int matchedUri) throws FileNotFoundException {
        String iconResource = uri.getPathSegments().get(RESOURCE_ID_PATH_INDEX);

        int drawableResId = Integer.parseInt(iconResource);
        int dimensionResId = R.dimen.badge_icon_size;

        // Only the two 360 interact drawables are remapped; any other id keeps its drawable and
        // the badge size.
        if (drawableResId == R.drawable.ic_immersive || drawableResId == R.drawable.ic_play) {
            if (matchedUri == LOAD_ICON_BADGE || matchedUri == LOAD_ICON_DIALOG) {
                drawableResId = R.drawable.ic_badge_360;
            } else {
                dimensionResId = R.dimen.interact_icon_size;
            }
        }

        String path = String.valueOf(matchedUri) + HYPHEN_SEP + String.valueOf(drawableResId)
                + EXT_PNG;

        File file = new File(getContext().getCacheDir(), path);

        // The drawable must be a BitmapDrawable for this cast and for getBitmap below.
        if (!file.exists()) {
            BitmapDrawable drawable = (BitmapDrawable) getContext().getDrawable(drawableResId);

            int dimension = getContext().getResources().getDimensionPixelSize(dimensionResId);

            // Scales to a square of the chosen dimension without filtering.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(drawable.getBitmap(), dimension,
                    dimension, false);

            // The dialog variant redraws the scaled icon onto a same-sized bitmap through the
            // matrix below, so only its shape in black remains.
            if (matchedUri == LOAD_ICON_DIALOG) {
                Bitmap blackBitmap = Bitmap.createBitmap(scaledBitmap.getWidth(),
                        scaledBitmap.getHeight(), scaledBitmap.getConfig());
                Canvas c = new Canvas(blackBitmap);

                Paint paint = new Paint();

                ColorMatrix colorMatrix = new ColorMatrix();

                // Keeps only the alpha channel, painting the icon black.
                float[] colorTransformer = new float[] {
                        0, 0, 0, 0, 0, // r
                        0, 0, 0, 0, 0, // g
                        0, 0, 0, 0, 0, // b
                        0, 0, 0, 1, 0, // a
                };
                colorMatrix.set(colorTransformer);

                paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));

                c.drawBitmap(scaledBitmap, 0, 0, paint);
                scaledBitmap = blackBitmap;
            }

            // Writes are serialised on the provider so that concurrent binder calls do not write a
            // cache file at the same time. PNG is lossless, so the quality value of 100 has no
            // effect. IOExceptions are rethrown as FileNotFoundException to fit openFile's
            // signature.
            synchronized (this) {
                BufferedOutputStream bufferedOutputStream = null;
                try {
                    bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
                    scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, bufferedOutputStream);
                } catch (IOException e) {
                    throw new FileNotFoundException(e.getMessage());
                } finally {
                    Util.closeSilently(bufferedOutputStream);
                }
            }
        }

        // Hands the caller a read-only descriptor on the cached PNG.
        return ParcelFileDescriptor
                .open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Has nothing to do because attachInfo does all setup; returning true marks the provider as
     * loaded.
     */
    @Override
    public boolean onCreate() {
        return true;
    }
}
