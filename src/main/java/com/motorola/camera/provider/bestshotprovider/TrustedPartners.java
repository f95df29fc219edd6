/*
 * Checks callers of the best-shot provider against a set of certificate digests. The constructor
 * normalizes each configured digest once. isTrustedApplication then fetches the calling package's
 * signing certificates, hashes each one with SHA-256 into lowercase hex and looks it up in that
 * set, and one matching signature is enough. A null package name is judged by the calling uid
 * instead. Unknown packages and packages without signatures are refused.
 */
package com.motorola.camera.provider.bestshotprovider;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.Process;
import android.util.Log;

import com.motorola.camera.Util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Decides which applications may use the provider: those signed with one of the trusted
 * certificates. A certificate is given as the SHA-256 digest of its encoded form, in hex; case
 * and ':' separators are ignored, so "AB:CD:..." and "abcd..." match the same certificate.
 */
public class TrustedPartners {
    private static final String TAG = TrustedPartners.class.getSimpleName();

    private final Context mContext;
    /**
     * Holds only normalized lowercase hex with no separators, the same form that digest produces,
     * so set lookups match directly.
     */
    private final Set<String> mTrustedCerts = new HashSet<String>();

    public TrustedPartners(Context context, Set<String> trustedCerts) {
        mContext = context;
        for (String cert : trustedCerts) {
            // Normalizing once here means check time needs no conversion; for example " AB:CD "
            // becomes "abcd".
            mTrustedCerts.add(normalize(cert));
        }
    }

    /**
     * A call from this process carries no calling package; it is trusted only when it comes from
     * this application's own uid.
     */
    public boolean isTrustedApplication(String callingPackage) {
        if (callingPackage == null) {
            // Outside an incoming binder call, getCallingUid returns this process's own uid, so a
            // local call passes this check.
            return Binder.getCallingUid() == Process.myUid();
        }
        try {
            // GET_SIGNATURES fills info.signatures with the package's signing certificates, and
            // any one of them may match.
            PackageInfo info = mContext.getPackageManager().getPackageInfo(callingPackage,
                    PackageManager.GET_SIGNATURES);
            if (info.signatures != null) {
                for (Signature signature : info.signatures) {
                    if (mTrustedCerts.contains(digest(signature))) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package name falls through to the refusal below.
            if (Util.DEBUG) Log.d(TAG, "unknown calling package " + callingPackage);
        }
        if (Util.DEBUG) Log.d(TAG, "untrusted calling package " + callingPackage);
        return false;
    }

    private static String digest(Signature signature) {
        try {
            // Hashes the certificate's encoded bytes. Each byte then becomes two lowercase hex
            // digits (negative bytes are printed unsigned), so the result is always 64 characters.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has SHA-256.
            throw new IllegalStateException(e);
        }
    }

    private static String normalize(String cert) {
        return cert.replace(":", "").trim().toLowerCase(Locale.US);
    }
}
