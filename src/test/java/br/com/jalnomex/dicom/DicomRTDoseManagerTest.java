/*
 * JUnit 4 tests of DicomRTDoseManager on a synthetic study that is written once per class. They
 * cover the dose grid and its DVH sequence, point doses and isodose levels of the two dose images,
 * and isodose comparison. They also cover DVHs computed from RT structure contours, beam geometry,
 * the lookup tables between patient and pixel positions, and refusal of bad pixel data or an
 * unwritable file. Each test gets a new manager loaded from the dose file with the CT box
 * attached. The expected numbers follow from the dose formula given for the study.
 */
package br.com.jalnomex.dicom;

import static org.junit.Assert.*;

import br.com.jalnomex.dicom.DicomRTStructureManager.ROI;
import br.com.jalnomex.lyria.rt.PivotPoint;
import br.com.jalnomex.lyria.rt.SyntheticStudy;
import br.com.jalnomex.lyria.viewer.image.RTImageBox;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * On the synthetic study: dose image 0 is 100 - 2 mm^-1 from the isocenter 0,0,0 and image 1 the
 * same from 4,0,0, on a 16 x 16 grid of 4 mm from -32,-32 with frames at the CT slices.
 */
public class DicomRTDoseManagerTest {

    /** The isocenter relative to the CT origin (-64, -64, 5). */
    private static final PivotPoint ISOCENTER = new PivotPoint(64, 64, -5);

    /**
     * Rebuilt before each test, so changeImage, setRoundVal or edits to the header never reach
     * another test.
     */
    private DicomRTDoseManager dose;
    private RTImageBox box;

    /**
     * Writes the synthetic study files once for the class; every test then reads them.
     */
    @BeforeClass
    public static void study() throws Exception {
        SyntheticStudy.prepare();
    }

    @Before
    public void load() throws Exception {
        dose = new DicomRTDoseManager(SyntheticStudy.read(SyntheticStudy.DOSE_PATH));
        // The grid, the images and the DVH sequence are read only after loadContourn, which
        // follows each construction in these tests.
        dose.loadContourn();
        box = SyntheticStudy.ctBox();
        // The CT box is the frame that ISOCENTER and the CT lookup table below are measured
        // against.
        dose.setAxialBox(box);
    }

    @Test
    public void loadsGridImagesAndBothDvhKinds() {
        assertEquals(16, dose.getRows());
        assertEquals(16, dose.getColumns());
        assertEquals(5, dose.getNumberOfFrames());
        assertEquals(2, dose.getPixelData()[0][0][0].length);
        // The minima lie at the grid's far corners, about 45.5 mm from the isocenter and 48.4 mm
        // from 4,0,0.
        assertArrayEquals(new double[]{8, 3}, dose.getMinDose(), 0);
        assertArrayEquals(new double[]{100, 100}, dose.getMaxDose(), 0);

        DicomRTDoseManager.DVH cumulative = dose.getDvhSequence().get(0);
        assertEquals(1, cumulative.getReferencedROINumber());
        // The cumulative DVH comes back as stored, and its volume bounds are the smallest and
        // largest of its volumes.
        assertArrayEquals(new double[]{0.1, 0.1, 0.1, 0.1, 0.1}, cumulative.getDoses(), 1e-9);
        assertArrayEquals(new double[]{100, 80, 50, 20, 10}, cumulative.getVolumes(), 1e-9);
        assertEquals(10, cumulative.getMinimumVolume(), 0);
        assertEquals(100, cumulative.getMaximumVolume(), 0);

        // differential 0.5 Gy of nothing, then 2, 5 and 3 cm3 in bins of 0.1 Gy: one volume per cGy
        DicomRTDoseManager.DVH differential = dose.getDvhSequence().get(1);
        assertEquals(2, differential.getReferencedROINumber());
        // The differential bins come back as a cumulative curve. A span of 0.8 Gy at 1 cGy steps
        // gives 81 points. Index 0 holds all 2 + 5 + 3 = 10 cm3, index 60 (0.6 Gy, past the first
        // filled bin) holds 5 + 3 = 8, and the last index the 3 of the top bin.
        assertEquals(81, differential.getVolumes().length);
        assertEquals(81, differential.getDoses().length);
        assertEquals(0.01, differential.getDoses()[80], 1e-12);
        assertEquals(10, differential.getVolumes()[0], 1e-9);
        assertEquals(8, differential.getVolumes()[60], 1e-9);
        assertEquals(3, differential.getVolumes()[80], 1e-9);
        assertEquals(3, differential.getMinimumVolume(), 0);
        assertEquals(10, differential.getMaximumVolume(), 0);
    }

