/*
 * Loads one RT Dose DICOM object into an in-memory grid that holds two dose images per voxel,
 * keeps each image's minimum and maximum, and reads the file's dose-volume histograms or
 * recomputes them per ROI from contour points. loadContourn must run first, and setAxialBox must
 * follow it, because most lookups convert patient points to grid indices through the box and the
 * xDiff/yDiff offsets it sets. calculateBeansConfig turns gantry, collimator, field and leaf
 * arrays into per-beam geometry and finds where each beam enters the body contour. writeDicomRT
 * stores the grid back in the same reversed frame order loadContourn used. The compare methods
 * count voxels above percentages of the isocenter dose in either image.
 */
package br.com.jalnomex.dicom;

import br.com.jalnomex.lyria.dicom.utils.DicomUtils;
import br.com.jalnomex.lyria.rt.PivotPoint;
import br.com.jalnomex.lyria.viewer.image.RTImageBox;
import br.com.jalnomex.utils.MathUtil;
import br.com.jalnomex.utils.SetUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.DoubleStream;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/**
 * Dose grid, DVH list and beam geometry all live in instance fields, so results from one call,
 * such as dvhSequence or beamConfigList, are replaced by the next call of the same method.
 */
public class DicomRTDoseManager extends AbstractDicomRTManager {

    private double[] imagePositionPatient;
    private double[] imageOrientationPatient;
    private double[] pixelSpacing;
    private int rows;
    private int columns;
    private int numberOfFrames;
    private String doseUnits; // GY
    private String doseType; // PHYSICAL
    private String doseSummationType; // PLAN, MULTI_PLAN, FRACTION, BEAM, BRACHY, SESSION
    private double doseGridScaling;
    private double[] gridFrameOffsetVector;
    /**
     * The frame index runs opposite to the file's frame order, and the last index chooses one of
     * the two dose images: 0 for test data, 1 otherwise, or the box's isocenter image.
     */
    private double[][][][] pixelData; // [z][x][y][image]
    private double[] weight;
    private double[] distance;
    private List<DVH> dvhSequence;
    /**
     * Index 0 and 1 follow the two dose images and hold raw stored values found by loadContourn.
     */
    private double[] minDose;
    private double[] maxDose;
    /**
     * Radius, in grid coordinate units, at which calculateBeansConfig places each beam's source
     * point around the hot point.
     */
    private int tsd;
    private RTImageBox box;
    /**
     * Offset of the dose grid origin from the axial image origin, set by setAxialBox and
     * subtracted when turning a point into a grid column.
     */
    private double xDiff;
    private double yDiff;
    /**
     * Threshold per dose image, recomputed by setNivelIsodose as a fraction of that image's dose
     * range.
     */
    private double[] isodoseSelected;
    private double mindiff = Double.MAX_VALUE;
    private double maxdiff = Double.MIN_VALUE;
    private double dstTMR;
    private double wTMR;
    private double dstFOA;
    private double wFOA;
    private Map<Integer, List<List<PivotPoint>>> bodyPoints;
    private DicomObject dicomRTStructure;
    private DicomRTStructureManager structureManager;
    private double[] dimensionSpacing;
    private ArrayList<Object> beamConfigList;
    private PivotPoint hotPoint;

    /**
     * Scale that turns doses into integers, both for histogram bins and for writing pixel data:
     * with 1E6, a voxel value of 0.25 becomes bin 250000.
     */
    private double roundVal = 1E6;
    private boolean visualizationStyle;
    /**
     * Percentages of the isocenter dose that compareIsodose and compareIsodoseNivel test, one
     * result entry per percentage.
     */
    private List<Integer> isodoseList;
    private Map<Integer, int[]> mapIsodoseCompare;

    // ----------------------------------------------------------------------------------------------------------------- //
    // ------------------------ Construtores -------------------------------------------------------------------------- //
    public DicomRTDoseManager(DicomObject attr) {
        // dimensionSpacing starts as zeros; loadContourn copies its third entry into
        // pixelSpacing[2].
        dimensionSpacing = new double[3];
        dicomRT = attr;
        isodoseList = new ArrayList<>();
        // Default isodose levels 30, 70, 90 and 100 percent; setNivelIsodoseList replaces the
        // whole list.
        isodoseList.add(30);
        isodoseList.add(70);
        isodoseList.add(90);
        isodoseList.add(100);

        initConfig();
    }

    /**
     * Both two-slot arrays get one slot per dose image; tsd of 1000 fixes the source distance used
     * for beam geometry.
     */
    private void initConfig() {
        visualizationStyle = true;
        isodoseSelected = new double[2];
        dvhSequence = new ArrayList<>();
        tsd = 1000;
        minDose = new double[2];
        maxDose = new double[2];
    }

