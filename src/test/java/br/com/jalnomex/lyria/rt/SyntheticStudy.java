/*
 * Builds a small CT-plus-RT study on disk and in the database for the tests. prepare starts the
 * database; write then makes every DICOM object through header, item and save and stores it under
 * ROOT. index adds the estudo, serie and imagem rows that point to those files, and insert hands
 * back each generated key for the child rows. The prepared flag, guarded by synchronized, keeps a
 * second call in the same JVM from repeating the work, and index also stops when the study row
 * already exists. The constants give every UID and path that tests use to look objects up or read
 * them back.
 */
package br.com.jalnomex.lyria.rt;

import br.com.jalnomex.lyria.config.LyriaDBConfig;
import br.com.jalnomex.lyria.db.DB;
import br.com.jalnomex.lyria.dicom.utils.DicomUtils;
import br.com.jalnomex.lyria.viewer.image.RTImageBox;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

/**
 * Test helper: writes a small synthetic study with the project's own classes and indexes it in the
 * database, started as RTUtil.main starts it. Five axial CT slices of 64 x 64 pixels (2 mm, origin
 * -64,-64) at z = -5 to 5 every 2.5 mm with a body disc of radius 50 mm; an RTSTRUCT with BODY
 * (EXTERNAL, a circle of radius 50 on every slice), PTV (a 20 mm square around the centre on z =
 * -2.5, 0 and 2.5), SPOT (a 10 mm square at 20..30 on z = 0) and EMPTY (no contours); two RTDOSEs
 * (one referencing the structure set, one the plan) on a 16 x 16 grid of 4 mm from -32,-32 with a
 * frame per CT slice, two dose images and a CUMULATIVE and a DIFFERENTIAL DVH; an RTPLAN with two
 * beams (gantry 0 and 90) at the isocenter 0,0,0. The RT objects and two of the slices stand at the
 * six paths that RTUtil.main reads.
 */
public class SyntheticStudy {

    /**
     * Relative to the working directory; every object path starts with it, and index stores it as
     * the study path and splits the rest into series folder and file name.
     */
    public static final String ROOT = "dcm/archive/2019/1486798b/";
    public static final String STUDY_UID = "2.25.7001";
    public static final String CT_SERIES_UID = "2.25.7001.1";
    public static final String STRUCT_UID = "2.25.7001.2.1";
    public static final String DOSE_UID = "2.25.7001.3.1";
    public static final String DOSE_PLAN_UID = "2.25.7001.3.2";
    public static final String PLAN_UID = "2.25.7001.4.1";
    public static final String STRUCT_PATH = ROOT + "ee116e4b/301c1c87";
    public static final String DOSE_PATH = ROOT + "1035b0bb/98c0fb75";
    public static final String DOSE_PLAN_PATH = ROOT + "1035b0bb/98c0ff34";
    public static final String PLAN_PATH = ROOT + "efbd20f7/98c0fb73";
    /**
     * Slice s sits at SLICE_Z[s], has UID ctUid(s) and file CT_FILES[s], so the three arrays must
     * stay in step.
     */
    public static final double[] SLICE_Z = {-5, -2.5, 0, 2.5, 5};
    static final String[] CT_FILES = {"98c102f6", "98c102f7", "98c102f8", "98c102f9", "98c102fa"};

    /**
     * Set only after every step succeeds, so a failed prepare is tried again on the next call.
     */
    private static boolean prepared;

    public static String ctUid(int slice) {
        // Image numbers start at 1: ctUid(2) is CT_SERIES_UID + ".3".
        return CT_SERIES_UID + "." + (slice + 1);
    }

    public static String ctPath(int slice) {
        // All CT slices share one series folder; a slice outside 0 to 4 throws
        // ArrayIndexOutOfBoundsException.
        return ROOT + "98c102f5/" + CT_FILES[slice];
    }