    @Test
    public void doseAtAPointAndIsodoseSelection() {
        // Image 0 peaks at the isocenter; image 1's centre is 4 mm away, so 100 - 2 x 4 = 92.
        assertArrayEquals(new double[]{100, 92}, dose.getDoseValueOf(ISOCENTER), 0);
        assertArrayEquals(new double[]{100, 92}, dose.getDoseValueOf(new double[]{0, 0, -5}), 0);
        assertEquals(100, dose.getDoseValueSelectedOf(ISOCENTER), 0);
        // Selects image 1 and returns its index; the selected minimum and maximum below then match
        // getMinDose()[1] and getMaxDose()[1].
        assertEquals(1, dose.changeImage());
        assertEquals(92, dose.getDoseValueSelectedOf(ISOCENTER), 0);
        assertEquals(3, dose.getMinDoseSelected(), 0);
        assertEquals(100, dose.getMaxDoseSelected(), 0);
        dose.setNivelIsodose(0.5);
        // The level lies halfway between an image's minimum and maximum: 8 + 0.5 x (100 - 8) = 54
        // for image 0, and 3 + 0.5 x (100 - 3) = 51.5 for image 1.
        assertEquals(54, dose.getIsodoseSelected(0), 1e-9);
        assertEquals(51.5, dose.getIsodoseSelected(1), 1e-9);
    }

    @Test
    public void comparesTheIsodosesOfTheTwoImages() {
        // at 100 %: image 0 reaches 100 only at the isocenter, image 1 reaches 92 on 5 voxels of
        // frame z = 0 (the isocenter among them) and on one voxel of each frame beside it
        dose.setNivelIsodoseList(Arrays.asList(100));
        assertArrayEquals(new int[]{0, 1, 6}, dose.compareIsodose(ISOCENTER).get(100));
        // Summed over the frames, the three columns give 6, 1 and 0, which are compareIsodose's
        // counts in reverse order. Image 1 reaches its level on 5 + 1 + 1 = 7 voxels. Taking away
        // the isocenter, which image 0 also reaches, leaves the 6.
        Map<Integer, int[]> byFrame = dose.compareIsodoseNivel(ISOCENTER).get(100);
        assertEquals(3, byFrame.size());
        assertArrayEquals(new int[]{1, 0, 0}, byFrame.get(1));
        assertArrayEquals(new int[]{4, 1, 0}, byFrame.get(2));
        assertArrayEquals(new int[]{1, 0, 0}, byFrame.get(3));
    }