    // ----------------------------------------------------------------------------------------------------------------- //
    // ------------------------------- Rt Dose Methods ---------------------------------------------------------------- //
    @Override
    public void loadContourn() { // Leitura
        imagePositionPatient = dicomRT.getDoubles(Tag.ImagePositionPatient);
        imageOrientationPatient = dicomRT.getDoubles(Tag.ImageOrientationPatient);
        pixelSpacing = new double[3];
        // Only the in-plane spacing comes from the file; the slice spacing is taken from
        // dimensionSpacing.
        pixelSpacing[0] = dicomRT.getDoubles(Tag.PixelSpacing)[0];
        pixelSpacing[1] = dicomRT.getDoubles(Tag.PixelSpacing)[1];
        pixelSpacing[2] = dimensionSpacing[2];
        // The -1 defaults make a missing Rows, Columns or NumberOfFrames tag fail the check below
        // instead of building an empty grid.
        rows = dicomRT.getInt(Tag.Rows, -1);
        columns = dicomRT.getInt(Tag.Columns, -1);
        numberOfFrames = dicomRT.getInt(Tag.NumberOfFrames, -1);
        doseUnits = dicomRT.getString(Tag.DoseUnits);
        doseType = dicomRT.getString(Tag.DoseType);
        doseSummationType = dicomRT.getString(Tag.DoseSummationType);
        doseGridScaling = dicomRT.getDouble(Tag.DoseGridScaling, -1);
        gridFrameOffsetVector = dicomRT.getDoubles(Tag.GridFrameOffsetVector);

        int[] pData = dicomRT.getInts(Tag.PixelData);
        if (rows < 0 || columns < 0 || numberOfFrames < 0 || pData == null) {
            throw new IllegalArgumentException("Invalid RT Dose grid dimensions or missing pixel data");
        }
        long voxels = (long) rows * columns * numberOfFrames;
        // Accepts exactly one value per voxel (one image) or at least two per voxel (two
        // interleaved images); for a 10x10x5 grid, 500 or 1000 and more values pass, while 499 or
        // 501 to 999 throw.
        if (pData.length != voxels && pData.length < 2L * voxels) {
            throw new IllegalArgumentException("RT Dose pixel data length does not match grid dimensions");
        }
        pixelData = new double[numberOfFrames][columns][rows][2];

        // Update Arrays [z,x,y]
        int t = 0;
        // Minima start at Double.MAX_VALUE and maxima at Double.MIN_VALUE, the smallest positive
        // double, and the scan below lowers or raises them.
        minDose[0] = Double.MAX_VALUE;
        minDose[1] = Double.MAX_VALUE;
        maxDose[0] = Double.MIN_VALUE;
        maxDose[1] = Double.MIN_VALUE;
        // Frames are read outer, then rows, then columns, matching the row-major file layout; file
        // frame k lands at index numberOfFrames-k-1, so with 3 frames file frame 0 is stored at
        // index 2, which writeDicomRT and getDoseGrid rely on.
        for (int k = 0; k < numberOfFrames; k++) {
            for (int j = 0; j < rows; j++) {
                for (int i = 0; i < columns; i++) {
                    // Stored values are the raw integers from the file; doseGridScaling is read
                    // but not applied to them.
                    pixelData[numberOfFrames - k - 1][i][j][0] = pData[t++];
                    // a single-image grid fills both images with the same value
                    if (pData.length == (rows * columns * numberOfFrames)) t--;
                    pixelData[numberOfFrames - k - 1][i][j][1] = pData[t++];
                    // These extremes later size the histogram arrays in calculateAccumulativeDVH
                    // and set the isodose range in setNivelIsodose.
                    minDose[0] = Math.min(minDose[0], pixelData[numberOfFrames - k - 1][i][j][0]);
                    maxDose[0] = Math.max(maxDose[0], pixelData[numberOfFrames - k - 1][i][j][0]);
                    minDose[1] = Math.min(minDose[1], pixelData[numberOfFrames - k - 1][i][j][1]);
                    maxDose[1] = Math.max(maxDose[1], pixelData[numberOfFrames - k - 1][i][j][1]);
                }
            }
        }

        // Clearing first makes a reload replace the histograms rather than append to them.
        this.dvhSequence.clear();
        // This local shadows the field of the same name, which is why the list is reached through
        // this.dvhSequence.
        DicomElement dvhSequence = dicomRT.get(Tag.DVHSequence);
        DVH dvh;
        DicomObject dvhAttr;
        if (dvhSequence != null) {
            for (int i = 0; i < dvhSequence.countItems(); i++) {
                dvhAttr = dvhSequence.getDicomObject(i);

                dvh = new DVH();

                dvh.setDoseUnits(dvhAttr.getString(Tag.DoseUnits));
                dvh.setDvhType(dvhAttr.getString(Tag.DVHType));
                dvh.setDvhData(dvhAttr.getDoubles(Tag.DVHData));

                if (dvh.getDvhType().equals("DIFFERENTIAL")) {
                    // cumulative volumes, one per cGy bin (0.01 Gy)
                    double[] volumes = generateCDVH(dvh.getDvhData());
                    double[] doses = new double[volumes.length];
                    // Each entry is the constant bin width, not a bin position, so a consumer
                    // rebuilds the dose axis as index times 0.01.
                    Arrays.fill(doses, 0.01);
                    dvh.setDoses(doses);
                    dvh.setVolumes(volumes);
                    // The orElse fallbacks only apply when generateCDVH returns an empty array.
                    dvh.setMinimumVolume(DoubleStream.of(volumes).min().orElse(Double.MAX_VALUE));
                    dvh.setMaximumVolume(DoubleStream.of(volumes).max().orElse(-1));
                } else {
                    // Non-differential data alternates dose and volume, so it splits into two
                    // arrays of half the length: [0,100, 1,80, 2,50] gives doses [0,1,2], volumes
                    // [100,80,50], minimum 50 and maximum 100.
                    double[] volumes = new double[dvh.getDvhData().length / 2];
                    double[] doses = new double[dvh.getDvhData().length / 2];
                    double minVolumen = Double.MAX_VALUE, maxVolumen = -1;

                    for (int k = 0, j = 0; k < dvh.getDvhData().length; j++) {
                        doses[j] = dvh.getDvhData()[k++];
                        volumes[j] = dvh.getDvhData()[k++];
                        minVolumen = Math.min(minVolumen, volumes[j]);
                        maxVolumen = Math.max(maxVolumen, volumes[j]);
                    }

                    dvh.setDoses(doses);
                    dvh.setVolumes(volumes);
                    dvh.setMinimumVolume(minVolumen);
                    dvh.setMaximumVolume(maxVolumen);
                }
                // Optional tags missing from an item are stored as -1.
                dvh.setDvhDoseScaling(dvhAttr.getDouble(Tag.DVHDoseScaling, -1));
                dvh.setDvhMaximumDose(dvhAttr.getDouble(Tag.DVHMaximumDose, -1));
                dvh.setDvhMinimumDose(dvhAttr.getDouble(Tag.DVHMinimumDose, -1));
                dvh.setDvhMeanDose(dvhAttr.getDouble(Tag.DVHMeanDose, -1));
                dvh.setDvhVolumeUnits(dvhAttr.getString(Tag.DVHVolumeUnits));
                // Only the first item of the referenced ROI sequence supplies the ROI number.
                dvh.setReferencedROINumber(dvhAttr.get(Tag.DVHReferencedROISequence).getDicomObject(0).getInt(Tag.ReferencedROINumber, -1));

                this.dvhSequence.add(dvh);
                System.out.println(dvh.getReferencedROINumber() + " " + dvh.getDoses().length);
            }
        }
    }

    public double[][][][] getPixelData() {
        return pixelData;
    }

