/*
 * Reads a DICOM Part 10 file into a dcm4che2 DicomObject and writes one back with file meta
 * information set. It also renders the pixel data of a monochrome slice as an 8-bit grey image.
 * The image path reads through getDicomObject and rescales each stored value while tracking the
 * range. It then windows every value onto 0 to 255.
 */
package br.com.jalnomex.lyria.dicom.utils;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.DicomOutputStream;

/**
 * Reads and writes DICOM Part 10 files and turns an image slice into a grey picture.
 */
public class DicomUtils {

    private static final String EXPLICIT_VR_LITTLE_ENDIAN = "1.2.840.10008.1.2.1";

    public static DicomObject getDicomObject(File file) throws IOException {
        DicomInputStream dis = new DicomInputStream(file);
        try {
            return dis.readDicomObject();
        } finally {
            dis.close();
        }
    }

    public static void writeDicomObject(DicomObject dicomObject, File file) throws IOException {
        // The file meta information is set on the caller's object itself, with this transfer
        // syntax, before it is written.
        dicomObject.initFileMetaInformation(EXPLICIT_VR_LITTLE_ENDIAN);
        DicomOutputStream dos = new DicomOutputStream(file);
        try {
            dos.writeDicomFile(dicomObject);
        } finally {
            dos.close();
        }
    }

    /**
     * Grey image, Columns wide and Rows high, of an uncompressed monochrome slice: stored values
     * through rescale slope and intercept, then the file's window (centre and width), or the
     * slice's own range when it has none.
     */
    public static BufferedImage getPixelDataAsBufferedImage(File file) throws IOException {
        DicomObject dcm = getDicomObject(file);
        int rows = dcm.getInt(Tag.Rows);
        int columns = dcm.getInt(Tag.Columns);
        int[] pixels = dcm.getInts(Tag.PixelData);
        // Values beyond Rows x Columns are ignored; fewer values, or no readable PixelData, stop
        // here.
        if (pixels == null || pixels.length < rows * columns) {
            throw new IOException("No uncompressed pixel data: " + file);
        }
        boolean signed = dcm.getInt(Tag.PixelRepresentation) == 1;
        double slope = dcm.getDouble(Tag.RescaleSlope, 1);
        double intercept = dcm.getDouble(Tag.RescaleIntercept, 0);
        double[] values = new double[rows * columns];
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (int i = 0; i < values.length; i++) {
            // With PixelRepresentation 1 the low 16 bits are read as a signed short. A stored
            // 65535 becomes -1, and with slope 2 and intercept -1024 that gives -1026.
            values[i] = (signed ? (short) pixels[i] : pixels[i]) * slope + intercept;
            min = Math.min(min, values[i]);
            max = Math.max(max, values[i]);
        }
        double width = dcm.getDouble(Tag.WindowWidth, max - min);
        // Example: centre 40 and width 400 give low -160, so a value of 40 maps to 255 x 200 / 400
        // = 127.5, rounded to 128. Without these tags the slice's own minimum and range are used.
        double low = dcm.contains(Tag.WindowCenter) ? dcm.getDouble(Tag.WindowCenter) - width / 2 : min;
        BufferedImage image = new BufferedImage(columns, rows, BufferedImage.TYPE_BYTE_GRAY);
        WritableRaster raster = image.getRaster();
        for (int i = 0; i < values.length; i++) {
            // A flat slice with no window has width 0 and every value equal to low, so it turns
            // all black.
            double grey = width <= 0 ? (values[i] > low ? 255 : 0) : 255 * (values[i] - low) / width;
            raster.setSample(i % columns, i / columns, 0, (int) Math.max(0, Math.min(255, Math.round(grey))));
        }
        return image;
    }
}