    @Test
    public void dvhFromRoiContoursCountsTheVoxelsOfEverySlice() throws Exception {
        DicomRTStructureManager structures = new DicomRTStructureManager(
                SyntheticStudy.read(SyntheticStudy.STRUCT_PATH), box);
        Map<ROI, Map<Integer, List<List<PivotPoint>>>> mapRoi = new HashMap<>();
        for (ROI roi : structures.getElementsWithData()) {
            mapRoi.put(roi, structures.getAllPlotPoints(roi));
        }
        dose.setRoundVal(1);
        dose.calculateDVH(mapRoi, ISOCENTER, 92, false);
        Map<Integer, DicomRTDoseManager.DVH> dvhs = new HashMap<>();
        for (DicomRTDoseManager.DVH dvh : dose.getDvhSequence()) {
            dvhs.put(dvh.getReferencedROINumber(), dvh);
        }
        // BODY covers the 256 voxels of each of 5 frames, PTV 25 (its lower edges included) of 3,
        // SPOT (one slice) 4
        assertEquals(1280, dvhs.get(1).getMaximumVolume(), 0);
        assertEquals(75, dvhs.get(2).getMaximumVolume(), 0);
        DicomRTDoseManager.DVH spot = dvhs.get(3);
        assertEquals(4, spot.getMaximumVolume(), 0);
        // With round value 1 each DVH index is one dose unit. Index 0 holds all 4 SPOT voxels, and
        // SPOT's highest dose of 48 leaves nothing at index 49.
        assertEquals(4, spot.getVolumes()[0], 0);
        assertEquals(0, spot.getVolumes()[49], 0);
        assertEquals(37, spot.getDvhMinimumDose(), 0);
        assertEquals(48, spot.getDvhMaximumDose(), 0);
        assertEquals(42.5, spot.getDvhMeanDose(), 1e-9);
        // at half-unit rounding the doses run to twice the maximum, and the returned dose axis
        // keeps its steps of 92 / 184
        dose.setRoundVal(2);
        dose.calculateDVH(mapRoi, ISOCENTER, 92, false);
        for (DicomRTDoseManager.DVH dvh : dose.getDvhSequence()) {
            dvhs.put(dvh.getReferencedROINumber(), dvh);
        }
        // Round value 2 doubles every index, so SPOT's 48 becomes 96.
        assertEquals(96, dvhs.get(3).getDvhMaximumDose(), 0);
        Map<Integer, Integer> bins = new HashMap<>();
        bins.put(3, 1);
        double[][] acc = dose.calculateAccumulativeDVH(dose.new DVH(), bins, false, 0.5);
        // acc[0] is the dose axis: index 4 at steps of 0.5 reads 2.
        assertEquals(2, acc[0][4], 1e-12);
    }

    @Test
    public void beamSourceFieldLeavesAndEntryIntoTheBody() throws Exception {
        DicomRTStructureManager structures = new DicomRTStructureManager(
                SyntheticStudy.read(SyntheticStudy.STRUCT_PATH), box);
        ROI body = null;
        for (ROI roi : structures.getStructures()) {
            body = roi.getIdRTStructure() == 1 ? roi : body;
        }
        Double[] field = {50.0, 50.0, 40.0, 40.0};
        double[] leaves = {-10, -20, -30, -40, 10, 20, 30, 40};
        List<Object> configs = dose.calculateBeansConfig(ISOCENTER, new Double[]{0.0, Math.PI / 4},
                new Double[]{0.0, 0.0}, new Double[]{0.0, 0.0}, new Double[]{1.0, 1.0},
                new Object[]{field, field}, new Integer[]{0, 0}, structures.getAllPlotPoints(body),
                Arrays.asList(leaves, leaves));
        assertEquals(2, configs.size());
        Object[] straight = (Object[]) configs.get(0);
        // Gantry 0 puts the source 1000 mm from the isocenter along +x. The field points lie 50 mm
        // either side in y and 40 mm in z, from the field array's 50 and 40.
        assertEquals(new PivotPoint(1064, 64, -5), straight[0]);
        assertEquals(new PivotPoint(64, 14, -45), ((List<?>) straight[4]).get(0));
        assertEquals(new PivotPoint(64, 114, 35), ((List<?>) straight[4]).get(2));
        assertEquals(4, ((List<?>) straight[5]).size());
        assertEquals(50, (Double) straight[2], 0.5);
        // The central ray enters BODY 50 mm from the isocenter on the source side, which matches
        // the depth of about 50 in straight[2].
        assertEquals(new PivotPoint(114, 64, -5), straight[6]);
        Object[] oblique = (Object[]) configs.get(1);
        // At gantry pi / 4 the source stays 1000 mm away, now on the diagonal where x equals y.
        assertEquals(1000, ((PivotPoint) oblique[0]).distance(ISOCENTER), 1e-3);
        assertEquals(((PivotPoint) oblique[0]).getX(), ((PivotPoint) oblique[0]).getY(), 1e-3);
        assertEquals(50, (Double) oblique[2], 0.5);
        // 13.333 equals 2 x 10 x 20 / (10 + 20); a 0 x 0 field gives 0 rather than dividing by
        // zero.
        assertEquals(13.333, dose.fieldEquivalentCalculation(10, 20), 1e-3);
        assertEquals(0, dose.fieldEquivalentCalculation(0, 0), 0);
    }

