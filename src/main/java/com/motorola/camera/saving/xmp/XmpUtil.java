/*
 * Moves an XMP packet into and out of a JPEG's APP1 segments. writeXMP serializes the metadata and
 * copies the JPEG's header segments into memory, dropping any old XMP segment. It inserts the new
 * segment after the leading APP0/APP1 segments, appends the rest of the file and writes it all
 * through the content resolver. extractXMPMeta walks the segments of a stream and parses the first
 * APP1 that carries the XMP header, and merge combines two metadata objects. Both segment walks
 * stop at start-of-scan or end-of-image, because image data follows.
 */
package com.motorola.camera.saving.xmp;

import android.net.Uri;
import android.util.Log;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.XMPUtils;
import com.adobe.xmp.options.SerializeOptions;
import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads and writes the XMP packet of a JPEG: an APP1 segment whose payload starts with the XMP
 * namespace followed by a zero byte.
 */
public final class XmpUtil {
    private static final String TAG = XmpUtil.class.getSimpleName();

    /**
     * 29 bytes in total, the namespace URI plus a trailing zero byte, which leaves 65504 bytes for
     * a packet under MAX_XMP_PACKET_SIZE; isXmp compares all of it, zero byte included.
     */
    private static final byte[] XMP_HEADER =
            "http://ns.adobe.com/xap/1.0/\0".getBytes(StandardCharsets.US_ASCII);
    /** A segment length counts its own 2 bytes and is at most 0xFFFF. */
    private static final int MAX_XMP_PACKET_SIZE = 0xFFFF - 2 - XMP_HEADER.length;

    private static final int M_SOI = 0xD8;
    private static final int M_SOS = 0xDA;
    private static final int M_EOI = 0xD9;
    private static final int M_APP0 = 0xE0;
    private static final int M_APP1 = 0xE1;

    private XmpUtil() {
    }

    /**
     * Writes the JPEG in jpeg (position to limit; the buffer is left as it was) to file with meta
     * as its only XMP segment, placed after the JPEG's APP0/APP1 (JFIF, EXIF) segments.
     */
    public static void writeXMP(ByteBuffer jpeg, XMPMeta meta, Uri file) throws IOException {
        // The duplicate shares the bytes but keeps its own position, so reading it does not move
        // the caller's buffer.
        ByteBuffer src = jpeg.duplicate();
        byte[] data = new byte[src.remaining()];
        src.get(data);
        // A JPEG begins with FF D8; data shorter than four bytes cannot hold even one marker and
        // segment length.
        if (data.length < 4 || (data[0] & 0xFF) != 0xFF || (data[1] & 0xFF) != M_SOI) {
            throw new IOException("Not a JPEG");
        }

        byte[] packet;
        try {
            // Compact form without the packet wrapper keeps the serialized packet smaller, and it
            // has to fit in one segment.
            SerializeOptions options = new SerializeOptions()
                    .setUseCompactFormat(true).setOmitPacketWrapper(true);
            packet = XMPMetaFactory.serializeToBuffer(meta, options);
        } catch (XMPException e) {
            throw new IOException("Cannot serialize XMP", e);
        }
        // A larger packet would overflow the 16-bit length field that writeXmpSegment writes.
        if (packet.length > MAX_XMP_PACKET_SIZE) {
            throw new IOException("XMP too large: " + packet.length);
        }

        // Sized for the original, the packet and some slack for the 33 bytes the new segment adds
        // (2 marker, 2 length, 29 header).
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + packet.length + 64);
        // Copies the FF D8 start marker.
        out.write(data, 0, 2);
        int pos = 2;
        boolean xmpWritten = false;
        // A byte other than FF where a marker should be, or fewer than four bytes left, ends the
        // walk; the rest is then copied unchanged below.
        while (pos + 4 <= data.length && (data[pos] & 0xFF) == 0xFF) {
            int marker = data[pos + 1] & 0xFF;
            if (marker == M_SOS || marker == M_EOI) {
                break;
            }
            // The big-endian length counts its own two bytes but not the marker, so for example FF
            // E1 00 10 gives an end 18 bytes after pos.
            int length = ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
            int end = pos + 2 + length;
            // A broken length stops the walk instead of throwing; everything from pos onward is
            // copied unchanged after the XMP.
            if (length < 2 || end > data.length) {
                break;
            }
            // The first segment that is neither APP0 nor APP1 (a quantization table, for example)
            // marks where the new XMP goes, so JFIF and EXIF stay ahead of it.
            if (!xmpWritten && marker != M_APP0 && marker != M_APP1) {
                writeXmpSegment(out, packet);
                xmpWritten = true;
            }
            // An existing XMP segment is replaced by the new one.
            if (!(marker == M_APP1 && isXmp(data, pos + 4, length - 2))) {
                out.write(data, pos, end - pos);
            }
            pos = end;
        }
        // When the walk ended before reaching any other segment, the XMP goes at the stopping
        // point, ahead of the scan data.
        if (!xmpWritten) {
            writeXmpSegment(out, packet);
        }
        // Everything from the stopping point to the end, including the scan data, is copied as is.
        out.write(data, pos, data.length - pos);

