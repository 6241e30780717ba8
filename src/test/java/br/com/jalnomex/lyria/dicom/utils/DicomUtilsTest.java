/*
 * Writes the synthetic study, then reads one CT slice as an image twice: once with its own window
 * tags, and once from a copy stripped of them. It checks grey levels at the disc centre and at the
 * corner. A file that is not DICOM must fail to read with IOException.
 */
package br.com.jalnomex.lyria.dicom.utils;

import static org.junit.Assert.*;

import br.com.jalnomex.lyria.rt.SyntheticStudy;

import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.junit.Test;

public class DicomUtilsTest {

    @Test
    public void slicesAreWindowedByTheFileOrByTheirOwnRange() throws Exception {
        SyntheticStudy.prepare();
        File slice = new File(SyntheticStudy.ctPath(0));
        // 0 HU in the window 40 / 400 is 160 / 400 of the grey range; air (-1024 HU) is black
        Raster windowed = DicomUtils.getPixelDataAsBufferedImage(slice).getRaster();
        assertEquals(102, windowed.getSample(32, 32, 0));
        assertEquals(0, windowed.getSample(0, 0, 0));

        DicomObject noWindow = new BasicDicomObject();
        // Copies every element except the two window tags, so the copy differs from the slice only
        // in having no window.
        for (DicomElement e : DicomUtils.getDicomObject(slice)) {
            if (e.tag() != Tag.WindowCenter && e.tag() != Tag.WindowWidth) {
                noWindow.putBytes(e.tag(), e.vr(), e.getBytes());
            }
        }
        File copy = File.createTempFile("nowindow", ".dcm");
        copy.deleteOnExit();
        DicomUtils.writeDicomObject(noWindow, copy);
        Raster ownRange = DicomUtils.getPixelDataAsBufferedImage(copy).getRaster();
        // Without a window the slice's own range, -1024 to 0 HU, is spread over the greys, so the
        // 0 HU disc centre becomes the top grey, 255.
        assertEquals(255, ownRange.getSample(32, 32, 0));
        assertEquals(0, ownRange.getSample(0, 0, 0));
    }

    @Test(expected = IOException.class)
    public void aFileThatIsNotDicomCannotBeRead() throws Exception {
        DicomUtils.getDicomObject(new File("pom.xml"));
    }
}