    public double[] getImagePositionPatient() {
        return imagePositionPatient;
    }

    public double[] getPixelSpacing() {
        return pixelSpacing;
    }

    public double getDoseGridScaling() {
        return doseGridScaling;
    }

    /**
     * Scales every ROI's histogram so the isocenter bin maps to the assigned dose: isocenter value
     * 0.5 with roundVal 1E6 gives doseVal 500000, and doseAsg 2.0 gives doseUnit 4E-6 per bin, so
     * bin 500000 reads 2.0. isTest selects image 0, otherwise image 1, and the finished list
     * replaces dvhSequence only after every ROI is done.
     */
    public void calculateDVH(Map<DicomRTStructureManager.ROI, Map<Integer, List<List<PivotPoint>>>> mapRoi,
                             PivotPoint isocenter, double doseAsg, boolean isTest) {
        int doseVal = (int) Math.round(roundVal * getDoseValueOf(isocenter)[((isTest) ? 0 : 1)]);
        double doseUnit = doseAsg / doseVal;
        List<DVH> dvhList = new ArrayList<>();

        for (Map.Entry<DicomRTStructureManager.ROI, Map<Integer, List<List<PivotPoint>>>> entry : mapRoi.entrySet()) {
            DVH dvh = new DVH();
            DicomRTStructureManager.ROI roi = entry.getKey();
            dvh.setReferencedROINumber(roi.getIdRTStructure());
            Map<Integer, List<List<PivotPoint>>> points = entry.getValue();
            Map<Integer, Integer> dvhMap = calculateDVHforROI(points, isTest);
            calculateAccumulativeDVH(dvh, dvhMap, isTest, doseUnit);
            dvhList.add(dvh);
        }
        dvhSequence.clear();
        dvhSequence.addAll(dvhList);
    }

    /**
     * The array is long enough for every key because keys come from rounding roundVal times voxel
     * values that never exceed maxDose of the same image; roundVal must therefore stay unchanged
     * between building the map and calling this. Returns the dose axis in row 0 and the cumulative
     * voxel count in row 1.
     */
    public double[][] calculateAccumulativeDVH(DVH dvh, Map<Integer, Integer> dvhMap, boolean isTest, double doseUnit) {
        int volSum = 0;
        double[] volumes = new double[(int) Math.round(roundVal * getMaxDose()[(isTest) ? 0 : 1]) + 1];

        for (Map.Entry<Integer, Integer> obj : dvhMap.entrySet()) {
            volumes[obj.getKey()] = obj.getValue();
            volSum += volumes[obj.getKey()];
        }

        double[][] acc = new double[2][volumes.length];
        int minDose = Integer.MAX_VALUE, maxDose = -1;
        double meanDose = 0;
        boolean firstTime = true;
        for (int i = 0; i < volumes.length; i++) {
            double volAcc = 0;
            // Each bin sums itself and all higher bins, so counts [0,2,3] become [5,5,3].
            for (int j = i; j < volumes.length; j++) { volAcc += volumes[j]; }
            acc[0][i] = i * doseUnit;
            acc[1][i] = volAcc;
            // Minimum, maximum and mean are kept as bin indices, not multiplied by doseUnit; with
            // an empty map the minimum stays Integer.MAX_VALUE, the maximum -1 and the mean 0/0,
            // which is NaN.
            if (volumes[i] > 0) {
                if (firstTime) {
                    minDose = i;
                    firstTime = false;
                }
                maxDose = i;
                meanDose += i * volumes[i];
            }
        }
        // The copied axis is then overwritten with one constant, the last dose divided by the bin
        // count: for 3 bins and doseUnit d every entry becomes 2d/3.
        dvh.setDoses(acc[0].clone());
        Arrays.fill(dvh.getDoses(), acc[0][acc[0].length - 1] / dvh.getDoses().length);
        dvh.setVolumes(acc[1]);
        dvh.setMinimumVolume(0);
        // Maximum volume is the total voxel count inside the ROI, which equals the first
        // cumulative value.
        dvh.setMaximumVolume(volSum);
        dvh.setDvhMinimumDose(minDose);
        dvh.setDvhMaximumDose(maxDose);
        dvh.setDvhMeanDose(meanDose / volSum);
        return acc;
    }

    /**
     * Keys of roi are frame indices into pixelData and must include at least one entry. Each voxel
     * centre on a contoured frame is tested against that frame's polygons, inside voxels get their
     * rounded dose bin, and the result maps bin to voxel count.
     */
    public Map<Integer, Integer> calculateDVHforROI(Map<Integer, List<List<PivotPoint>>> roi, boolean isTest) {
        int h = 1;
        if (isTest) h = 0;
        // Find dimensions;
        int min = Integer.MAX_VALUE, max = -1;
        for (Integer nivel : roi.keySet()) {
            min = Math.min(min, nivel);
            max = Math.max(max, nivel);
        }
        // Prepare temp space;
        int[][][] matrix = new int[max - min + 1][pixelData[0].length][pixelData[0][0].length];
        for (int i = 0; i < matrix.length; i++) {
            for (int j = 0; j < matrix[i].length; j++) {
                for (int k = 0; k < matrix[i][j].length; k++) {
                    matrix[i][j][k] = -1;
                }
            }
        }
        // Mark matrix;
        for (int k = min; k <= max; k++) {
            List<List<PivotPoint>> bodyContour = roi.get(k);
            if (bodyContour != null) {
                for (int i = 0; i < pixelData[k].length; i++) {
                    for (int j = 0; j < pixelData[k][i].length; j++) {
                        PivotPoint point = new PivotPoint();
                        // Voxel centres sit half a spacing in from the grid edge: with xDiff 10
                        // and spacing 2.5, column 0 lies at x 11.25.
                        point.setX((float) (xDiff + (i + 0.5) * pixelSpacing[0]));
                        point.setY((float) (yDiff + (j + 0.5) * pixelSpacing[1]));
                        // The z coordinate comes from the axial box for frame k, so setAxialBox
                        // must have been called.
                        point.setZ(box.getZPositionFromFile(k));

                        for (List<PivotPoint> contour : bodyContour) {
                            if (SetUtil.isInsidePolygon(contour, point)) {
                                // A voxel inside several overlapping contours gets the same value
                                // again, so it is counted once.
                                matrix[k - min][i][j] =
                                    (int) Math.round(roundVal * pixelData[k][i][j][h]);
                            }
                        }
                    }
                }
            }
        }
        // Summarize matrix;
        int vol = 0, dose = 0, doseMax = -1, doseMin = Integer.MAX_VALUE;

        Map<Integer, Integer> map = new HashMap<>();
        for (int i = 0; i < matrix.length; i++) {
            for (int j = 0; j < matrix[i].length; j++) {
                for (int k = 0; k < matrix[i][j].length; k++) {
                    if (matrix[i][j][k] != -1) {
                        vol++;
                        dose += matrix[i][j][k];
                        doseMin = Math.min(doseMin, matrix[i][j][k]);
                        doseMax = Math.max(doseMax, matrix[i][j][k]);
                        // Counts how many voxels fall in each rounded dose bin.
                        if (!map.containsKey(matrix[i][j][k])) {
                            map.put(matrix[i][j][k], 0);
                        }
                        map.put(matrix[i][j][k], map.get(matrix[i][j][k]) + 1);
                    }
                }
            }
        }
        return map;
    }