        OutputStream outputStream = null;
        try {
            // The whole file is assembled in memory first, so a failure before this point leaves
            // the target file untouched.
            outputStream = new BufferedOutputStream(CameraApp.getInstance().getContentResolver()
                    .openOutputStream(file));
            out.writeTo(outputStream);
            outputStream.flush();
            if (Util.DEBUG) Log.d(TAG, "Wrote " + out.size() + " with XMP to file " + file);
        } finally {
            // The output stream is handed to closeSilently on every path, including when writing
            // throws.
            Util.closeSilently(outputStream);
        }
    }

    /**
     * Returns the XMP of the JPEG read from is, or null when it has none or it can't be parsed.
     * The stream is read up to the start of the image data; it is not closed.
     */
    public static XMPMeta extractXMPMeta(InputStream is) {
        // DataInputStream provides unsigned reads and readFully, which throw EOFException when the
        // stream ends early.
        DataInputStream in = new DataInputStream(is);
        try {
            // A stream that does not start with FF D8 is not a JPEG and is reported as having no
            // XMP.
            if (in.readUnsignedByte() != 0xFF || in.readUnsignedByte() != M_SOI) {
                return null;
            }
            while (true) {
                int b = in.readUnsignedByte();
                if (b != 0xFF) {
                    return null;
                }
                int marker = in.readUnsignedByte();
                // Any number of extra FF fill bytes may come before a marker code, so they are
                // skipped.
                while (marker == 0xFF) {
                    marker = in.readUnsignedByte();
                }
                if (marker == M_SOS || marker == M_EOI) {
                    return null;
                }
                // The stored length counts its own two bytes; subtracting them leaves the payload
                // size, so 0x0010 gives 14.
                int length = in.readUnsignedShort() - 2;
                if (length < 0) {
                    return null;
                }
                // Only APP1 payloads longer than the header are buffered; all other segments are
                // skipped without being read into memory.
                if (marker == M_APP1 && length > XMP_HEADER.length) {
                    byte[] segment = new byte[length];
                    in.readFully(segment);
                    if (isXmp(segment, 0, length)) {
                        // The bytes after the header are the serialized packet that goes to the
                        // XMP parser.
                        return XMPMetaFactory.parseFromBuffer(Arrays.copyOfRange(segment,
                                XMP_HEADER.length, length));
                    }
                } else {
                    // skipBytes may skip fewer bytes than asked, or none; reading one byte then
                    // either makes progress or throws EOFException at the end, so the loop always
                    // ends.
                    while (length > 0) {
                        int skipped = in.skipBytes(length);
                        if (skipped <= 0) {
                            in.readUnsignedByte();
                            skipped = 1;
                        }
                        length -= skipped;
                    }
                }
            }
        } catch (EOFException e) {
            // Running out of data anywhere means no complete XMP packet was found.
            return null;
        } catch (IOException | XMPException e) {
            Log.w(TAG, "Cannot read XMP", e);
            return null;
        }
    }

    /**
     * Returns a new XMPMeta with the properties of both; where both have a property, a's wins.
     */
    public static XMPMeta merge(XMPMeta a, XMPMeta b) throws XMPException {
        XMPMeta result = XMPMetaFactory.create();
        // The last flag controls replacement, true for a and false for b, which is why a's value
        // survives; the third flag copies internal properties as well.
        XMPUtils.appendProperties(a, result, true, true);
        XMPUtils.appendProperties(b, result, true, false);
        return result;
    }

    /**
     * Only the header prefix is compared; the length check stops a short payload from being read
     * past its end.
     */
    private static boolean isXmp(byte[] data, int offset, int length) {
        if (length < XMP_HEADER.length) {
            return false;
        }
        for (int i = 0; i < XMP_HEADER.length; i++) {
            if (data[offset + i] != XMP_HEADER[i]) {
                return false;
            }
        }
        return true;
    }

    private static void writeXmpSegment(ByteArrayOutputStream out, byte[] packet) {
        // The length counts itself, the header and the packet but not the marker, so a 1000-byte
        // packet gives 2 + 29 + 1000 = 1031.
        int length = 2 + XMP_HEADER.length + packet.length;
        out.write(0xFF);
        out.write(M_APP1);
        // High byte first, then the low byte; the size check in writeXMP keeps the value within 16
        // bits.
        out.write(length >> 8);
        out.write(length & 0xFF);
        out.write(XMP_HEADER, 0, XMP_HEADER.length);
        out.write(packet, 0, packet.length);
    }
}
