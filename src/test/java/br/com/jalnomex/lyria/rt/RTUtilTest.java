/*
 * Runs RTUtil against the synthetic study, which SyntheticStudy writes and indexes once for the
 * class. It covers looking up an image's axial series and an archived instance, drawing contours,
 * dose and the isocenter onto CT slices, and grouping the images of several objects. It also
 * covers main's error path when the database port is taken. Pixel checks compare a result with the
 * bare CT slice or test it for a red-dominant colour.
 */
package br.com.jalnomex.lyria.rt;

import static br.com.jalnomex.lyria.rt.SyntheticStudy.*;
import static org.junit.Assert.*;

import br.com.jalnomex.lyria.dicom.utils.DicomUtils;
import br.com.jalnomex.lyria.viewer.image.RTImageBox;

import java.awt.Color;
import java.awt.HeadlessException;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.junit.BeforeClass;
import org.junit.Test;

public class RTUtilTest {

    @BeforeClass
    public static void study() throws Exception {
        SyntheticStudy.prepare();
    }

    @Test
    public void findAxialProfileGivesTheSeriesOfAnImageInImageNumberOrder() {
        // Slice 2's UID finds the whole CT series, in image-number order, even though the index
        // inserted the rows from slice 4 down.
        RTImageBox box = RTUtil.findAxialProfile(STUDY_UID, ctUid(2));
        List<File> expected = new ArrayList<>();
        for (int s = 0; s < SLICE_Z.length; s++) {
            expected.add(new File(ctPath(s)));
        }
        assertEquals(expected, box.getFiles());
        assertEquals(CT_SERIES_UID, box.getSeriesInstanceUID());
        // An image UID that is not indexed gives a box with no files rather than null.
        assertTrue(RTUtil.findAxialProfile(STUDY_UID, "2.25.404").getFiles().isEmpty());
    }

    @Test
    public void findDicomReadsAnArchivedInstanceOrGivesNull() {
        assertEquals(PLAN_UID, RTUtil.findDicom(PLAN_UID).getString(Tag.SOPInstanceUID));
        assertNull(RTUtil.findDicom("2.25.404"));
    }

    private static boolean reddish(int rgb) {
        Color c = new Color(rgb);
        // Red must exceed both green and blue by more than 50, which the PTV colour (255,0,0)
        // meets.
        return c.getRed() > c.getGreen() + 50 && c.getRed() > c.getBlue() + 50;
    }

    @Test
    public void getRTImageDrawsContoursDoseOrIsocenterOnTheirSlice() throws Exception {
        // slice index 2 (z = 0) holds the most ROIs and the largest dose sum
        BufferedImage bare = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        // The CT slice drawn alone into an RGB image is the reference for pixels that no overlay
        // touches.
        bare.createGraphics().drawImage(DicomUtils.getPixelDataAsBufferedImage(new File(ctPath(2))), 0, 0, null);
        BufferedImage contours = RTUtil.getRTImage(read(STRUCT_PATH));
        assertEquals(64, contours.getWidth());
        assertEquals(64, contours.getHeight());
        // Pixel (27,32) lies at x = -64 + 2*27 = -10 mm, y = 0, on the left edge of the red PTV
        // square; pixel (32,32) lies at 0,0 inside the square, so it is unchanged.
        assertTrue(reddish(contours.getRGB(27, 32)));
        assertEquals(bare.getRGB(32, 32), contours.getRGB(32, 32));

        BufferedImage dose = RTUtil.getRTImage(read(DOSE_PATH));
        assertTrue(reddish(dose.getRGB(32, 32)));
        // Pixel (5,5) lies at -54,-54 mm, outside the dose grid, which spans -32 to 28 mm.
        assertEquals(bare.getRGB(5, 5), dose.getRGB(5, 5));
        // a dose that references the plan reaches the CT series through the plan's structure set
        assertTrue(reddish(RTUtil.getRTImage(read(DOSE_PLAN_PATH)).getRGB(32, 32)));

        BufferedImage plan = RTUtil.getRTImage(read(PLAN_PATH));
        assertEquals(Color.GREEN.getRGB(), plan.getRGB(32, 32));
        // The isocenter 0,0,0 falls on pixel (32,32), and (5,32) at x = -54 mm is left untouched.
        assertEquals(bare.getRGB(5, 32), plan.getRGB(5, 32));

        assertNull(RTUtil.getRTImage(read(ctPath(0))));
        assertNull(RTUtil.getRTImage(unarchivedStructureSetDose()));
    }