    /**
     * Grid indices come from the distance to the dose origin divided by the spacing, rounded: x
     * 15, xDiff 10 and spacing 2.5 give column 2. The returned pair is both images' values at that
     * voxel, and points past the grid raise ArrayIndexOutOfBoundsException.
     */
    public double[] getDoseValueOf(PivotPoint point) {
        int x = (int) Math.round(Math.abs(point.getX() - xDiff) / pixelSpacing[0]);
        int y = (int) Math.round(Math.abs(point.getY() - yDiff) / pixelSpacing[1]);
        int z = box.getIndexDicomFile(point.getZ(), false);
        return pixelData[z][x][y];
    }

    /**
     * Measures from the dose grid's own ImagePositionPatient instead of xDiff/yDiff, taking the
     * absolute value after rounding.
     */
    public double[] getDoseValueOf(double[] point) {
        double[] pp = getImagePositionPatient();
        int x = (int) Math.abs(Math.round((point[0] - pp[0]) / pixelSpacing[0]));
        int y = (int) Math.abs(Math.round((point[1] - pp[1]) / pixelSpacing[1]));
        int z = box.getIndexDicomFile((float) point[2], false);
        return pixelData[z][x][y];
    }

    /**
     * Picks whichever image the box currently marks as the isocenter image.
     */
    public double getDoseValueSelectedOf(PivotPoint point) {
        return getDoseValueOf(point)[box.getIsocenterImage()];
    }

    public double getDoseValueSelectedOf(double[] point) {
        return getDoseValueOf(point)[box.getIsocenterImage()];
    }

    /**
     * Builds one Object[] per entry of weightArray; all arrays must be at least that long, angles
     * are in radians, and campoArray entries must be Double[] of four field sizes.
     */
    public List<Object>
    calculateBeansConfig(PivotPoint hotPoint, Double[] gantryArray, Double[] collimatorArray, Double[] tableArray,
                         Double[] weightArray, Object[] campoArray, Integer[] tablePosition,
                         Map<Integer, List<List<PivotPoint>>> bodyPoints, List<double[]> leafList) {
        beamConfigList = new ArrayList<>();
        this.hotPoint = hotPoint;

        for (int r = 0; r < weightArray.length; r++) {

            // The beam axis is the line through the hot point with slope tan(gantry); temp is the
            // x offset that puts a point tsd away on that line, e.g. slope 1 gives 707.1 for tsd
            // 1000.
            double m = Math.tan(gantryArray[r]);
            double b = hotPoint.getY() - (m * hotPoint.getX());
            double temp = Math.sqrt((tsd * tsd) / ((m * m) + 1));
            double[] xArr = {hotPoint.getX() - temp,
                hotPoint.getX() + temp};
            double[] yArr = {hotPoint.getY() - (m * temp),
                hotPoint.getY() + (m * temp)};

            double x = xArr[0];
            double y = yArr[0];
            double ang = Math.atan2(hotPoint.getY() - yArr[0], hotPoint.getX() - xArr[0]);
            // Switches to the second candidate when the first one points toward the hot point at
            // the gantry angle: for gantry 0 the first candidate gives atan2(0, 1000) = 0, so the
            // source lands at hot point x + 1000.
            if (Math.abs(gantryArray[r] - ang) < 0.01) {
                x = xArr[1];
                y = yArr[1];
            }

            PivotPoint fontPoint = new PivotPoint((float) x, (float) y, hotPoint.getZ());

            Double[] campos = (Double[]) campoArray[r];
            List<PivotPoint> vertexList = new ArrayList<>();
            // Field sizes 0 and 1 extend along collimator X on the negative and positive side, 2
            // and 3 along Y, and the four corners run around the rectangle in order.
            vertexList.add(calculateVertex(hotPoint, gantryArray[r], collimatorArray[r],
                -campos[0], -campos[2]));
            vertexList.add(calculateVertex(hotPoint, gantryArray[r], collimatorArray[r],
                -campos[0], campos[3]));
            vertexList.add(calculateVertex(hotPoint, gantryArray[r], collimatorArray[r],
                campos[1], campos[3]));
            vertexList.add(calculateVertex(hotPoint, gantryArray[r], collimatorArray[r],
                campos[1], -campos[2]));

            // calcular leafer
            List<List<PivotPoint>> vList = new ArrayList<>();
            // The first half of the leaf array is one bank and the second half the opposite bank;
            // pairs whose ends differ by 1 or less are skipped.
            double[] leafs = leafList.get(r);
            if (leafs != null) {
                for (int i = 0; i < leafs.length / 2; i++) {
                    if (Math.abs(leafs[(leafs.length / 2) + i] - leafs[i]) > 1) {
                        List<PivotPoint> lfVxtList = new ArrayList<>();
                        lfVxtList.add(calculateVertex(hotPoint, gantryArray[r], collimatorArray[r],
                            leafs[i], (-leafs.length / 4 + i) * 10.0));
                        lfVxtList.add(calculateVertex(hotPoint, gantryArray[r], collimatorArray[r],
                            leafs[i], (-leafs.length / 4 + i + 1) * 10.0));
                        lfVxtList.add(calculateVertex(hotPoint, gantryArray[r], collimatorArray[r],
                            leafs[(leafs.length / 2) + i], (-leafs.length / 4 + i + 1) * 10.0));
                        lfVxtList.add(calculateVertex(hotPoint, gantryArray[r], collimatorArray[r],
                            leafs[(leafs.length / 2) + i], (-leafs.length / 4 + i) * 10.0));
                        vList.add(lfVxtList);
                    }
                }
                System.out.println("");
            }

            // Slots: 0 source point, 1 field sizes, 2 distance from hot point to body entry, 3
            // table position, 4 field corners, 5 leaf polygons, 6 entry point.
            Object[] config = new Object[7];
            config[0] = fontPoint;
            config[1] = campos;

            // distance from the isocenter to where the beam enters the body
            PivotPoint p = intersectionLineToBody(bodyPoints, fontPoint, hotPoint);

            config[2] = p.distance(hotPoint);
            config[3] = tablePosition[r];

            config[4] = vertexList;
            config[5] = vList;
            config[6] = p;
            beamConfigList.add(config);

        }
        return beamConfigList;
    }

