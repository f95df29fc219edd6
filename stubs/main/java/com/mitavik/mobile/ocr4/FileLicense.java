/*
 * Stand-in for the Mitavik OCR engine SDK (com.mitavik.mobile.ocr4, a licensed native library, not
 * served here), written from its callers in the camera app.
 */
package com.mitavik.mobile.ocr4;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A licence read from a file of a DataSource. This stand-in can't verify a licence, so it always
 * refuses: the engine never starts.
 */
public class FileLicense extends License {
    private final byte[] mLicense;
    private final String mAppId;

    /**
     * @throws IOException when the licence file can't be read (e.g. it is missing)
     */
    public FileLicense(DataSource source, String fileName, String appId) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = source.open(fileName)) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        mLicense = out.toByteArray();
        mAppId = appId;
    }

    @Override
    void check() throws BadLicenseException {
        throw new BadLicenseException("Licence for " + mAppId + " can't be verified");
    }
}