    /**
     * Starts the database as RTUtil.main does, writes the study and indexes it; once per run.
     */
    public static synchronized void prepare() throws Exception {
        if (!prepared) {
            // The configuration must be loaded before the connection, which takes its driver, URL
            // and credentials from it, and the server is started before the connection is made.
            LyriaDBConfig.loadDBConfig();
            DB.setDatabaseType(1);
            DB.startHsqldbServer("xdb", "mdb/lyriadb", null, true);
            DB.makeDBConnection(LyriaDBConfig.getJDBCDriver(), LyriaDBConfig.getJDBCUrl(),
                    LyriaDBConfig.getDBUsername(), LyriaDBConfig.getDBPassword(), 5);
            write();
            index();
            prepared = true;
        }
    }

    /**
     * Makes the study for RTUtil.main (see README), then shuts the database down.
     */
    public static void main(String[] args) throws Exception {
        prepare();
        // The SHUTDOWN statement closes the HSQLDB database before the JVM exits.
        DB.getConnection().createStatement().execute("shutdown");
        System.exit(0);
    }

    /**
     * The CT box as RTUtil makes it.
     */
    public static RTImageBox ctBox() {
        // Uses slice 0's UID; findAxialProfile returns the whole series from one of its slices.
        return new RTImageBox(RTUtil.findAxialProfile(STUDY_UID, ctUid(0)), RTImageBox.SliceOrientation.AXIAL);
    }

    public static DicomObject read(String path) throws Exception {
        return DicomUtils.getDicomObject(new File(path));
    }

    private static DicomObject header(String modality, String seriesUID, String instanceUID, String classUID) {
        // Each object carries the shared study UID, so all objects belong to one study; the RT
        // callers pass their instance UID plus ".0" as the series UID, which index stores too.
        DicomObject dcm = new BasicDicomObject();
        dcm.putString(Tag.SOPClassUID, VR.UI, classUID);
        dcm.putString(Tag.SOPInstanceUID, VR.UI, instanceUID);
        dcm.putString(Tag.Modality, VR.CS, modality);
        dcm.putString(Tag.StudyInstanceUID, VR.UI, STUDY_UID);
        dcm.putString(Tag.SeriesInstanceUID, VR.UI, seriesUID);
        return dcm;
    }

    private static DicomObject item(DicomObject parent, int sequenceTag) {
        // Reuses the sequence if the parent already has it, so repeated calls append items in call
        // order; the new empty item is returned for the caller to fill.
        DicomElement sq = parent.contains(sequenceTag) ? parent.get(sequenceTag) : parent.putSequence(sequenceTag);
        return sq.addDicomObject(new BasicDicomObject());
    }

    private static void save(DicomObject dcm, String path) throws Exception {
        // Creates the archive folders before the write.
        new File(path).getParentFile().mkdirs();
        DicomUtils.writeDicomObject(dcm, new File(path));
    }

    /**
     * Closed polygon with n points on a circle, as ContourData values (x\y\z).
     */
    static double[] circle(double cx, double cy, double r, double z, int n) {
        double[] points = new double[n * 3];
        for (int i = 0; i < n; i++) {
            // Point i sits at angle 2πi/n: with r = 50 and n = 16, point 0 is (50,0) and point 4
            // is (0,50); the first point is not repeated at the end.
            points[3 * i] = cx + r * Math.cos(2 * Math.PI * i / n);
            points[3 * i + 1] = cy + r * Math.sin(2 * Math.PI * i / n);
            points[3 * i + 2] = z;
        }
        return points;
    }

    static double[] square(double x0, double y0, double x1, double y1, double z) {
        // Corners come in the order (x0,y0), (x1,y0), (x1,y1), (x0,y1), which runs
        // counter-clockwise when x0 < x1 and y0 < y1.
        return new double[]{x0, y0, z, x1, y0, z, x1, y1, z, x0, y1, z};
    }