    public PivotPoint intersectionLineToBody(Map<Integer, List<List<PivotPoint>>> bodyPoints, PivotPoint fontPoint,
                                             PivotPoint point) {
        // bodyPoints[0:Z], [1:Lines], [2:Points]
        int pf1 = box.getIndexDicomFile(fontPoint.getZ(), false);
        // Walks every frame from the source's frame to the target's, including both, and averages
        // the entry points found on them through SetUtil.centerOfGravity.
        int pf2 = box.getIndexDicomFile(point.getZ(), false);
        List<PivotPoint> list = new ArrayList<>();
        int c = 1;
        if (pf1 > pf2) {
            c = -1;
        }
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        // The step c follows the direction, so pf1 5 and pf2 3 visit frames 5, 4 and 3.
        for (int i = pf1; i != pf2 + c; i += c) {
            PivotPoint p = findPointsXY(bodyPoints.get(i), fontPoint, point);
            if (p != null) {
                list.add(p);
                int v = box.getIndexDicomFile(p.getZ(), false);
                min = Math.min(v, min);
                max = Math.max(v, max);
            }
        }
        return SetUtil.centerOfGravity(list);
    }

    /**
     * Uses the first contour on the frame that contains p2, the inner point, and bisects from it
     * toward p1.
     */
    private PivotPoint findPointsXY(List<List<PivotPoint>> bodyPoints, PivotPoint p1, PivotPoint p2) {
        for (List<PivotPoint> list : bodyPoints) {
            if (SetUtil.isInsidePolygon(list, p2)) {
                return findPoint(list, p2, p1);
            }
        }
        return null;
    }

    /**
     * Bisection keeps p1 inside and p2 outside the polygon, halving the gap each call until the XY
     * gap is under 0.5; a gap of 1000 needs about 11 halvings.
     */
    private PivotPoint findPoint(List<PivotPoint> list, PivotPoint p1, PivotPoint p2) {
        PivotPoint mp = p1.midPoint(p2);
        if (p1.distanceXY(p2) < 0.5) {
            return mp;
        }
        if (SetUtil.isInsidePolygon(list, mp)) {
            return findPoint(list, mp, p2);
        } else {
            return findPoint(list, p1, mp);
        }
    }

    private PivotPoint calculateVertex(PivotPoint isocenter, double gantryAngle, double collimatorAngle,
                                       double collimatorX, double collimatorY) {
        // Rotates the collimator offsets by the collimator angle, then lays the X part
        // perpendicular to the gantry direction in the axial plane and the Y part along z. With
        // both angles 0, offsets (X, Y) move the vertex by (0, X, Y) from the isocenter.
        double cx_x = collimatorX * Math.cos(collimatorAngle);
        double cx_y = collimatorX * Math.sin(collimatorAngle);
        double cy_x = collimatorY * Math.cos((Math.PI / 2.0) + collimatorAngle);
        double cy_y = collimatorY * Math.sin((Math.PI / 2.0) + collimatorAngle);

        double cx = cx_x + cy_x;
        double cy = cx_y + cy_y;
        // sum
        double x = cx * Math.cos((Math.PI / 2.0) + gantryAngle);
        double y = cx * Math.sin((Math.PI / 2.0) + gantryAngle);
        double z = cy;
        PivotPoint vertex = isocenter.clone();

        vertex.setX(vertex.getX() + x);
        vertex.setY(vertex.getY() + y);
        vertex.setZ(vertex.getZ() + z);
        return vertex;
    }

    private boolean isObtuseTriangle(double a, double b, double c) {
        double[] l = {a, b, c};
        Arrays.sort(l);
        // Obtuse when the longest side squared exceeds the sum of the other two squared: sides 3,
        // 4, 6 give 36 > 25.
        return Math.pow(l[2], 2) > Math.pow(l[1], 2) + Math.pow(l[0], 2);
    }

    /**
     * Equivalent square side 2xy/(x+y): a 10 by 20 field gives 800/60 = 13.33; a zero sum returns
     * 0 instead of dividing by zero.
     */
    public double fieldEquivalentCalculation(double x, double y) {
        if (x + y == 0) {
            return 0.0;
        }
        return (4.0 * x * y) / (2.0 * (x + y));
    }

    // ---------------- DEBUG METHODS ------------------------------------------------------------
    public void plotPoint(PivotPoint p, String label) {
        System.out.format(Locale.ENGLISH, "%s=(%.2f,%.2f,%.2f)\n", label, p.getX(), p.getY(), p.getZ());
    }

    private boolean inRange(double low, double high, double x) {
        // The product is at most zero when x lies between the bounds in either order; rounding
        // also lets slightly outside values pass, e.g. bounds 0 and 10 with x 10.04 give 0.4016,
        // which rounds to 0.
        return Math.round((x - high) * (x - low)) <= 0L;
    }
    // ---------------- DEBUG METHODS -------------------------------------------------------

    public double getTMRDistance() {
        return dstTMR;
    }

    public double getTMRValue() {
        return wTMR;
    }

    public double getFOADistance() {
        return dstFOA;
    }

    public double getFOAValue() {
        return wFOA;
    }

    public DicomObject getDicomRTDose() {
        return dicomRT;
    }

