/*
 * Stand-in for dcm4che2's org.dcm4che2.io.DicomOutputStream (dcm4che2 is served by no registry
 * reachable here): writes a DICOM Part 10 file, its file meta information (group 0002, put by
 * DicomObject.initFileMetaInformation) and the data set in Explicit VR Little Endian, sequences and
 * items with undefined length. Written from the project's calls.
 */
package org.dcm4che2.io;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

/**
 * Writes a zeroed 128-byte preamble and "DICM", then buffers the group 0002 elements so their byte
 * count can be written first as the group length, then writes the higher groups; unlike dcm4che2,
 * which encodes the data set in the transfer syntax named by the meta information, this stub
 * ignores that UID.
 */
public class DicomOutputStream implements Closeable {

    private final OutputStream out;

    public DicomOutputStream(File file) throws IOException {
        this.out = new BufferedOutputStream(new FileOutputStream(file));
    }

    public void writeDicomFile(DicomObject dicom) throws IOException {
        out.write(new byte[128]);
        out.write("DICM".getBytes(StandardCharsets.ISO_8859_1));
        ByteArrayOutputStream meta = new ByteArrayOutputStream();
        for (DicomElement e : dicom) {
            if (e.tag() >>> 16 == 2 && e.tag() != 0x00020000) {
                writeElement(meta, e);
            }
        }
        writeHeader(out, 0x00020000, VR.UL, 4);
        writeInt(out, meta.size());
        meta.writeTo(out);
        for (DicomElement e : dicom) {
            if (e.tag() >>> 16 > 2) {
                writeElement(out, e);
            }
        }
    }

    private static void writeElement(OutputStream o, DicomElement e) throws IOException {
        if (e.hasItems()) {
            writeHeader(o, e.tag(), VR.SQ, -1);
            for (int i = 0; i < e.countItems(); i++) {
                writeTag(o, 0xFFFEE000);
                writeInt(o, -1);
                for (DicomElement itemElement : e.getDicomObject(i)) {
                    writeElement(o, itemElement);
                }
                writeTag(o, 0xFFFEE00D);
                writeInt(o, 0);
            }
            writeTag(o, 0xFFFEE0DD);
            writeInt(o, 0);
            return;
        }
        byte[] value = e.getBytes();
        int length = value.length + (value.length % 2);
        writeHeader(o, e.tag(), e.vr(), length);
        o.write(value);
        if (length > value.length) {
            o.write(e.vr().padding());
        }
    }

    private static void writeHeader(OutputStream o, int tag, VR vr, int length) throws IOException {
        writeTag(o, tag);
        o.write(vr.name().getBytes(StandardCharsets.ISO_8859_1));
        if (vr.hasLongLength()) {
            o.write(0);
            o.write(0);
            writeInt(o, length);
        } else {
            o.write(length & 0xFF);
            o.write(length >>> 8 & 0xFF);
        }
    }

    private static void writeTag(OutputStream o, int tag) throws IOException {
        o.write(tag >>> 16 & 0xFF);
        o.write(tag >>> 24 & 0xFF);
        o.write(tag & 0xFF);
        o.write(tag >>> 8 & 0xFF);
    }

    private static void writeInt(OutputStream o, int v) throws IOException {
        o.write(v & 0xFF);
        o.write(v >>> 8 & 0xFF);
        o.write(v >>> 16 & 0xFF);
        o.write(v >>> 24 & 0xFF);
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
