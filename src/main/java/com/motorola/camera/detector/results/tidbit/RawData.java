/*
 * Holds a barcode decode result as plain fields (text, raw bytes, metadata, format) and reports
 * itself as the RawData kind. It offers no actions, so each action getter returns null and callers
 * must check for that, as Tidbit.getAllActions does.
 */
package com.motorola.camera.detector.results.tidbit;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultMetadataType;
import com.motorola.camera.detector.results.tidbit.actions.TidbitAction;

import java.util.List;
import java.util.Map;

public class RawData implements ITidbitData {

    public String mText;
    public byte[] mRawBytes;
    public Map<ResultMetadataType, Object> mMetadata;
    public BarcodeFormat mFormat;

    @Override
    public Kind getKind() {
        return Kind.RawData;
    }

    @Override
    public List<TidbitAction> getAllActions() {
        return null;
    }

    @Override
    public List<String> getAllActionsInfo() {
        return null;
    }

    @Override
    public TidbitAction getCopyAction() {
        return null;
    }

    @Override
    public TidbitAction getShareAction() {
        return null;
    }

    @Override
    public int getFieldsCount() {
        // Counts only the text: bytes, metadata and format are not counted, so a result with null
        // text reports 0.
        return (mText == null) ? 0: 1;
    }

    @Override
    public String toString() {
        return "RawData{" +
                "mText='" + mText + '\'' +
                ", format=" + mFormat.toString() +
                '}';
    }
}
