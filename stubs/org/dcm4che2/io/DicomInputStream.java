/*
 * Stand-in for dcm4che2's org.dcm4che2.io.DicomInputStream (dcm4che2 is served by no registry
 * reachable here): reads a DICOM Part 10 file in Explicit or Implicit VR Little Endian, with
 * sequences and items of defined and undefined length. Implicit VR files take their VRs from the
 * tags in Tag. Written from the project's calls.
 */
package org.dcm4che2.io;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

public class DicomInputStream implements Closeable {

    private static final int ITEM = 0xFFFEE000;
    private static final int ITEM_DELIMITATION = 0xFFFEE00D;
    private static final int SEQUENCE_DELIMITATION = 0xFFFEE0DD;
    private static final int UNDEFINED_LENGTH = -1;

    private final File file;
    private ByteBuffer buf;
    private boolean explicitVR = true;

    /**
     * Only keeps the file, so a missing file surfaces as an IOException from readDicomObject;
     * dcm4che2 opens the file in its constructor and throws there.
     */
    public DicomInputStream(File file) {
        this.file = file;
    }

    public DicomObject readDicomObject() throws IOException {
        buf = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Data sets without the preamble and DICM prefix are rejected; dcm4che2 also reads such
        // bare data sets, guessing their transfer syntax.
        if (buf.limit() < 132 || !"DICM".equals(new String(buf.array(), 128, 4, StandardCharsets.ISO_8859_1))) {
            throw new IOException("Not a DICOM Part 10 file: " + file);
        }
        buf.position(132);
        DicomObject dicom = new BasicDicomObject();
        try {
            // file meta information, always Explicit VR Little Endian
            while (buf.remaining() >= 4 && buf.getShort(buf.position()) == 2) {
                readElement(dicom, readTag());
            }
            String tsuid = dicom.getString(Tag.TransferSyntaxUID);
            if ("1.2.840.10008.1.2".equals(tsuid)) {
                explicitVR = false;
            } else if (tsuid != null && !"1.2.840.10008.1.2.1".equals(tsuid)) {
                throw new IOException("Unsupported transfer syntax " + tsuid + ": " + file);
            }
            readElements(dicom, buf.limit());
        } catch (BufferUnderflowException | IllegalArgumentException e) {
            throw new IOException("Truncated or malformed DICOM file: " + file, e);
        }
        return dicom;
    }

    private int readTag() {
        int group = buf.getShort() & 0xFFFF;
        return group << 16 | (buf.getShort() & 0xFFFF);
    }

    /**
     * Reads attributes up to end, or up to an item delimitation.
     */
    private void readElements(DicomObject dicom, int end) throws IOException {
        while (buf.position() < end) {
            int tag = readTag();
            if (tag == ITEM_DELIMITATION) {
                buf.getInt();
                return;
            }
            readElement(dicom, tag);
        }
    }

    private void readElement(DicomObject dicom, int tag) throws IOException {
        VR vr;
        int length;
        if (explicitVR || tag >>> 16 == 2) {
            String code = new String(new byte[]{buf.get(), buf.get()}, StandardCharsets.ISO_8859_1);
            vr = VR.UN;
            for (VR v : VR.values()) {
                vr = v.name().equals(code) ? v : vr;
            }
            if (vr.hasLongLength() || !vr.name().equals(code)) {
                buf.getShort();
                length = buf.getInt();
            } else {
                length = buf.getShort() & 0xFFFF;
            }
        } else {
            vr = VR.vrOf(tag);
            length = buf.getInt();
        }
        if (vr == VR.SQ || length == UNDEFINED_LENGTH && vr == VR.UN) {
            readItems(dicom.putSequence(tag), length);
        } else if (length == UNDEFINED_LENGTH) {
            // dcm4che2 reads encapsulated pixel data as fragments; this stub gives up.
            throw new IOException("Encapsulated pixel data is not supported: " + file);
        } else {
            byte[] value = new byte[length];
            buf.get(value);
            dicom.putBytes(tag, vr, value);
        }
    }

    private void readItems(DicomElement sequence, int length) throws IOException {
        int end = length == UNDEFINED_LENGTH ? buf.limit() : buf.position() + length;
        while (buf.position() < end) {
            int tag = readTag();
            int itemLength = buf.getInt();
            if (tag == SEQUENCE_DELIMITATION) {
                return;
            }
            if (tag != ITEM) {
                throw new IOException("Item expected in a sequence: " + file);
            }
            DicomObject item = new BasicDicomObject();
            readElements(item, itemLength == UNDEFINED_LENGTH ? buf.limit() : buf.position() + itemLength);
            sequence.addDicomObject(item);
        }
    }

    @Override
    public void close() {
        buf = null;
    }
}
