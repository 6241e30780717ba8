package br.com.jalnomex.dicom;

import static org.junit.Assert.*;

import br.com.jalnomex.dicom.DicomRTStructureManager.ROI;
import br.com.jalnomex.lyria.rt.PivotPoint;
import br.com.jalnomex.lyria.rt.SyntheticStudy;

import java.awt.Color;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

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
        manager = new DicomRTStructureManager(SyntheticStudy.read(SyntheticStudy.STRUCT_PATH), SyntheticStudy.ctBox());
        rois = new HashMap<>();
        for (ROI roi : manager.getStructures()) {
            rois.put(roi.getRoiName(), roi);
        }
    }

    @Test
    public void loadsRoisAndFilesContoursBySlice() {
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
        assertEquals(new PivotPoint(54, 54, -5), contours.get(0).get(0));
    }
}