    private static void write() throws Exception {
        for (int s = 0; s < SLICE_Z.length; s++) {
            DicomObject ct = header("CT", CT_SERIES_UID, ctUid(s), "1.2.840.10008.5.1.4.1.1.2");
            // The top-left pixel is at -64,-64 and the spacing is 2 mm, so the 64 pixels span -64
            // to 62 mm.
            ct.putDoubles(Tag.ImagePositionPatient, VR.DS, new double[]{-64, -64, SLICE_Z[s]});
            ct.putDoubles(Tag.ImageOrientationPatient, VR.DS, new double[]{1, 0, 0, 0, 1, 0});
            ct.putDoubles(Tag.PixelSpacing, VR.DS, new double[]{2, 2});
            ct.putDoubles(Tag.SliceThickness, VR.DS, new double[]{2.5});
            ct.putString(Tag.PatientPosition, VR.CS, "HFS");
            ct.putInt(Tag.Rows, VR.US, 64);
            ct.putInt(Tag.Columns, VR.US, 64);
            ct.putInt(Tag.BitsAllocated, VR.US, 16);
            ct.putInt(Tag.PixelRepresentation, VR.US, 0);
            // A stored 1024 becomes 0 HU and a stored 0 becomes -1024 HU.
            ct.putDoubles(Tag.RescaleIntercept, VR.DS, new double[]{-1024});
            ct.putDoubles(Tag.RescaleSlope, VR.DS, new double[]{1});
            ct.putDoubles(Tag.WindowCenter, VR.DS, new double[]{40});
            ct.putDoubles(Tag.WindowWidth, VR.DS, new double[]{400});
            int[] pixels = new int[64 * 64];
            for (int i = 0; i < pixels.length; i++) {
                // Column i % 64 and row i / 64 give x and y in mm; pixel 0, at (-64,-64), is 90.5
                // mm from the centre and stays 0, while pixel (32,32) at the centre gets 1024.
                pixels[i] = Math.hypot(-64 + 2 * (i % 64), -64 + 2 * (i / 64)) <= 50 ? 1024 : 0;
            }
            ct.putInts(Tag.PixelData, VR.OW, pixels);
            save(ct, ctPath(s));
        }
        // One dose references the structure set directly, the other references the plan, which in
        // turn references the structure set.
        save(structureSet(), STRUCT_PATH);
        save(dose(DOSE_UID, Tag.ReferencedStructureSetSequence, STRUCT_UID), DOSE_PATH);
        save(dose(DOSE_PLAN_UID, Tag.ReferencedRTPlanSequence, PLAN_UID), DOSE_PLAN_PATH);
        save(plan(), PLAN_PATH);
    }

    private static DicomObject structureSet() {
        DicomObject ss = header("RTSTRUCT", STRUCT_UID + ".0", STRUCT_UID, "1.2.840.10008.5.1.4.1.1.481.3");
        // Three nested items lead to the referenced series, which lists all five slice UIDs.
        DicomObject series = item(item(item(ss, Tag.ReferencedFrameOfReferenceSequence),
                Tag.RTReferencedStudySequence), Tag.RTReferencedSeriesSequence);
        for (int s = 0; s < SLICE_Z.length; s++) {
            item(series, Tag.ContourImageSequence).putString(Tag.ReferencedSOPInstanceUID, VR.UI, ctUid(s));
        }
        // names, types and colors are parallel arrays, and ROI r gets number r + 1.
        String[] names = {"BODY", "PTV", "SPOT", "EMPTY"};
        String[] types = {"EXTERNAL", "PTV", "ORGAN", "MARKER"};
        int[][] colors = {{0, 255, 0}, {255, 0, 0}, {0, 0, 255}, {255, 255, 0}};
        for (int r = 0; r < names.length; r++) {
            // The ROI, contour and observation items are added in the same loop, so item r of each
            // sequence and ReferencedROINumber r + 1 name the same ROI.
            DicomObject roi = item(ss, Tag.StructureSetROISequence);
            roi.putInt(Tag.ROINumber, VR.IS, r + 1);
            roi.putString(Tag.ROIName, VR.LO, names[r]);
            DicomObject contours = item(ss, Tag.ROIContourSequence);
            contours.putInts(Tag.ROIDisplayColor, VR.IS, colors[r]);
            contours.putInt(Tag.ReferencedROINumber, VR.IS, r + 1);
            DicomObject observation = item(ss, Tag.RTROIObservationsSequence);
            observation.putInt(Tag.ReferencedROINumber, VR.IS, r + 1);
            observation.putString(Tag.RTROIInterpretedType, VR.CS, types[r]);
            for (int s = 0; s < SLICE_Z.length; s++) {
                double z = SLICE_Z[s];
                // BODY gets a 16-point circle on every slice; |z| < 3 picks the PTV slices -2.5, 0
                // and 2.5; z == 0 matches exactly because SLICE_Z holds a literal 0; EMPTY never
                // gets points, so its contour item has no ContourSequence.
                double[] points = r == 0 ? circle(0, 0, 50, z, 16)
                        : r == 1 && Math.abs(z) < 3 ? square(-10, -10, 10, 10, z)
                        : r == 2 && z == 0 ? square(20, 20, 30, 30, z) : null;
                if (points != null) {
                    DicomObject contour = item(contours, Tag.ContourSequence);
                    item(contour, Tag.ContourImageSequence).putString(Tag.ReferencedSOPInstanceUID, VR.UI, ctUid(s));
                    contour.putString(Tag.ContourGeometricType, VR.CS, "CLOSED_PLANAR");
                    // Three values per point give 16 points for the circle and 4 for a square.
                    contour.putInt(Tag.NumberOfContourPoints, VR.IS, points.length / 3);
                    contour.putDoubles(Tag.ContourData, VR.DS, points);
                }
            }
        }
        return ss;
    }

