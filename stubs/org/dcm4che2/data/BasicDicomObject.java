/*
 * Stand-in for dcm4che2's org.dcm4che2.data.BasicDicomObject (dcm4che2 is served by no registry
 * reachable here): attributes kept in tag order, text values as ISO-8859-1 and binary values little
 * endian, as they stand in the files. Written from the project's calls.
 */
package org.dcm4che2.data;

import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeMap;

public class BasicDicomObject implements DicomObject {

    /** UID of this stand-in as the writer of Part 10 files. */
    private static final String IMPLEMENTATION_CLASS_UID = "2.25.276438215316098734125904371188506340211";

    private final TreeMap<Integer, DicomElement> elements = new TreeMap<>(Integer::compareUnsigned);

    public BasicDicomObject() {
    }

    /**
     * Deep copy: items of sequences are copied too, so later puts on either object leave the
     * other unchanged.
     */
    public BasicDicomObject(DicomObject other) {
        for (DicomElement e : other) {
            if (e.hasItems()) {
                DicomElement sq = putSequence(e.tag());
                for (int i = 0; i < e.countItems(); i++) {
                    sq.addDicomObject(new BasicDicomObject(e.getDicomObject(i)));
                }
            } else {
                putBytes(e.tag(), e.vr(), e.getBytes().clone());
            }
        }
    }

    @Override
    public Iterator<DicomElement> iterator() {
        return elements.values().iterator();
    }

    @Override
    public DicomElement get(int tag) {
        return elements.get(tag);
    }

    @Override
    public boolean contains(int tag) {
        return elements.containsKey(tag);
    }

    private DicomElement value(int tag) {
        DicomElement e = elements.get(tag);
        return e == null || e.hasItems() ? null : e;
    }

    @Override
    public String getString(int tag) {
        DicomElement e = value(tag);
        return e == null ? null : e.getString();
    }

    @Override
    public int getInt(int tag) {
        return getInt(tag, 0);
    }

    @Override
    public int getInt(int tag, int defaultValue) {
        int[] ints = getInts(tag);
        return ints == null || ints.length == 0 ? defaultValue : ints[0];
    }

    @Override
    public int[] getInts(int tag) {
        DicomElement e = value(tag);
        return e == null ? null : e.getInts();
    }

    @Override
    public double getDouble(int tag) {
        return getDouble(tag, 0);
    }

    @Override
    public double getDouble(int tag, double defaultValue) {
        double[] doubles = getDoubles(tag);
        return doubles == null || doubles.length == 0 ? defaultValue : doubles[0];
    }

    @Override
    public double[] getDoubles(int tag) {
        DicomElement e = value(tag);
        return e == null ? null : e.getDoubles();
    }

    @Override
    public float[] getFloats(int tag) {
        double[] doubles = getDoubles(tag);
        if (doubles == null) {
            return null;
        }
        float[] floats = new float[doubles.length];
        for (int i = 0; i < floats.length; i++) {
            floats[i] = (float) doubles[i];
        }
        return floats;
    }

    @Override
    public byte[] getBytes(int tag) {
        DicomElement e = value(tag);
        return e == null ? null : e.getBytes();
    }

    /**
     * DA values (yyyyMMdd) give that day, TM values (HHmmss.ffffff, parts from the right left out)
     * that time of 1 January 1970; null when absent or unreadable.
     */
    @Override
    public Date getDate(int tag) {
        DicomElement e = value(tag);
        String s = e == null ? "" : e.getString().replace(":", "");
        try {
            if (e != null && e.vr() == VR.TM && !s.isEmpty()) {
                s = (s.split("\\.")[0] + "000000").substring(0, 6);
                return new SimpleDateFormat("HHmmss", Locale.ROOT).parse(s);
            }
            return s.isEmpty() ? null : new SimpleDateFormat("yyyyMMdd", Locale.ROOT).parse(s.replace(".", ""));
        } catch (ParseException ex) {
            return null;
        }
    }

    @Override
    public DicomElement putBytes(int tag, VR vr, byte[] value) {
        // With a null VR, a tag outside this stub's VR table gets UN (UL when its element number
        // is 0), while dcm4che2 looks up the VR of any standard tag in its dictionary.
        DicomElement e = new DicomElement(tag, vr == null ? VR.vrOf(tag) : vr, value);
        elements.put(tag, e);
        return e;
    }

    @Override
    public DicomElement putString(int tag, VR vr, String value) {
        return putBytes(tag, vr, value == null ? new byte[0] : value.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Override
    public DicomElement putInt(int tag, VR vr, int value) {
        return putInts(tag, vr, new int[]{value});
    }

    @Override
    public DicomElement putInts(int tag, VR vr, int[] values) {
        double[] doubles = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            doubles[i] = values[i];
        }
        return putDoubles(tag, vr, doubles);
    }

    @Override
    public DicomElement putDoubles(int tag, VR vr, double[] values) {
        vr = vr == null ? VR.vrOf(tag) : vr;
        if (vr.isText()) {
            StringBuilder sb = new StringBuilder();
            for (double d : values) {
                sb.append(sb.length() == 0 ? "" : "\\").append(formatNumber(d));
            }
            return putString(tag, vr, sb.toString());
        }
        int size = vr == VR.OB ? 1 : vr == VR.OW || vr == VR.US || vr == VR.SS ? 2 : vr == VR.FD ? 8 : 4;
        ByteBuffer b = ByteBuffer.allocate(values.length * size).order(ByteOrder.LITTLE_ENDIAN);
        for (double d : values) {
            switch (vr) {
                case OB: b.put((byte) d); break;
                case OW: case US: case SS: b.putShort((short) d); break;
                case FD: b.putDouble(d); break;
                case FL: case OF: b.putFloat((float) d); break;
                default: b.putInt((int) d);
            }
        }
        return putBytes(tag, vr, b.array());
    }

    /**
     * Whole numbers without a fraction; DS values within their 16 characters.
     */
    private static String formatNumber(double d) {
        if (d == Math.rint(d) && Math.abs(d) < 1e15) {
            return Long.toString((long) d);
        }
        String s = Double.toString(d);
        return s.length() <= 16 ? s : BigDecimal.valueOf(d).round(new MathContext(9)).stripTrailingZeros().toString();
    }

    @Override
    public DicomElement putSequence(int tag) {
        return putBytes(tag, VR.SQ, new byte[0]);
    }

    @Override
    public void initFileMetaInformation(String transferSyntaxUID) {
        putBytes(0x00020001, VR.OB, new byte[]{0, 1});
        putString(Tag.MediaStorageSOPClassUID, VR.UI, getString(Tag.SOPClassUID));
        putString(Tag.MediaStorageSOPInstanceUID, VR.UI, getString(Tag.SOPInstanceUID));
        putString(Tag.TransferSyntaxUID, VR.UI, transferSyntaxUID);
        putString(0x00020012, VR.UI, IMPLEMENTATION_CLASS_UID);
    }
}
