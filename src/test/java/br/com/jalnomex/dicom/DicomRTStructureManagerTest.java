/*
 * JUnit 4 tests of DicomRTStructureManager on the synthetic structure set of four ROIs: BODY, PTV,
 * SPOT and EMPTY, which has no contours. They cover loading ROIs and their contours by slice, and
 * adding, renaming and deleting ROIs with tree notifications and persistence. They also cover
 * contour editing with undo and redo, use as a Swing TreeModel, visibility and selection, ROI
 * numbering and the archive path of the file. Each test gets a fresh manager. reload builds a
 * second manager from the file the first one wrote, so persistence is checked against disk rather
 * than memory.
 */
package br.com.jalnomex.dicom;

import static org.junit.Assert.*;

import br.com.jalnomex.dicom.DicomRTStructureManager.ROI;
import br.com.jalnomex.lyria.dicom.utils.DicomUtils;
import br.com.jalnomex.lyria.rt.PivotPoint;
import br.com.jalnomex.lyria.rt.SyntheticStudy;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class DicomRTStructureManagerTest {

    private DicomRTStructureManager manager;
    private Map<String, ROI> rois;

    @BeforeClass
    public static void study() throws Exception {
        SyntheticStudy.prepare();
    }

    @Before
    public void load() throws Exception {
        // Points come back relative to the CT origin of this box, as the first test shows.
        manager = new DicomRTStructureManager(SyntheticStudy.read(SyntheticStudy.STRUCT_PATH), SyntheticStudy.ctBox());
        rois = names(manager);
    }

    /**
     * Keys the ROIs by name; with duplicate names the last one read wins.
     */
    private static Map<String, ROI> names(DicomRTStructureManager m) {
        Map<String, ROI> byName = new HashMap<>();
        for (ROI roi : m.getStructures()) {
            byName.put(roi.getRoiName(), roi);
        }
        return byName;
    }

    /** A new manager read from the file that the manager wrote. */
    private DicomRTStructureManager reload() throws Exception {
        // The tests never save explicitly, so a reload sees only what the manager wrote by itself
        // when edited.
        return new DicomRTStructureManager(DicomUtils.getDicomObject(manager.getDicomRTStructureFile()),
                SyntheticStudy.ctBox());
    }

    private ROI newRoi(String name, ROI.RoiType type) {
        // generateROI picks a fresh number; the ROI joins the manager and its tree only through
        // addRoi.
        ROI roi = manager.generateROI();
        roi.setRoiName(name);
        roi.setRoiType(type);
        manager.addRoi(roi);
        return roi;
    }

    @Test
    public void loadsRoisAndFilesContoursBySlice() {
        // EMPTY has no contours, which is why getElementsWithData below leaves it out.
        assertEquals(new HashSet<>(Arrays.asList("BODY", "PTV", "SPOT", "EMPTY")), rois.keySet());
        ROI ptv = rois.get("PTV");
        assertEquals(2, ptv.getIdRTStructure());
        assertEquals(ROI.RoiType.PTV, ptv.getRoiType());
        assertEquals(Color.RED, ptv.getColor());
        assertEquals(new HashSet<>(Arrays.asList(1, 2, 3)), manager.getAllPlotPoints(ptv).keySet());
        assertEquals(5, manager.getAllPlotPoints(rois.get("BODY")).size());
        assertEquals(new HashSet<>(Arrays.asList(2)), manager.getAllPlotPoints(rois.get("SPOT")).keySet());
        assertEquals(new HashSet<>(Arrays.asList(rois.get("BODY"), ptv, rois.get("SPOT"))), manager.getElementsWithData());
        // points relative to the CT origin (-64, -64, 5): the PTV corner -10,-10 on z = 0
        List<List<PivotPoint>> contours = manager.getPlotPoints(ptv, 2);
        assertEquals(1, contours.size());
        assertEquals(4, contours.get(0).size());
        // x and y: -10 + 64 = 54; z: 0 - 5 = -5.
        assertEquals(new PivotPoint(54, 54, -5), contours.get(0).get(0));
    }

    @Test
    public void addRenameAndDeleteTellTheTreeAndPersist() throws Exception {
        // Only structure-change events are counted, and the three edits below give 3 of them.
        int[] told = {0};
        manager.addTreeModelListener(new TreeModelListener() {
            public void treeNodesChanged(TreeModelEvent e) {
            }

            public void treeNodesInserted(TreeModelEvent e) {
            }

            public void treeNodesRemoved(TreeModelEvent e) {
            }

            public void treeStructureChanged(TreeModelEvent e) {
                told[0]++;
            }
        });
        ROI lung = newRoi("LUNG", ROI.RoiType.ORGAN);
        // Number 2 is PTV's, so updateRoi renames and retypes PTV while its contours stay, as the
        // 3 slices of TARGET after the reload show.
        ROI renamed = manager.generateROI(2);
        renamed.setRoiName("TARGET");
        renamed.setRoiType(ROI.RoiType.CTV);
        manager.updateRoi(rois.get("PTV"), renamed);
        // deleteRoi returns the ROI it removed.
        assertSame(rois.get("EMPTY"), manager.deleteRoi(rois.get("EMPTY")));
        assertEquals(3, told[0]);

        DicomRTStructureManager back = reload();
        Map<String, ROI> backRois = names(back);
        assertEquals(new HashSet<>(Arrays.asList("BODY", "TARGET", "SPOT", "LUNG")), backRois.keySet());
        assertEquals(ROI.RoiType.ORGAN, backRois.get("LUNG").getRoiType());
        // The colour chosen for the new ROI is written out and read back.
        assertEquals(lung.getColor(), backRois.get("LUNG").getColor());
        assertEquals(ROI.RoiType.CTV, backRois.get("TARGET").getRoiType());
        assertEquals(3, back.getAllPlotPoints(backRois.get("TARGET")).size());
    }

    @Test
    public void contourEditsGrowReplicateUndoRedoAndDropSmallContours() throws Exception {
        ROI grown = newRoi("PTV+5", ROI.RoiType.PTV);
        // PTV lies on slices 1 to 3; slice 4 is 2.5 mm beyond it (zUp), slice 0 beyond zDown = 0
        manager.copyScaleROI(rois.get("PTV"), grown, 5, 5, 5, 5, 2.5, 0);
        Map<Integer, List<List<PivotPoint>>> points = manager.getAllPlotPoints(grown);
        assertEquals(new HashSet<>(Arrays.asList(1, 2, 3, 4)), points.keySet());
        PivotPoint centre = new PivotPoint(64, 64, 0);
        for (List<List<PivotPoint>> contours : points.values()) {
            for (PivotPoint p : contours.get(0)) {
                // PTV's corners at ±10, ±10 are √200 ≈ 14.14 mm from the axis, and the 5 mm
                // margins move each checked point 5 mm further out on every slice.
                assertEquals(Math.sqrt(200) + 5, p.distanceXY(centre), 0.01);
            }
        }
        // Slice 4 lies at patient z -5, which is -10 relative to the CT origin's z of 5.
        assertEquals(-10, points.get(4).get(0).get(0).getZ(), 1e-6);
        // The grown ROI is saved with the same four slices.
        assertEquals(points.keySet(), reload().getAllPlotPoints(names(reload()).get("PTV+5")).keySet());
        // an ROI with no contours gives nothing to grow
        ROI none = newRoi("NONE", ROI.RoiType.PTV);
        manager.copyScaleROI(rois.get("EMPTY"), none, 5, 5, 5, 5, 2.5, 2.5);
        // Growing from a source without contours adds none.
        assertTrue(manager.getAllPlotPoints(none).isEmpty());

        List<String> told = new ArrayList<>();
        manager.setGoBackListener(new DicomRTStructureManager.GoBackListener() {
            public void afterGoBackPress() {
                told.add("undo");
            }
            public void afterGoUpPress() {
                told.add("redo");
            }
        });
        // Clearing is an undoable step: goBackStep restores the four slices and goUpStep clears
        // them again. The listener hears undo, then redo.
        manager.clearContour(grown);
        assertTrue(manager.getAllPlotPoints(grown).isEmpty());
        manager.goBackStep();
        assertEquals(points.keySet(), manager.getAllPlotPoints(grown).keySet());
        manager.goUpStep();
        assertTrue(manager.getAllPlotPoints(grown).isEmpty());
        assertEquals(Arrays.asList("undo", "redo"), told);

        ROI spot = rois.get("SPOT");
        // Copies SPOT's slice 2 contour onto slice 3, at z -7.5 relative, which is patient z -2.5.
        manager.replicateContour(false, spot, 2);
        List<PivotPoint> copy = manager.getPlotPoints(spot, 3).get(0);
        assertEquals(new PivotPoint(84, 84, -7.5), copy.get(0));

        // Contours below the limit of 100 are emptied but stay in the list, so get(0) still works.
        // BODY keeps its 16 points, while both SPOT contours, the copy included, are emptied.
        manager.deleteVolumeMinimumOf(rois.get("BODY"), 100);
        manager.deleteVolumeMinimumOf(spot, 100);
        assertEquals(16, manager.getPlotPoints(rois.get("BODY"), 2).get(0).size());
        assertTrue(manager.getPlotPoints(spot, 2).get(0).isEmpty());
        assertTrue(manager.getPlotPoints(spot, 3).get(0).isEmpty());
    }

    @Test
    public void trainingIdSurvivesAReload() throws Exception {
        manager.setTrainingID(42);
        // The training number is written to the file and read back.
        assertEquals(42, reload().getTrainingID());
    }

    @Test
    public void isTheTreeModelOfAJTree() {
        // The manager acts as a Swing TreeModel whose root is the string Contours, with ROI types
        // below it and ROIs below each type.
        JTree tree = new JTree(manager);
        assertEquals("Contours", tree.getModel().getRoot());
        for (int row = 0; row < tree.getRowCount(); row++) {
            tree.expandRow(row);
        }
        // root, then each ROI type (sorted) followed by its ROIs
        assertEquals(9, tree.getRowCount());
        assertEquals(ROI.RoiType.EXTERNAL, tree.getPathForRow(1).getLastPathComponent());
        // A type node shows as its label, External for EXTERNAL.
        assertEquals("External", tree.getPathForRow(1).getLastPathComponent().toString());
        assertEquals(rois.get("BODY"), tree.getPathForRow(2).getLastPathComponent());
        assertEquals(ROI.RoiType.MARKER, tree.getPathForRow(7).getLastPathComponent());
        assertEquals("EMPTY", tree.getPathForRow(8).getLastPathComponent().toString());
        assertTrue(manager.isLeaf(rois.get("SPOT")));
        assertFalse(manager.isLeaf(ROI.RoiType.ORGAN));
        assertEquals(1, manager.getIndexOfChild(manager.getRoot(), ROI.RoiType.PTV));
        // an ROI's place under its type node; -1 under an ROI
        assertEquals(1, manager.getIndexOfChild(ROI.RoiType.ORGAN, newRoi("LUNG", ROI.RoiType.ORGAN)));
        // An ROI has no children, so asking for any child under it gives -1.
        assertEquals(-1, manager.getIndexOfChild(rois.get("BODY"), rois.get("SPOT")));
    }

    @Test
    public void visibilityStartsWithTheRoisThatHaveContours() {
        // After loading, exactly the ROIs with contours are visible: BODY, PTV and SPOT.
        assertTrue(manager.isSelectedToVisualization(rois.get("BODY")));
        assertFalse(manager.isSelectedToVisualization(rois.get("EMPTY")));
        assertEquals(3, manager.getSelectedToVisualizationElements().size());
        manager.setSelectedToVisualization(rois.get("EMPTY"), true);
        manager.setSelectedToVisualization(rois.get("BODY"), false);
        // Compared as sets, so the order of the returned list is not checked.
        assertEquals(new HashSet<>(Arrays.asList(rois.get("PTV"), rois.get("SPOT"), rois.get("EMPTY"))),
                new HashSet<>(manager.getSelectedToVisualizationElements()));
        // the last ROI read is selected after loading
        assertEquals(rois.get("EMPTY"), manager.getSelectedROI());
        manager.setSelectedROI(rois.get("PTV"));
        assertEquals(rois.get("PTV"), manager.getSelectedROI());
    }

    @Test
    public void roiNumbersAndTreeUpkeep() {
        // generated numbers stay above the numbers loaded; an explicit number pushes them further
        assertTrue(manager.generateROI().getIdRTStructure() > 4);
        ROI explicit = manager.generateROI(100);
        assertEquals(100, explicit.getIdRTStructure());
        // Once 100 has been taken explicitly, the next generated number is 101.
        assertEquals(101, manager.generateROI().getIdRTStructure());
        // deleting the only ROI of a type removes the type; an unknown ROI is not deleted
        manager.deleteRoi(rois.get("EMPTY"));
        // EMPTY was the only MARKER ROI, so the MARKER node goes and the root keeps 3 type nodes.
        assertEquals(3, manager.getChildCount(manager.getRoot()));
        // explicit was generated but never added, so deleteRoi returns null.
        assertNull(manager.deleteRoi(explicit));
        // removing the last contour of a slice removes the slice
        manager.deleteContournPoints(rois.get("SPOT"), 2, 0);
        assertTrue(manager.getAllPlotPoints(rois.get("SPOT")).isEmpty());
        // Removes PTV's whole slice 2, leaving slices 1 and 3.
        manager.deleteContournNivel(rois.get("PTV"), 2);
        assertEquals(new HashSet<>(Arrays.asList(1, 3)), manager.getAllPlotPoints(rois.get("PTV")).keySet());
    }

    @Test
    public void archivePathOfAnRtObject() {
        File file = AbstractDicomRTManager.getDicomRTStructureFile(manager.getDicomRTStructure());
        // The archive path runs archive / year / study / series / file. Each level but the year is
        // the hex hashCode of a UID, and the series level hashes the structure UID with .0
        // appended.
        assertEquals(Integer.toHexString(SyntheticStudy.STRUCT_UID.hashCode()), file.getName());
        File series = file.getParentFile();
        // The series folder exists on disk.
        assertTrue(series.isDirectory());
        assertEquals(Integer.toHexString((SyntheticStudy.STRUCT_UID + ".0").hashCode()), series.getName());
        assertEquals(Integer.toHexString(SyntheticStudy.STUDY_UID.hashCode()), series.getParentFile().getName());
        File year = series.getParentFile().getParentFile();
        // The year level is the current calendar year.
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)), year.getName());
        assertEquals(new File("archive"), year.getParentFile());
        // The manager's own file is the same path.
        assertEquals(file, manager.getDicomRTStructureFile());
    }
}