    /**
     * Image 0 falls off 2 per mm from the isocenter, image 1 from 4,0,0; frames from z = -5 up.
     */
    private static DicomObject dose(String uid, int referenceTag, String referencedUID) {
        DicomObject rd = header("RTDOSE", uid + ".0", uid, "1.2.840.10008.5.1.4.1.1.481.2");
        item(rd, referenceTag).putString(Tag.ReferencedSOPInstanceUID, VR.UI, referencedUID);
        // The grid runs from -32 to -32 + 4*15 = 28 mm in x and y; its first frame at z = -5 plus
        // offsets 0 to 10 gives the five CT z values.
        rd.putDoubles(Tag.ImagePositionPatient, VR.DS, new double[]{-32, -32, SLICE_Z[0]});
        rd.putDoubles(Tag.ImageOrientationPatient, VR.DS, new double[]{1, 0, 0, 0, 1, 0});
        rd.putDoubles(Tag.PixelSpacing, VR.DS, new double[]{4, 4});
        rd.putInt(Tag.Rows, VR.US, 16);
        rd.putInt(Tag.Columns, VR.US, 16);
        rd.putInt(Tag.NumberOfFrames, VR.IS, SLICE_Z.length);
        rd.putDoubles(Tag.GridFrameOffsetVector, VR.DS, new double[]{0, 2.5, 5, 7.5, 10});
        rd.putString(Tag.DoseUnits, VR.CS, "GY");
        rd.putString(Tag.DoseType, VR.CS, "PHYSICAL");
        rd.putString(Tag.DoseSummationType, VR.CS, "PLAN");
        rd.putDoubles(Tag.DoseGridScaling, VR.DS, new double[]{0.01});
        // Two values are written per grid point, for image 0 and image 1 in turn, so 16 * 16 * 5 *
        // 2 = 2560 values.
        int[] pixels = new int[16 * 16 * SLICE_Z.length * 2];
        int t = 0;
        for (double z : SLICE_Z) {
            for (int j = 0; j < 16; j++) {
                for (int i = 0; i < 16; i++) {
                    double x = -32 + 4 * i, y = -32 + 4 * j;
                    // At x = y = z = 0, image 0 is 100 (1 Gy after DoseGridScaling 0.01) and image
                    // 1 is 100 - 2*4 = 92; values stop at 0 beyond 50 mm.
                    pixels[t++] = (int) Math.max(0, 100 - 2 * Math.sqrt(x * x + y * y + z * z));
                    pixels[t++] = (int) Math.max(0, 100 - 2 * Math.sqrt((x - 4) * (x - 4) + y * y + z * z));
                }
            }
        }
        rd.putInts(Tag.PixelData, VR.OW, pixels);
        DicomObject cumulative = item(rd, Tag.DVHSequence);
        cumulative.putString(Tag.DVHType, VR.CS, "CUMULATIVE");
        // DVH data comes as pairs of dose bin width and volume: five cumulative bins with volume
        // falling from 100 to 10, and four differential bins.
        cumulative.putDoubles(Tag.DVHData, VR.DS, new double[]{0.1, 100, 0.1, 80, 0.1, 50, 0.1, 20, 0.1, 10});
        DicomObject differential = item(rd, Tag.DVHSequence);
        differential.putString(Tag.DVHType, VR.CS, "DIFFERENTIAL");
        differential.putDoubles(Tag.DVHData, VR.DS, new double[]{0.5, 0, 0.1, 2, 0.1, 5, 0.1, 3});
        int roi = 1;
        for (DicomObject dvh : new DicomObject[]{cumulative, differential}) {
            dvh.putString(Tag.DoseUnits, VR.CS, "GY");
            dvh.putString(Tag.DVHVolumeUnits, VR.CS, "CM3");
            dvh.putDoubles(Tag.DVHDoseScaling, VR.DS, new double[]{1});
            // roi++ ties the cumulative DVH to ROI 1 (BODY) and the differential one to ROI 2
            // (PTV).
            item(dvh, Tag.DVHReferencedROISequence).putInt(Tag.ReferencedROINumber, VR.IS, roi++);
        }
        return rd;
    }