    /** The dose, referencing a structure set that is not in the archive. */
    private static DicomObject unarchivedStructureSetDose() throws Exception {
        DicomObject dose = read(DOSE_PATH);
        // Points the first referenced structure set at a UID that is in no index and leaves the
        // rest of the dose as written.
        dose.get(Tag.ReferencedStructureSetSequence).getDicomObject(0)
                .putString(Tag.ReferencedSOPInstanceUID, VR.UI, "2.25.404");
        return dose;
    }

    @Test
    public void getRTImagesGivesEveryImageOfAnObject() throws Exception {
        // slices 1 to 3 hold more than one ROI
        assertEquals(3, RTUtil.getRTImages(read(STRUCT_PATH)).size());
        List<BufferedImage> dose = RTUtil.getRTImages(read(DOSE_PATH));
        // Six dose images: the fifth is 64 pixels wide like a CT slice and the sixth is 512 wide.
        assertEquals(6, dose.size());
        assertEquals(512, dose.get(5).getWidth());
        assertEquals(64, dose.get(4).getWidth());
        List<BufferedImage> plan = RTUtil.getRTImages(read(PLAN_PATH));
        assertEquals(2, plan.size());
        // The plan gives one 64-wide slice image, then a 512-wide image.
        assertEquals(64, plan.get(0).getWidth());
        assertEquals(512, plan.get(1).getWidth());
        assertTrue(RTUtil.getRTImages(read(ctPath(0))).isEmpty());
        assertTrue(RTUtil.getRTImages(unarchivedStructureSetDose()).isEmpty());
    }

    @Test
    public void getRTImagesOfTheSetMainReadsGivesTheFourGroups() throws Exception {
        List<DicomObject> objects = new ArrayList<>();
        for (String path : new String[]{STRUCT_PATH, DOSE_PATH, DOSE_PLAN_PATH, ctPath(0), ctPath(1), PLAN_PATH}) {
            objects.add(read(path));
        }
        Map<String, List<BufferedImage>> groups = RTUtil.getRTImages(objects);
        // The two CT slices add no key, so only the four RT groups remain.
        assertEquals(new HashSet<>(Arrays.asList("RTSTRUCT", "RTDOSE", "DVH", "RTPLAN")), groups.keySet());
        assertEquals(3, groups.get("RTSTRUCT").size());
        assertEquals(5, groups.get("RTDOSE").size());
        assertEquals(1, groups.get("DVH").size());
        assertEquals(2, groups.get("RTPLAN").size());
        // the single plan's beams table lists each beam once, as the group's does
        BufferedImage table = groups.get("RTPLAN").get(1), single = RTUtil.getRTImages(read(PLAN_PATH)).get(1);
        // getRGB with offset 0 and scan width 512 reads every row of each 512-wide table into one
        // array.
        assertArrayEquals(table.getRGB(0, 0, 512, table.getHeight(), null, 0, 512),
                single.getRGB(0, 0, 512, single.getHeight(), null, 0, 512));
        // a dose whose structure set is not archived leaves the CT series to the set's own
        groups = RTUtil.getRTImages(Arrays.asList(unarchivedStructureSetDose(), read(STRUCT_PATH), read(PLAN_PATH)));
        assertEquals(5, groups.get("RTDOSE").size());
    }

    @Test
    public void mainShowsTheErrorDialogWhenTheDatabaseCannotStart() throws Exception {
        // the server of this test run holds the port, so main's own start fails and main turns to
        // its error dialog (headless here) instead of reading the study
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out));
        try {
            RTUtil.main(new String[0]);
            // Reaching this line means main returned without trying to open the dialog.
            fail("no dialog");
        } catch (HeadlessException e) {
            // Nothing reached standard output before the dialog was attempted.
            assertEquals("", out.toString());
        } finally {
            System.setOut(stdout);
        }
    }
}