    public double getRoundVal() {
        return roundVal;
    }

    public void setRoundVal(double roundVal) {
        // Changing it moves the histogram bin width and the scale writeDicomRT stores, so it
        // should be set before computing or saving.
        this.roundVal = roundVal;
    }

    @Override
    public void createDicomRT() {
    }

    /**
     * Sizes a 2.5-spaced grid to cover all body points and centres it on their bounding box: x
     * from 0 to 12 gives ceil(12/2.5) = 5 columns spanning 12.5, so xmin becomes 6 - 6.25 = -0.25
     * before the structure origin is added.
     */
    private void createGrid() {
        pixelSpacing = new double[]{2.5, 2.5};
        imageOrientationPatient = new double[]{1, 0, 0, 0, 1, 0};
        double xmin = Float.MAX_VALUE, ymin = Float.MAX_VALUE, zmin = Float.MAX_VALUE,
               xmax = Float.MIN_VALUE, ymax = Float.MIN_VALUE, zmax = Float.MIN_VALUE;
        for (List<List<PivotPoint>> pList : bodyPoints.values()) {
            for (List<PivotPoint> list : pList) {
                for (PivotPoint point : list) {
                    xmin = Math.min(xmin, point.getX());
                    ymin = Math.min(ymin, point.getY());
                    zmin = Math.min(zmin, point.getZ());
                    xmax = Math.max(xmax, point.getX());
                    ymax = Math.max(ymax, point.getY());
                    zmax = Math.max(zmax, point.getZ());
                }
            }
        }

        int x = (int) Math.ceil((xmax - xmin) / pixelSpacing[0]);
        xmin = (float) (((xmax + xmin) / 2.0) - (pixelSpacing[0] * x / 2.0));
        xmin += structureManager.getOrigin()[0];
        int y = (int) Math.ceil((ymax - ymin) / pixelSpacing[1]);
        ymin = (float) (((ymax + ymin) / 2.0) - (pixelSpacing[1] * y / 2.0));
        ymin += structureManager.getOrigin()[1];

        imagePositionPatient = new double[]{xmin, ymin, zmin};
        rows = y;
        columns = x;
        // One frame per key in bodyPoints; the new pixelData starts at all zeros.
        numberOfFrames = bodyPoints.size();

        doseUnits = "GY";
        doseType = "PHYSICAL";
        doseSummationType = "PLAN";
        doseGridScaling = 4.9852579E-7;

        gridFrameOffsetVector = new double[]{};

        pixelData = new double[numberOfFrames][columns][rows][2];
    }