    @Test
    public void doseGridHelpers() throws Exception {
        // the frame at z = 2.5 is the nearest to z = 2: 95 at its centre
        assertEquals(95, dose.getDoseGrid(2)[8][8][0], 0);
        // The grid centre [8][8] is x = y = 0. Frame z = -5 lies 5 mm from the isocenter, so 100 -
        // 2 x 5 = 90; at z = 2.5 the dose is 95.
        assertEquals(90, dose.getDoseGrid(-5)[8][8][0], 0);
        double[][] doseLut = DicomRTDoseManager.getPatientToPixelLUT(dose.getDicomRTDose());
        double[][] ctLut = DicomRTDoseManager.getPatientToPixelLUT(box.getDicomHeader());
        assertEquals(-32, doseLut[0][0], 0);
        // Dose positions start at -32 and step 4 mm: -32 + 15 x 4 = 28.
        assertEquals(28, doseLut[1][15], 0);
        assertEquals(-64, ctLut[0][0], 0);
        double[][] pixels = DicomRTDoseManager.getDoseGridPixelData(box.getDicomHeader(), ctLut, doseLut);
        // Dose positions in CT pixels: (-32 + 64) / 2 = 16 and (28 + 64) / 2 = 46, which implies 2
        // mm CT pixels.
        assertEquals(16, pixels[0][0], 0);
        assertEquals(46, pixels[1][15], 0);
        // {6, 5} are the sums from each of the first two entries to the end: 1 + 2 + 3 and 2 + 3.
        assertArrayEquals(new double[]{6, 5}, dose.getCDVH(new double[]{1, 2, 3}), 0);
        // x runs along a row (Columns), y down the rows
        dose.getDicomRTDose().putInt(Tag.Rows, VR.US, 8);
        doseLut = DicomRTDoseManager.getPatientToPixelLUT(dose.getDicomRTDose());
        assertEquals(16, doseLut[0].length);
        assertEquals(8, doseLut[1].length);
    }

    @Test
    public void singleImageGridsFillBothImagesAndBadGridsAreRefused() throws Exception {
        DicomObject single = SyntheticStudy.read(SyntheticStudy.DOSE_PATH);
        int[] both = single.getInts(Tag.PixelData);
        int[] first = new int[both.length / 2];
        for (int i = 0; i < first.length; i++) {
            // The two images alternate voxel by voxel in PixelData, so the even entries are image
            // 0 alone.
            first[i] = both[2 * i];
        }
        single.putInts(Tag.PixelData, VR.OW, first);
        DicomRTDoseManager one = new DicomRTDoseManager(single);
        one.loadContourn();
        // With one image the second slot repeats the first: the isocenter voxel (frame 2, row 8,
        // column 8) reads 100 in both.
        assertArrayEquals(new double[]{100, 100}, one.getPixelData()[2][8][8], 0);
        single.putInts(Tag.PixelData, VR.OW, new int[10]);
        try {
            new DicomRTDoseManager(single).loadContourn();
            fail("pixel data shorter than the grid");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("does not match"));
        }
        // a dose that cannot be written is not taken as saved
        dose.dicomRTFile = new File("dcm");
        try {
            dose.writeDicomRT();
            fail("written into a folder");
        } catch (UncheckedIOException e) {
            assertTrue(e.getCause() instanceof IOException);
        }
    }
}