    private static DicomObject plan() {
        DicomObject rp = header("RTPLAN", PLAN_UID + ".0", PLAN_UID, "1.2.840.10008.5.1.4.1.1.481.5");
        rp.putString(Tag.RTPlanLabel, VR.SH, "PLAN1");
        rp.putString(Tag.RTPlanDate, VR.DA, "20190315");
        rp.putString(Tag.RTPlanTime, VR.TM, "101500");
        // The plan names STRUCT_UID, and this is the link that DOSE_PLAN follows to the CT series.
        item(rp, Tag.ReferencedStructureSetSequence).putString(Tag.ReferencedSOPInstanceUID, VR.UI, STRUCT_UID);
        DicomObject doseRef = item(rp, Tag.DoseReferenceSequence);
        doseRef.putString(Tag.DoseReferenceUID, VR.UI, PLAN_UID + ".9");
        doseRef.putString(Tag.DoseReferenceStructureType, VR.CS, "SITE");
        doseRef.putString(Tag.DoseReferenceDescription, VR.LO, "PTV");
        doseRef.putString(Tag.DoseReferenceType, VR.CS, "TARGET");
        DicomObject fraction = item(rp, Tag.FractionGroupSequence);
        fraction.putInt(Tag.NumberOfFractionsPlanned, VR.IS, 25);
        double[] gantry = {0, 90};
        double[] beamDose = {1.0, 0.8};
        for (int b = 0; b < gantry.length; b++) {
            // Each beam adds item b to both the fraction group's ReferencedBeamSequence and the
            // BeamSequence, with number b + 1, name B1 or B2 and description Gantry 0 or Gantry
            // 90.
            DicomObject refBeam = item(fraction, Tag.ReferencedBeamSequence);
            refBeam.putDoubles(Tag.BeamDose, VR.DS, new double[]{beamDose[b]});
            refBeam.putDoubles(Tag.BeamMeterset, VR.DS, new double[]{100});
            DicomObject beam = item(rp, Tag.BeamSequence);
            beam.putInt(Tag.BeamNumber, VR.IS, b + 1);
            beam.putString(Tag.BeamName, VR.LO, "B" + (b + 1));
            beam.putString(Tag.BeamDescription, VR.ST, "Gantry " + (int) gantry[b]);
            beam.putString(Tag.BeamType, VR.CS, "STATIC");
            beam.putString(Tag.FinalCumulativeMetersetWeight, VR.DS, "1");
            // The first control point has weight 0 and holds all the beam geometry.
            DicomObject cp = item(beam, Tag.ControlPointSequence);
            cp.putInt(Tag.ControlPointIndex, VR.IS, 0);
            cp.putDoubles(Tag.CumulativeMetersetWeight, VR.DS, new double[]{0});
            cp.putDoubles(Tag.GantryAngle, VR.DS, new double[]{gantry[b]});
            cp.putDoubles(Tag.BeamLimitingDeviceAngle, VR.DS, new double[]{0});
            cp.putDoubles(Tag.PatientSupportAngle, VR.DS, new double[]{0});
            cp.putDoubles(Tag.IsocenterPosition, VR.DS, new double[]{0, 0, 0});
            cp.putDoubles(Tag.SourceToSurfaceDistance, VR.DS, new double[]{950});
            cp.putDoubles(Tag.DoseRateSet, VR.DS, new double[]{600});
            String[] devices = {"ASYMX", "ASYMY", "MLCX"};
            // The jaws are at ±50 and ±40, and the MLC has eight values, four negative then four
            // positive.
            double[][] positions = {{-50, 50}, {-40, 40}, {-10, -20, -30, -40, 10, 20, 30, 40}};
            for (int d = 0; d < devices.length; d++) {
                DicomObject device = item(cp, Tag.BeamLimitingDevicePositionSequence);
                device.putString(Tag.RTBeamLimitingDeviceType, VR.CS, devices[d]);
                device.putDoubles(Tag.LeafJawPositions, VR.DS, positions[d]);
            }
            // The second control point carries only index 1 and weight 1, which matches
            // FinalCumulativeMetersetWeight, so the meterset runs from 0 to 1.
            DicomObject last = item(beam, Tag.ControlPointSequence);
            last.putInt(Tag.ControlPointIndex, VR.IS, 1);
            last.putDoubles(Tag.CumulativeMetersetWeight, VR.DS, new double[]{1});
        }
        return rp;
    }

