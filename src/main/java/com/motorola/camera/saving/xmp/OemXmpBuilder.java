/*
 * Collects burst and special-type values through its setters and turns them into an XMPMeta under
 * the GCamera namespace when build is called. build first registers that namespace, so the
 * properties serialize with the GCamera prefix. It then adds only the fields that hold a value.
 * Each build call creates a new XMPMeta from the current fields, so the builder can be reused
 * after changing a setter.
 */
package com.motorola.camera.saving.xmp;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;

/**
 * Builds the camera XMP that galleries read to group a burst and to find a special type: the
 * burst id, whether the shot is the burst's primary, and the special type id that the app's
 * BestShotProvider answers for (its data/&lt;id&gt; path).
 */
public class OemXmpBuilder {
    static final String NAMESPACE_URI = "http://ns.google.com/photos/1.0/camera/";
    static final String NAMESPACE_PREFIX = "GCamera";
    static final String BURST_ID = "BurstID";
    static final String BURST_PRIMARY = "BurstPrimary";
    static final String SPECIAL_TYPE_ID = "SpecialTypeID";

    /** BestShotProvider.SpecialType ids are this prefix followed by the type's name. */
    static final String SPECIAL_TYPE_PREFIX = "com.motorola.camera.SpecialType.";

    private String mSpecialTypeId;
    private String mBurstId;
    /**
     * Defaults to false, so a builder that is never marked primary leaves BurstPrimary out.
     */
    private boolean mIsPrimaryInBurst;

    public OemXmpBuilder() {
    }

    /**
     * @param specialTypeName a BestShotProvider.SpecialType name, e.g.
     *        BestShotProvider.SPECIAL_TYPE_BESTSHOT; the XMP carries its full type id
     */
    public void setSpecialTypeId(String specialTypeName) {
        // The name is appended to the prefix as is; for example, a name Foo gives
        // com.motorola.camera.SpecialType.Foo.
        mSpecialTypeId = SPECIAL_TYPE_PREFIX + specialTypeName;
    }

    public void setBurstId(String burstId) {
        mBurstId = burstId;
    }

    public void setIsPrimaryInBurst(boolean isPrimary) {
        mIsPrimaryInBurst = isPrimary;
    }

    /**
     * Only the values that were set are written; BurstPrimary is written (as 1) only for the
     * primary shot.
     */
    public XMPMeta build() throws XMPException {
        // Maps the URI to the prefix in the process-wide schema registry; because this runs on
        // every build, callers need not register anything first.
        XMPMetaFactory.getSchemaRegistry().registerNamespace(NAMESPACE_URI, NAMESPACE_PREFIX);
        XMPMeta meta = XMPMetaFactory.create();
        if (mBurstId != null) {
            meta.setProperty(NAMESPACE_URI, BURST_ID, mBurstId);
        }
        if (mIsPrimaryInBurst) {
            // XMP keeps values as text, so the property is stored as "1".
            meta.setPropertyInteger(NAMESPACE_URI, BURST_PRIMARY, 1);
        }
        if (mSpecialTypeId != null) {
            meta.setProperty(NAMESPACE_URI, SPECIAL_TYPE_ID, mSpecialTypeId);
        }
        return meta;
    }
}
