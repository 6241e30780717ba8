/*
 * Stand-in for dcm4che2's org.dcm4che2.data.DicomElement (dcm4che2 is served by no registry
 * reachable here): one attribute, either a value kept as its encoded bytes (text, or binary little
 * endian) or a sequence of items. Written from the project's calls.
 */
package org.dcm4che2.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A concrete class holding either a value or items in this stub, whereas dcm4che2 declares
 * DicomElement as an interface with separate implementations for values and sequences.
 */
public class DicomElement {

    private final int tag;
    private final VR vr;
    private final byte[] value;
    private final List<DicomObject> items;

    DicomElement(int tag, VR vr, byte[] value) {
        this.tag = tag;
        this.vr = vr;
        this.value = value;
        this.items = vr == VR.SQ ? new ArrayList<>() : null;
    }

    public int tag() {
        return tag;
    }

    public VR vr() {
        return vr;
    }

    public boolean hasItems() {
        return items != null;
    }

    public byte[] getBytes() {
        return value;
    }

    public int countItems() {
        return items == null ? 0 : items.size();
    }

    public DicomObject getDicomObject(int index) {
        return items.get(index);
    }

    public DicomObject addDicomObject(DicomObject item) {
        items.add(item);
        return item;
    }

    String getString() {
        String s = new String(value, StandardCharsets.ISO_8859_1);
        int end = s.length();
        while (end > 0 && (s.charAt(end - 1) == ' ' || s.charAt(end - 1) == 0)) {
            end--;
        }
        return s.substring(0, end).trim();
    }

    private String[] getStrings() {
        String s = getString();
        return s.isEmpty() ? new String[0] : s.split("\\\\");
    }

    private ByteBuffer buffer() {
        return ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
    }

    int[] getInts() {
        ByteBuffer b = buffer();
        int[] ints;
        switch (vr) {
            case OB:
                ints = new int[value.length];
                for (int i = 0; i < ints.length; i++) {
                    ints[i] = value[i] & 0xFF;
                }
                return ints;
            case OW: case US: case SS:
                ints = new int[value.length / 2];
                for (int i = 0; i < ints.length; i++) {
                    short s = b.getShort();
                    ints[i] = vr == VR.SS ? s : s & 0xFFFF;
                }
                return ints;
            case UL: case SL:
                ints = new int[value.length / 4];
                for (int i = 0; i < ints.length; i++) {
                    ints[i] = b.getInt();
                }
                return ints;
            case FL: case FD: case OF:
                double[] doubles = getDoubles();
                ints = new int[doubles.length];
                for (int i = 0; i < ints.length; i++) {
                    ints[i] = (int) doubles[i];
                }
                return ints;
            default:
                String[] strings = getStrings();
                ints = new int[strings.length];
                for (int i = 0; i < ints.length; i++) {
                    ints[i] = (int) Double.parseDouble(strings[i].trim());
                }
                return ints;
        }
    }

    double[] getDoubles() {
        ByteBuffer b = buffer();
        double[] doubles;
        switch (vr) {
            case FD:
                doubles = new double[value.length / 8];
                for (int i = 0; i < doubles.length; i++) {
                    doubles[i] = b.getDouble();
                }
                return doubles;
            case FL: case OF:
                doubles = new double[value.length / 4];
                for (int i = 0; i < doubles.length; i++) {
                    doubles[i] = b.getFloat();
                }
                return doubles;
            case OB: case OW: case US: case SS: case UL: case SL:
                int[] ints = getInts();
                doubles = new double[ints.length];
                for (int i = 0; i < ints.length; i++) {
                    doubles[i] = ints[i];
                }
                return doubles;
            default:
                String[] strings = getStrings();
                doubles = new double[strings.length];
                for (int i = 0; i < doubles.length; i++) {
                    doubles[i] = Double.parseDouble(strings[i].trim());
                }
                return doubles;
        }
    }
}
