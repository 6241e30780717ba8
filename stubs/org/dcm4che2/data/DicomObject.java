/*
 * Stand-in for dcm4che2's org.dcm4che2.data.DicomObject (dcm4che2 is served by no registry
 * reachable here): a data set of attributes, iterated in tag order. Written from the project's
 * calls.
 */
package org.dcm4che2.data;

import java.util.Date;

public interface DicomObject extends Iterable<DicomElement> {

    DicomElement get(int tag);

    boolean contains(int tag);

    String getString(int tag);

    int getInt(int tag);

    int getInt(int tag, int defaultValue);

    int[] getInts(int tag);

    double getDouble(int tag);

    double getDouble(int tag, double defaultValue);

    double[] getDoubles(int tag);

    float[] getFloats(int tag);

    byte[] getBytes(int tag);

    Date getDate(int tag);

    DicomElement putBytes(int tag, VR vr, byte[] value);

    DicomElement putString(int tag, VR vr, String value);

    DicomElement putInt(int tag, VR vr, int value);

    DicomElement putInts(int tag, VR vr, int[] values);

    DicomElement putDoubles(int tag, VR vr, double[] values);

    DicomElement putSequence(int tag);

    /**
     * Puts the file meta information (group 0002) of a Part 10 file in the given transfer syntax.
     */
    void initFileMetaInformation(String transferSyntaxUID);
}