    /**
     * Indexes the study once: estudo, serie and imagem rows whose paths join into the file paths;
     * the CT rows go in reverse of their image numbers.
     */
    private static void index() throws Exception {
        Connection con = DB.getConnection();
        // A study row left by an earlier run means the rows already exist, so index returns before
        // inserting any.
        try (PreparedStatement st = con.prepareStatement("select pk from estudo where uidestudo = ?")) {
            st.setString(1, STUDY_UID);
            if (st.executeQuery().next()) {
                return;
            }
        }
        int study = insert(con, "insert into estudo (uidestudo, caminhoestudo) values (?, ?)", STUDY_UID, ROOT);
        int ct = insert(con, "insert into serie (estudo_fk, uidserie, caminhoserie) values (?, ?, ?)", study,
                CT_SERIES_UID, "98c102f5/");
        // Slice 4 goes in first, with image number 5.
        for (int s = SLICE_Z.length - 1; s >= 0; s--) {
            insert(con, "insert into imagem (serie_fk, uidimagem, numeroImagem, caminhoarquivo) values (?, ?, ?, ?)",
                    ct, ctUid(s), s + 1, CT_FILES[s]);
        }
        String[][] objects = {{STRUCT_UID, STRUCT_PATH}, {DOSE_UID, DOSE_PATH}, {DOSE_PLAN_UID, DOSE_PLAN_PATH},
            {PLAN_UID, PLAN_PATH}};
        for (String[] object : objects) {
            // STRUCT_PATH minus ROOT is ee116e4b/301c1c87: path[0] plus a slash becomes the series
            // folder and path[1] the file name.
            String[] path = object[1].substring(ROOT.length()).split("/");
            // Each RT object gets its own series, with its UID plus ".0" as in its header, holding
            // one image numbered 1.
            int series = insert(con, "insert into serie (estudo_fk, uidserie, caminhoserie) values (?, ?, ?)", study,
                    object[0] + ".0", path[0] + "/");
            insert(con, "insert into imagem (serie_fk, uidimagem, numeroImagem, caminhoarquivo) values (?, ?, ?, ?)",
                    series, object[0], 1, path[1]);
        }
    }

    private static int insert(Connection con, String sql, Object... values) throws Exception {
        try (PreparedStatement st = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            // Values bind in order to the 1-based parameters.
            for (int i = 0; i < values.length; i++) {
                st.setObject(i + 1, values[i]);
            }
            st.executeUpdate();
            ResultSet keys = st.getGeneratedKeys();
            // The first generated key, the new row's pk, becomes the foreign key of the rows
            // inserted under it.
            keys.next();
            return keys.getInt(1);
        }
    }
}
