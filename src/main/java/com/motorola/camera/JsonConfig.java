/*
 * Loads a raw resource fully into memory, decodes it as UTF-8 and parses it as one JSON object.
 * Any lookup, read or parse failure is logged and gives an empty object, so callers never receive
 * null.
 */
package com.motorola.camera;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a JSON configuration stored as a raw resource.
 */
public class JsonConfig {
    private static final String TAG = JsonConfig.class.getSimpleName();

    private JsonConfig() {
    }

    /**
     * @return the parsed config, or an empty object when it cannot be read or parsed
     */
    public static JSONObject getConfig(Context context, int rawResId) {
        InputStream in = null;
        // A missing resource id throws Resources.NotFoundException before in is assigned, which is
        // why the finally block must accept null.
        try {
            in = context.getResources().openRawResource(rawResId);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // An empty file or a top-level JSON array throws JSONException, and the caller gets
            // the empty object.
            return new JSONObject(out.toString("UTF-8"));
        } catch (IOException | JSONException | Resources.NotFoundException e) {
            Log.w(TAG, "cannot read config " + rawResId, e);
            return new JSONObject();
        } finally {
            Util.closeSilently(in);
        }
    }
}