    @Override
    public void writeDicomRT() {
        // Mirrors the loadContourn loop, with the same frame reversal and both images interleaved
        // per voxel, but multiplies by roundVal; with 1E6 a value of 3 is stored as 3000000, and
        // values above about 2147 clamp to Integer.MAX_VALUE under Java's double-to-int
        // conversion.
        int[] pData = new int[numberOfFrames * columns * rows * 2];

        int t = 0;
        // Save real Dose to dicom.
        for (int k = 0; k < numberOfFrames; k++) {
            for (int j = 0; j < rows; j++) {
                for (int i = 0; i < columns; i++) {
                    pData[t++] = (int) Math.round(roundVal * pixelData[numberOfFrames - k - 1][i][j][0]);
                    pData[t++] = (int) Math.round(roundVal * pixelData[numberOfFrames - k - 1][i][j][1]);
                }
            }
        }

        dicomRT.putInts(Tag.PixelData, null, pData);
        try {
            // The object is written only when a target file has been set; the IOException is
            // wrapped because the overridden method declares no checked exceptions.
            if (dicomRTFile != null) {
                DicomUtils.writeDicomObject(dicomRT, dicomRTFile);
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Differential pairs are read as bin width and volume, so the first width times 100 is the
     * starting cGy and the sum of widths times 100 is the last cGy. Example: [1,5, 1,3] gives
     * widths [1,1], volumes [5,3], mindose 100, maxdose 200, total 8.
     */
    private double[] generateCDVH(double[] dvhData) {
        double[] dose = new double[dvhData.length / 2];
        double[] volume = new double[dvhData.length / 2];
        for (int i = 0, j = 0; i < dvhData.length; i++) {
            if (i % 2 == 0) {
                dose[j] = dvhData[i];
            } else {
                volume[j++] = dvhData[i];
            }
        }

        // convert relative bins to absolute bins (i.e. relative to cGy)
        int mindose = (int) (dose[0] * 100);
        int maxdose = (int) (100 * DoubleStream.of(dose).sum());

        // get total volume
        double maxvol = DoubleStream.of(volume).sum();

        // generate cumulative dose data for bins from 0 to mindose, hardcode same to total volume as
        // volume does not exist for missing relative bins
        double[] missingdose = new double[mindose];
        for (int i = 0; i < missingdose.length; i++) {
            missingdose[i] = maxvol;
        }

        // calculate cumulative values for input data
        double[] cumvol = new double[dose.length];
        double[] cumdose = new double[dose.length];
        for (int k = 0; k < dose.length; k++) {
            cumvol[k] = DoubleStream.of(Arrays.copyOfRange(volume, k, volume.length)).sum();
            // cumdose[k] is the start of bin k in cGy, so cumdose[0] is always 0; with widths
            // [1,1] it is [0,100] while cumvol is [8,3].
            cumdose[k] = DoubleStream.of(Arrays.copyOfRange(dose, 0, k)).sum() * 100;
        }

        // interp over all absolute bins
        double[] interpdose = MathUtil.arange(mindose, maxdose + 1, 1);
        double[] interpcumvol = MathUtil.interp(interpdose, cumdose, cumvol);

        // The leading block holds mindose copies of the total volume, so index i of the result is
        // the volume at i cGy.
        return MathUtil.concat(missingdose, interpcumvol);
    }

    /**
     * Each entry is the sum of its bin and all later ones, and the last bin is dropped: [2,3,5]
     * gives [10,8].
     */
    public double[] getCDVH(double[] ddvh) {
        double[] cdvh = new double[ddvh.length - 1];
        for (int i = 0; i < cdvh.length; i++) {
            cdvh[i] = DoubleStream.of(Arrays.copyOfRange(ddvh, i, ddvh.length)).sum();
        }
        return cdvh;
    }

    /**
     * Only the diagonal terms of the image matrix are used, giving the patient x of each column
     * and y of each row; position x -250, spacing 0.5 and orientation 1 give x[i] = -250 + 0.5i,
     * and a missing Columns tag gives an empty table.
     */
    public static double[][] getPatientToPixelLUT(DicomObject attr) {
        double di = attr.getDoubles(Tag.PixelSpacing)[0];
        double dj = attr.getDoubles(Tag.PixelSpacing)[1];
        double[] orientation = attr.getDoubles(Tag.ImageOrientationPatient);
        double[] position = attr.getDoubles(Tag.ImagePositionPatient);

        double[][] m = {{orientation[0] * di, orientation[3] * dj, 0.0, position[0]},
                        {orientation[1] * di, orientation[4] * dj, 0.0, position[1]},
                        {orientation[2] * di, orientation[5] * dj, 0.0, position[2]},
                        {0.0, 0.0, 0.0, 1.0}};

        int columns = attr.getInt(Tag.Columns, 0);
        double[] x = new double[columns];
        for (int i = 0; i < columns; i++) {
            x[i] = (m[0][0] * i) + m[0][3];
        }

        int rows = attr.getInt(Tag.Rows, 0);
        double[] y = new double[rows];
        for (int i = 0; i < rows; i++) {
            y[i] = (m[1][1] * i) + m[1][3];
        }
        return new double[][]{x, y};
    }

    /**
     * Chooses the frame whose plane is closest to z, keeping the earlier frame on ties: position
     * -10, offsets [0, 2.5, 5] and z -7 give planes -10, -7.5, -5 and frame 1. An empty offset
     * vector leaves frame 0.
     */
    public double[][][] getDoseGrid(int z) {
        double imagepatpos = imagePositionPatient[2];
        double orientation = imageOrientationPatient[0];

        double[] planes = new double[gridFrameOffsetVector.length];
        int frame = 0;
        for (int i = 0; i < planes.length; i++) {
            planes[i] = (orientation * gridFrameOffsetVector[i]) + imagepatpos;
            if (Math.abs(planes[i] - z) < Math.abs(planes[frame] - z)) {
                frame = i;
            }
        }

        // pixelData holds the frames in reverse order
        return pixelData[pixelData.length - frame - 1];
    }

    /**
     * Converts dose-grid patient coordinates into image pixel positions relative to the image
     * table's first entry. A 'p' anywhere in PatientPosition flips both axes and 'ff' flips x
     * again; for HFS, dose x -200, image x0 -250 and spacing 0.5 give 100.
     */
    public static double[][] getDoseGridPixelData(DicomObject imgAttr,
                                                  double[][] pixlut,
                                                  double[][] doselut) {
        double[] spacing = imgAttr.getDoubles(Tag.PixelSpacing);
        String patientPosition = imgAttr.getString(Tag.PatientPosition);
        int prone = patientPosition.toLowerCase().contains("p") ? -1 : 1;
        int feetfirst = patientPosition.toLowerCase().contains("ff") ? -1 : 1;

        double[] x = new double[doselut[0].length];
        double[] y = new double[doselut[1].length];

        for (int i = 0; i < doselut[0].length; i++) {
            x[i] = prone * feetfirst * (doselut[0][i] - pixlut[0][0]) / spacing[0];
        }

        for (int i = 0; i < doselut[1].length; i++) {
            y[i] = prone * (doselut[1][i] - pixlut[1][0]) / spacing[1];
        }

        return new double[][]{x, y};
    }

    public static void main(String[] args) throws IOException {
    }

    public List<DVH> getDvhSequence() {
        return dvhSequence;
    }

    public int getRows() {
        return rows;
    }

    public int getColumns() {
        return columns;
    }

    public int getNumberOfFrames() {
        return numberOfFrames;
    }

    public double[] getMinDose() {
        return minDose;
    }

    public double[] getMaxDose() {
        return maxDose;
    }

    /**
     * Must follow loadContourn, since it reads the dose origin and minDose/maxDose; it also resets
     * the isodose threshold to each image's minimum.
     */
    public void setAxialBox(RTImageBox ax) {
        box = ax;
        float[] pp = box.getDicomHeader().getFloats(Tag.ImagePositionPatient);
        xDiff = getImagePositionPatient()[0] - pp[0];
        yDiff = getImagePositionPatient()[1] - pp[1];
        setNivelIsodose(0);
    }

    public int changeImage() {
        // Toggles between images 0 and 1, which only stays in that range while the current value
        // is 0 or 1.
        box.setIsocenterImage(1 - box.getIsocenterImage());
        return box.getIsocenterImage();
    }

    /**
     * value is a fraction of each image's range: minimum 0, maximum 200 and value 0.3 give 60;
     * values outside 0 to 1 go beyond the range.
     */
    public void setNivelIsodose(double value) {
        for (int i = 0; i < 2; i++) {
            double range = maxDose[i] - minDose[i];
            isodoseSelected[i] = (minDose[i] + (range * value));
        }
    }

    public double getIsodoseSelected(int index) {
        return isodoseSelected[index];
    }

    public double getMinDoseSelected() {
        return minDose[box.getIsocenterImage()];
    }

    public double getMaxDoseSelected() {
        return maxDose[box.getIsocenterImage()];
    }

    /**
     * Thresholds are t percent of each image's isocenter dose; over the whole grid slot 0 counts
     * voxels above only in image 0, slot 1 in both and slot 2 only in image 1. Isocenter [200,180]
     * at 50 percent gives thresholds 100 and 90, and voxels below both are not counted.
     */
    public Map<Integer, int[]> compareIsodose(PivotPoint isocentro) {
        int x = (int) Math.round(Math.abs(isocentro.getX() - xDiff) / pixelSpacing[0]);
        int y = (int) Math.round(Math.abs(isocentro.getY() - yDiff) / pixelSpacing[1]);
        int z = box.getIndexDicomFile(isocentro.getZ(), false);
        double[] dose = pixelData[z][x][y];

        mapIsodoseCompare = new HashMap<>();
        for (int t : isodoseList) {
            mapIsodoseCompare.put(t, new int[3]);

            for (int k = 0; k < pixelData.length; k++) {
                for (int i = 0; i < pixelData[k].length; i++) {
                    for (int j = 0; j < pixelData[k][i].length; j++) {
                        boolean a = pixelData[k][i][j][0] >= (dose[0] * t) / 100.0;
                        boolean b = pixelData[k][i][j][1] >= (dose[1] * t) / 100.0;
                        if (a && b) {
                            mapIsodoseCompare.get(t)[1]++;
                        } else if (a) {
                            mapIsodoseCompare.get(t)[0]++;
                        } else if (b) {
                            mapIsodoseCompare.get(t)[2]++;
                        }
                    }
                }
            }
        }
        return mapIsodoseCompare;
    }

    /**
     * Same counts per frame, but slot 0 holds voxels above only in image 1 and slot 2 only in
     * image 0, the reverse of compareIsodose; keys are pixelData frame indices.
     */
    public Map<Integer, Map<Integer, int[]>> compareIsodoseNivel(PivotPoint isocentro) {
        int x = (int) Math.round(Math.abs(isocentro.getX() - xDiff) / pixelSpacing[0]);
        int y = (int) Math.round(Math.abs(isocentro.getY() - yDiff) / pixelSpacing[1]);
        int z = box.getIndexDicomFile(isocentro.getZ(), false);
        double[] dose = pixelData[z][x][y];

        Map<Integer, Map<Integer, int[]>> mapIsodoseCompare = new HashMap<>();
        for (int t : isodoseList) {
            Map<Integer, int[]> mapC = new HashMap<>();

            for (int k = 0; k < pixelData.length; k++) {
                int[] jac = new int[3];
                for (int i = 0; i < pixelData[k].length; i++) {
                    for (int j = 0; j < pixelData[k][i].length; j++) {
                        boolean a = pixelData[k][i][j][0] >= (dose[0] * t) / 100.0;
                        boolean b = pixelData[k][i][j][1] >= (dose[1] * t) / 100.0;
                        if (a && b) {
                            jac[1]++;
                        } else if (b) {
                            jac[0]++;
                        } else if (a) {
                            jac[2]++;
                        }
                    }
                }
                // Frames where no voxel reaches either threshold are left out of the map.
                if (jac[0] + jac[1] + jac[2] > 0)
                    mapC.put(k, jac);
            }
            mapIsodoseCompare.put(t, mapC);
        }
        return mapIsodoseCompare;
    }

    public ArrayList<Object> getBeamConfigList() {
        return beamConfigList;
    }

    public PivotPoint getHotPoint() {
        return hotPoint;
    }

    public void changeVisualizationStyle() {
        this.visualizationStyle = !this.visualizationStyle;
    }

    public boolean getVisualizationStyle() {
        return this.visualizationStyle;
    }

    public void setNivelIsodoseList(List<Integer> isodoseList) {
        this.isodoseList = isodoseList;
    }

    public List<Integer> getIsodoseList() {
        return this.isodoseList;
    }

    // Struct Class
    public class DVH {
        private int referencedROINumber;
        private double[] dvhData; // dose/volume pairs
        private String dvhType; // "CUMULATIVE"
        private String doseUnits; // "CGY"
        private String dvhVolumeUnits; // "CM3"
        private double dvhDoseScaling; // [Tag.DVHDoseScaling]
        private double dvhMinimumDose; // [Tag.DVHMinimumDose]
        private double dvhMaximumDose; // [Tag.DVHMaximumDose]
        private double dvhMeanDose; // [Tag.DVHMeanDose]
        /**
         * Holds dose positions for cumulative data read from the file, but a constant bin width in
         * the differential path and in calculateAccumulativeDVH.
         */
        private double[] doses;
        private double[] volumes;
        private double minimumVolume;
        private double maximumVolume;

        public int getReferencedROINumber() {
            return referencedROINumber;
        }

        public void setReferencedROINumber(int referencedROINumber) {
            this.referencedROINumber = referencedROINumber;
        }

        public double[] getDvhData() {
            return dvhData;
        }

        public void setDvhData(double[] dvhData) {
            this.dvhData = dvhData;
        }

        public String getDvhType() {
            return dvhType;
        }

        public void setDvhType(String dvhType) {
            this.dvhType = dvhType;
        }

        public String getDoseUnits() {
            return doseUnits;
        }

        public void setDoseUnits(String doseUnits) {
            this.doseUnits = doseUnits;
        }

        public String getDvhVolumeUnits() {
            return dvhVolumeUnits;
        }

        public void setDvhVolumeUnits(String dvhVolumeUnits) {
            this.dvhVolumeUnits = dvhVolumeUnits;
        }

        public double getDvhDoseScaling() {
            return dvhDoseScaling;
        }

        public void setDvhDoseScaling(double dvhDoseScaling) {
            this.dvhDoseScaling = dvhDoseScaling;
        }

        public double getDvhMinimumDose() {
            return dvhMinimumDose;
        }

        public void setDvhMinimumDose(double dvhMinimumDose) {
            this.dvhMinimumDose = dvhMinimumDose;
        }

        public double getDvhMaximumDose() {
            return dvhMaximumDose;
        }

        public void setDvhMaximumDose(double dvhMaximumDose) {
            this.dvhMaximumDose = dvhMaximumDose;
        }

        public double getDvhMeanDose() {
            return dvhMeanDose;
        }

        public void setDvhMeanDose(double dvhMeanDose) {
            this.dvhMeanDose = dvhMeanDose;
        }

        private void setDoses(double[] doses) {
            this.doses = doses;
        }

        public double[] getDoses() {
            return this.doses;
        }

        public double[] getVolumes() {
            return this.volumes;
        }

        public void setVolumes(double[] volumes) {
            this.volumes = volumes;
        }

        public double getMinimumVolume() {
            return minimumVolume;
        }

        public void setMinimumVolume(double minimumVolume) {
            this.minimumVolume = minimumVolume;
        }

        public double getMaximumVolume() {
            return maximumVolume;
        }

        public void setMaximumVolume(double maximumVolume) {
            this.maximumVolume = maximumVolume;
        }

        /**
         * Equality uses only the ROI number, so two histograms for the same ROI match in list
         * lookups such as contains or remove.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof DVH) {
                return this.referencedROINumber == ((DVH) obj).referencedROINumber;
            }
            return false;
        }
    }
}
