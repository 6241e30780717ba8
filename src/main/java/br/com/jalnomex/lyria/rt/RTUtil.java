/*
 * Renders preview images for DICOM RT objects: structure sets get their contours painted on CT
 * slices, dose objects get a colour-mapped dose overlay plus a DVH chart, and plans get an
 * isocenter marker and a beam table. Every entry point first follows the object's references (dose
 * to plan to structure set to a contour image UID). It passes the study UID and that image UID to
 * findAxialProfile to get the ordered CT files of the series, then hands the DICOM managers and
 * that box to the private create methods. getRTImage yields one image, the single-object
 * getRTImages a list, and the list overload a map keyed by "RTSTRUCT", "RTDOSE", "DVH" and
 * "RTPLAN". findAxialProfile and findDicom query the archive database through DBQuery, so a
 * connection must exist first, as main sets up before calling.
 */
package br.com.jalnomex.lyria.rt;

import br.com.jalnomex.dicom.DicomRTDoseManager;
import br.com.jalnomex.dicom.DicomRTPlanManager;
import br.com.jalnomex.dicom.DicomRTStructureManager;
import br.com.jalnomex.lyria.config.LyriaDBConfig;
import br.com.jalnomex.lyria.db.DB;
import br.com.jalnomex.lyria.db.DBQuery;
import br.com.jalnomex.lyria.dicom.utils.DicomUtils;
import br.com.jalnomex.lyria.viewer.image.RTImageBox;
import br.com.jalnomex.utils.ColorUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.xml.parsers.ParserConfigurationException;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.xml.sax.SAXException;

/**
 * Holds only static methods and no fields, so calls keep no state in this class between them.
 */
public class RTUtil {

    /**
     * Returns one representative image for an RT object. It returns null when the modality is not
     * RTSTRUCT, RTDOSE or RTPLAN, and also for an RTDOSE that references neither a structure set
     * nor a plan, or when a referenced structure set or plan is not in the archive.
     */
    public static BufferedImage getRTImage(DicomObject dicomObject) {
        BufferedImage img = null;
        RTImageBox axialBox = null;
        DicomRTStructureManager dicomRTStructureManager = null;
        DicomRTDoseManager dicomRTDoseManager = null;
        DicomRTPlanManager dicomRTPlanManager = null;
        // The branches compare the Modality string, so at most one of the three paths runs; any
        // other modality leaves img null.
        if (dicomObject.getString(Tag.Modality).equals("RTSTRUCT")) {
            String stdUID = dicomObject.getString(Tag.StudyInstanceUID);
            // Takes the first item at every level of the referenced frame, study, series and
            // contour image sequences; the SOP instance UID of that one contour image is enough
            // for findAxialProfile to identify the CT series.
            String instUID = dicomObject.get(Tag.ReferencedFrameOfReferenceSequence)
                    .getDicomObject(0).get(Tag.RTReferencedStudySequence)
                    .getDicomObject(0).get(Tag.RTReferencedSeriesSequence)
                    .getDicomObject(0).get(Tag.ContourImageSequence)
                    .getDicomObject(0).getString(Tag.ReferencedSOPInstanceUID);
            // find Axial Profile
            axialBox = findAxialProfile(stdUID, instUID);

            // create DicomRTStructureManager
            dicomRTStructureManager = new DicomRTStructureManager(dicomObject, new RTImageBox(axialBox, RTImageBox.SliceOrientation.AXIAL));
            // The representative image is the slice on which the most structures have contour
            // points; see createRTStructureImage.
            img = createRTStructureImage(dicomRTStructureManager);
        } else if (dicomObject.getString(Tag.Modality).equals("RTDOSE")) {
            String stdUID = dicomObject.getString(Tag.StudyInstanceUID);
            // A direct structure set reference is tried before a plan reference, so a dose
            // carrying both never looks at the plan.
            if (dicomObject.contains(Tag.ReferencedStructureSetSequence)) {
                String instUIDstruct = dicomObject.get(Tag.ReferencedStructureSetSequence)
                        .getDicomObject(0).getString(Tag.ReferencedSOPInstanceUID);
                DicomObject dicomStruct = findDicom(instUIDstruct);
                // a reference that is not in the archive leads to no CT series
                if (dicomStruct == null) {
                    return null;
                }
                String instUID = dicomStruct.get(Tag.ReferencedFrameOfReferenceSequence)
                        .getDicomObject(0).get(Tag.RTReferencedStudySequence)
                        .getDicomObject(0).get(Tag.RTReferencedSeriesSequence)
                        .getDicomObject(0).get(Tag.ContourImageSequence)
                        .getDicomObject(0).getString(Tag.ReferencedSOPInstanceUID);
                // find Axial Profile
                axialBox = findAxialProfile(stdUID, instUID);
            } else if (dicomObject.contains(Tag.ReferencedRTPlanSequence)) {
                // Through a plan the chain is two hops, dose to plan and then plan to its
                // structure set, each loaded from the archive by findDicom.
                String instUIDstruct = dicomObject.get(Tag.ReferencedRTPlanSequence)
                        .getDicomObject(0).getString(Tag.ReferencedSOPInstanceUID);
                DicomObject dicomPlan = findDicom(instUIDstruct);
                if (dicomPlan == null) {
                    return null;
                }
                instUIDstruct = dicomPlan.get(Tag.ReferencedStructureSetSequence)
                        .getDicomObject(0).getString(Tag.ReferencedSOPInstanceUID);
                DicomObject dicomStruct = findDicom(instUIDstruct);
                if (dicomStruct == null) {
                    return null;
                }
                String instUID = dicomStruct.get(Tag.ReferencedFrameOfReferenceSequence)
                        .getDicomObject(0).get(Tag.RTReferencedStudySequence)
                        .getDicomObject(0).get(Tag.RTReferencedSeriesSequence)
                        .getDicomObject(0).get(Tag.ContourImageSequence)
                        .getDicomObject(0).getString(Tag.ReferencedSOPInstanceUID);
                // find Axial Profile
                axialBox = findAxialProfile(stdUID, instUID);
            } else {
                return null;
            }

            // create DicomRTDoseManager
            dicomRTDoseManager = new DicomRTDoseManager(dicomObject);
            dicomRTDoseManager.loadContourn();
            // The dose overlay is drawn on the series box; createRTDoseImage picks the dose slice
            // with the largest summed value.
            img = createRTDoseImage(dicomRTDoseManager,new RTImageBox(axialBox, RTImageBox.SliceOrientation.AXIAL));
        } else if (dicomObject.getString(Tag.Modality).equals("RTPLAN")) {
            String stdUID = dicomObject.getString(Tag.StudyInstanceUID);
            String instUIDstruct = dicomObject.get(Tag.ReferencedStructureSetSequence)
                    .getDicomObject(0).getString(Tag.ReferencedSOPInstanceUID);
            DicomObject dicomStruct = findDicom(instUIDstruct);
            if (dicomStruct == null) {
                return null;
            }
            String instUID = dicomStruct.get(Tag.ReferencedFrameOfReferenceSequence)
                    .getDicomObject(0).get(Tag.RTReferencedStudySequence)
                    .getDicomObject(0).get(Tag.RTReferencedSeriesSequence)
                    .getDicomObject(0).get(Tag.ContourImageSequence)
                    .getDicomObject(0).getString(Tag.ReferencedSOPInstanceUID);

            // find Axial Profile
            axialBox = findAxialProfile(stdUID, instUID);

            // create DicomRTPlanManager
            dicomRTPlanManager = new DicomRTPlanManager(dicomObject);
            dicomRTPlanManager.loadContourn();
            dicomRTStructureManager = new DicomRTStructureManager(dicomStruct, new RTImageBox(axialBox, RTImageBox.SliceOrientation.AXIAL));
            List<Double> gantryList = new ArrayList<>();
            // isocentro is reassigned on every qualifying control point, so after both loops it
            // holds the position of the last one.
            PivotPoint isocentro = new PivotPoint();
            List<Object[]> dataList = new ArrayList<>();
            for (DicomRTPlanManager.Beam beam : dicomRTPlanManager.getBeamSequence()) {
                for (DicomRTPlanManager.ControlPoint controlPoint : beam.getControlPointList()) {
                    // Control points with a gantry angle of -1 or without an isocenter position
                    // are skipped.
                    if (controlPoint.getGantryAngle() != -1 && controlPoint.getIsocenterPosition() != null) {
                        double[] position = controlPoint.getIsocenterPosition();
                        // The isocenter is shifted into coordinates relative to the structure
                        // origin: a position (10, -20, 30) with origin (-250, -250, -100) becomes
                        // (260, 230, 130).
                        isocentro.setX(position[0] - dicomRTStructureManager.getOrigin()[0]);
                        isocentro.setY(position[1] - dicomRTStructureManager.getOrigin()[1]);
                        isocentro.setZ(position[2] - dicomRTStructureManager.getOrigin()[2]);
                        // The angle is turned back by 90 degrees and converted to radians, so a
                        // gantry of 0 degrees gives -pi/2 and 90 degrees gives 0.
                        gantryList.add(Math.toRadians(-90 + controlPoint.getGantryAngle()));
                        dataList.add(new Object[]{String.format("(%.2f,%.2f,%.2f)", position[0], position[1], position[2]), String.format("%.2f\u00b0", controlPoint.getGantryAngle()), String.format("%.2f", 1f)
                        });
                    }
                }
            }
            // Drawn on the structure manager's main box, whose convertPointToPixel in
            // createRTPlanImage maps the relative isocenter to a pixel and a slice.
            img = createRTPlanImage(dicomRTStructureManager.getMainBox(), isocentro, dataList);
        }

        return img;
    }

    /**
     * Scans every object once and fills one manager per modality, so when a modality appears more
     * than once the last object of that kind wins. The first object whose references reach a
     * contour image fixes the shared axial box, and later objects skip the lookups. Objects of any
     * other modality are ignored.
     */
    public static Map<String, List<BufferedImage>> getRTImages(List<DicomObject> listDicomObject) {
        RTImageBox axialBox = null;
        DicomRTStructureManager dicomRTStructureManager = null;
        DicomRTDoseManager dicomRTDoseManager = null;
        DicomRTPlanManager dicomRTPlanManager = null;
        for (DicomObject dicomObject : listDicomObject) {
            if (dicomObject.getString(Tag.Modality).equals("RTSTRUCT")) {
                // find Axial Profile
                if (axialBox == null) {
                    // findAxialProfile returns a box or throws, so once an RTSTRUCT has set
                    // axialBox every later object skips this lookup.
                    String stdUID = dicomObject.getString(Tag.StudyInstanceUID);
                    String instUID = dicomObject.get(Tag.ReferencedFrameOfReferenceSequence)
                            .getDicomObject(0).get(Tag.RTReferencedStudySequence)
                            .getDicomObject(0).get(Tag.RTReferencedSeriesSequence)
                            .getDicomObject(0).get(Tag.ContourImageSequence)
                            .getDicomObject(0).getString(Tag.ReferencedSOPInstanceUID);
                    // find Axial Profile
                    axialBox = findAxialProfile(stdUID, instUID);
                }
                // create DicomRTStructureManager
                dicomRTStructureManager = new DicomRTStructureManager(dicomObject, new RTImageBox(axialBox, RTImageBox.SliceOrientation.AXIAL));
            } else if (dicomObject.getString(Tag.Modality).equals("RTDOSE")) {
                // find Axial Profile
                if (axialBox == null) {
                    String stdUID = dicomObject.getString(Tag.StudyInstanceUID);
                    if (dicomObject.contains(Tag.ReferencedStructureSetSequence)) {
                        String instUIDstruct = dicomObject.get(Tag.ReferencedStructureSetSequence)
                                .getDicomObject(0).getString(Tag.ReferencedSOPInstanceUID);
                        DicomObject dicomStruct = findDicom(instUIDstruct);
                        // a reference that is not in the archive leaves the series to a later object
                        if (dicomStruct != null) {
                            String instUID = dicomStruct.get(Tag.ReferencedFrameOfReferenceSequence)
                                    .getDicomObject(0).get(Tag.RTReferencedStudySequence)
                                    .getDicomObject(0).get(Tag.RTReferencedSeriesSequence)
                                    .getDicomObject(0).get(Tag.ContourImageSequence)
                                    .getDicomObject(0).getString(Tag.ReferencedSOPInstanceUID);
                            // find Axial Profile
                            axialBox = findAxialProfile(stdUID, instUID);
                        }
                    } else if (dicomObject.contains(Tag.ReferencedRTPlanSequence)) {
                        String instUIDstruct = dicomObject.get(Tag.ReferencedRTPlanSequence)
                                .getDicomObject(0).getString(Tag.ReferencedSOPInstanceUID);
                        DicomObject dicomPlan = findDicom(instUIDstruct);
                        if (dicomPlan != null) {
                            instUIDstruct = dicomPlan.get(Tag.ReferencedStructureSetSequence)
                                    .getDicomObject(0).getString(Tag.ReferencedSOPInstanceUID);
                            DicomObject dicomStruct = findDicom(instUIDstruct);
                            if (dicomStruct != null) {
                                String instUID = dicomStruct.get(Tag.ReferencedFrameOfReferenceSequence)
                                        .getDicomObject(0).get(Tag.RTReferencedStudySequence)
                                        .getDicomObject(0).get(Tag.RTReferencedSeriesSequence)
                                        .getDicomObject(0).get(Tag.ContourImageSequence)
                                        .getDicomObject(0).getString(Tag.ReferencedSOPInstanceUID);
                                // find Axial Profile
                                axialBox = findAxialProfile(stdUID, instUID);
                            }
                        }
                    }
                }
                // create DicomRTDoseManager
                dicomRTDoseManager = new DicomRTDoseManager(dicomObject);
                // Each RTDOSE replaces the earlier manager, so only the last dose in the list
                // feeds the RTDOSE images and the DVH.
                dicomRTDoseManager.loadContourn();
            } else if (dicomObject.getString(Tag.Modality).equals("RTPLAN")) {
                // The plan path resolves its structure set only to find the series; in this
                // overload the structure manager comes only from an RTSTRUCT object in the list.
                if (axialBox == null) {
                    String stdUID = dicomObject.getString(Tag.StudyInstanceUID);
                    String instUIDstruct = dicomObject.get(Tag.ReferencedStructureSetSequence)
                            .getDicomObject(0).getString(Tag.ReferencedSOPInstanceUID);
                    DicomObject dicomStruct = findDicom(instUIDstruct);
                    if (dicomStruct != null) {
                        String instUID = dicomStruct.get(Tag.ReferencedFrameOfReferenceSequence)
                                .getDicomObject(0).get(Tag.RTReferencedStudySequence)
                                .getDicomObject(0).get(Tag.RTReferencedSeriesSequence)
                                .getDicomObject(0).get(Tag.ContourImageSequence)
                                .getDicomObject(0).getString(Tag.ReferencedSOPInstanceUID);
                        // find Axial Profile
                        axialBox = findAxialProfile(stdUID, instUID);
                    }
                }
                // create DicomRTPlanManager
                dicomRTPlanManager = new DicomRTPlanManager(dicomObject);
            }
        }

        // Dose and plan images share this one box built from the resolved series, while structure
        // images use the box held by the structure manager.
        RTImageBox axial = new RTImageBox(axialBox, RTImageBox.SliceOrientation.AXIAL);

        // A HashMap, so iterating the entries, as main does, follows hash order rather than the
        // order of the puts.
        Map<String, List<BufferedImage>> imagensMap = new HashMap<>();
        imagensMap.put("RTSTRUCT", createRTStructureImages(dicomRTStructureManager));
        imagensMap.put("RTDOSE", createRTDoseImages(dicomRTDoseManager, axial));
        imagensMap.put("DVH", new ArrayList<>());
        // The DVH list holds one chart built from the last structure set and the last dose in the
        // input, matching ROI numbers between them.
        imagensMap.get("DVH").add(createDVHImage(dicomRTStructureManager, dicomRTDoseManager));
        // createRTPlanImages returns the isocenter slice followed by the beam table.
        imagensMap.put("RTPLAN", createRTPlanImages(dicomRTStructureManager, dicomRTPlanManager, axial));
        return imagensMap;
    }

    /**
     * Returns all images for one RT object. For any other modality it returns an empty list, as it
     * does for an RTDOSE that references neither a structure set nor a plan, or when a referenced
     * structure set or plan is not in the archive.
     */
    public static List<BufferedImage> getRTImages(DicomObject dicomObject) {
        RTImageBox axialBox = null;
        DicomRTStructureManager dicomRTStructureManager = null;
        DicomRTDoseManager dicomRTDoseManager = null;
        DicomRTPlanManager dicomRTPlanManager = null;
        if (dicomObject.getString(Tag.Modality).equals("RTSTRUCT")) {
            // find Axial Profile
            String stdUID = dicomObject.getString(Tag.StudyInstanceUID);
            String instUID = dicomObject.get(Tag.ReferencedFrameOfReferenceSequence)
                    .getDicomObject(0).get(Tag.RTReferencedStudySequence)
                    .getDicomObject(0).get(Tag.RTReferencedSeriesSequence)
                    .getDicomObject(0).get(Tag.ContourImageSequence)
                    .getDicomObject(0).getString(Tag.ReferencedSOPInstanceUID);
            axialBox = findAxialProfile(stdUID, instUID);
            // create DicomRTStructureManager
            dicomRTStructureManager = new DicomRTStructureManager(dicomObject, new RTImageBox(axialBox, RTImageBox.SliceOrientation.AXIAL));
            // Only slices with contours of more than one structure are returned.
            return createRTStructureImages(dicomRTStructureManager);
        } else if (dicomObject.getString(Tag.Modality).equals("RTDOSE")) {
            String stdUID = dicomObject.getString(Tag.StudyInstanceUID);
            if (dicomObject.contains(Tag.ReferencedStructureSetSequence)) {
                String instUIDstruct = dicomObject.get(Tag.ReferencedStructureSetSequence)
                        .getDicomObject(0).getString(Tag.ReferencedSOPInstanceUID);
                DicomObject dicomStruct = findDicom(instUIDstruct);
                // a reference that is not in the archive leads to no CT series
                if (dicomStruct == null) {
                    return new ArrayList<>();
                }
                String instUID = dicomStruct.get(Tag.ReferencedFrameOfReferenceSequence)
                        .getDicomObject(0).get(Tag.RTReferencedStudySequence)
                        .getDicomObject(0).get(Tag.RTReferencedSeriesSequence)
                        .getDicomObject(0).get(Tag.ContourImageSequence)
                        .getDicomObject(0).getString(Tag.ReferencedSOPInstanceUID);
                axialBox = findAxialProfile(stdUID, instUID);
                // Built here, unlike in getRTImage, because the DVH chart appended below needs the
                // structures to match dose histogram entries to ROI colours.
                dicomRTStructureManager = new DicomRTStructureManager(dicomStruct, new RTImageBox(axialBox, RTImageBox.SliceOrientation.AXIAL));
            } else if (dicomObject.contains(Tag.ReferencedRTPlanSequence)) {
                String instUIDstruct = dicomObject.get(Tag.ReferencedRTPlanSequence)
                        .getDicomObject(0).getString(Tag.ReferencedSOPInstanceUID);
                DicomObject dicomPlan = findDicom(instUIDstruct);
                if (dicomPlan == null) {
                    return new ArrayList<>();
                }
                instUIDstruct = dicomPlan.get(Tag.ReferencedStructureSetSequence)
                        .getDicomObject(0).getString(Tag.ReferencedSOPInstanceUID);
                DicomObject dicomStruct = findDicom(instUIDstruct);
                if (dicomStruct == null) {
                    return new ArrayList<>();
                }
                String instUID = dicomStruct.get(Tag.ReferencedFrameOfReferenceSequence)
                        .getDicomObject(0).get(Tag.RTReferencedStudySequence)
                        .getDicomObject(0).get(Tag.RTReferencedSeriesSequence)
                        .getDicomObject(0).get(Tag.ContourImageSequence)
                        .getDicomObject(0).getString(Tag.ReferencedSOPInstanceUID);
                axialBox = findAxialProfile(stdUID, instUID);
                dicomRTStructureManager = new DicomRTStructureManager(dicomStruct, new RTImageBox(axialBox, RTImageBox.SliceOrientation.AXIAL));
            } else {
                return new ArrayList<>();
            }
            // create DicomRTDoseManager
            dicomRTDoseManager = new DicomRTDoseManager(dicomObject);
            dicomRTDoseManager.loadContourn();
            List<BufferedImage> imgList = createRTDoseImages(dicomRTDoseManager, new RTImageBox(axialBox, RTImageBox.SliceOrientation.AXIAL));
            // Both dose branches that reach this point have set the structure manager, so the list
            // ends with the DVH chart after the dose slices.
            if (dicomRTStructureManager != null) {
                imgList.add(createDVHImage(dicomRTStructureManager, dicomRTDoseManager));
            }
            return imgList;
        } else if (dicomObject.getString(Tag.Modality).equals("RTPLAN")) {
            String stdUID = dicomObject.getString(Tag.StudyInstanceUID);
            String instUIDstruct = dicomObject.get(Tag.ReferencedStructureSetSequence)
                    .getDicomObject(0).getString(Tag.ReferencedSOPInstanceUID);
            DicomObject dicomStruct = findDicom(instUIDstruct);
            if (dicomStruct == null) {
                return new ArrayList<>();
            }
            String instUID = dicomStruct.get(Tag.ReferencedFrameOfReferenceSequence)
                    .getDicomObject(0).get(Tag.RTReferencedStudySequence)
                    .getDicomObject(0).get(Tag.RTReferencedSeriesSequence)
                    .getDicomObject(0).get(Tag.ContourImageSequence)
                    .getDicomObject(0).getString(Tag.ReferencedSOPInstanceUID);
            axialBox = findAxialProfile(stdUID, instUID);
            dicomRTPlanManager = new DicomRTPlanManager(dicomObject);
            dicomRTStructureManager = new DicomRTStructureManager(dicomStruct, new RTImageBox(axialBox, RTImageBox.SliceOrientation.AXIAL));
            List<Double> gantryList = new ArrayList<>();
            PivotPoint isocentro = new PivotPoint();
            List<Object[]> dataList = new ArrayList<>();
            for (DicomRTPlanManager.Beam beam : dicomRTPlanManager.getBeamSequence()) {
                for (DicomRTPlanManager.ControlPoint controlPoint : beam.getControlPointList()) {
                    if (controlPoint.getGantryAngle() != -1 && controlPoint.getIsocenterPosition() != null) {
                        double[] position = controlPoint.getIsocenterPosition();
                        isocentro.setX(position[0] - dicomRTStructureManager.getOrigin()[0]);
                        isocentro.setY(position[1] - dicomRTStructureManager.getOrigin()[1]);
                        isocentro.setZ(position[2] - dicomRTStructureManager.getOrigin()[2]);
                        gantryList.add(Math.toRadians(-90 + controlPoint.getGantryAngle()));
                        dataList.add(new Object[]{String.format("(%.2f,%.2f,%.2f)", position[0], position[1], position[2]), String.format("%.2f\u00b0", controlPoint.getGantryAngle()), String.format("%.2f", 1f)
                        });
                    }
                }
            }
            // Returns the isocenter slice and the beam table; createRTPlanImages loads the plan
            // and scans its control points itself.
            return createRTPlanImages(dicomRTStructureManager, dicomRTPlanManager,new RTImageBox(axialBox, RTImageBox.SliceOrientation.AXIAL));
        }

        return new ArrayList<>();
    }

    /**
     * Chooses the slice on which the most structures with data have contour points, draws that CT
     * slice as background and outlines every structure's contours on it in the structure's colour.
     */
    private static BufferedImage createRTStructureImage(DicomRTStructureManager dicomRTStructureManager) {
        double[] spacing = dicomRTStructureManager.getMainBox().getDimensionSpacing();
        Graphics2D gContour;
        // Indexed by slice number, with one slot beyond the file count; each structure adds one to
        // every slice key it has points on.
        int[] roiCounts = new int[dicomRTStructureManager.getMainBox().getFiles().size() + 1];
        for (DicomRTStructureManager.ROI roi : dicomRTStructureManager.getElementsWithData()) {
            for (Integer slice : dicomRTStructureManager.getAllPlotPoints(roi).keySet()) {
                roiCounts[slice]++;
            }
        }
        // Strict greater-than keeps the lowest index on ties: counts [0, 2, 3, 3] select slice 2.
        // With no contours at all, slice 0 is used.
        int max = roiCounts[0];
        int maxPos = 0;
        for (int i = 1; i < roiCounts.length; i++) {
            if (roiCounts[i] > max) {
                max = roiCounts[i];
                maxPos = i;
            }
        }
        File file = dicomRTStructureManager.getMainBox().getFiles().get(maxPos);
        BufferedImage img = new BufferedImage(dicomRTStructureManager.getMainBox().getDimension()[0], dicomRTStructureManager.getMainBox().getDimension()[1], BufferedImage.TYPE_INT_RGB);
        gContour = img.createGraphics();
        try {
            // A slice that fails to read leaves the image black, since new TYPE_INT_RGB pixels are
            // zero, and the contours are still drawn over it.
            gContour.drawImage(DicomUtils.getPixelDataAsBufferedImage(file), 0, 0, null);
        } catch (IOException ex) {
        }
        for (DicomRTStructureManager.ROI roi : dicomRTStructureManager.getStructures()) {
            gContour.setColor(roi.getColor());
            List<List<PivotPoint>> pointList = dicomRTStructureManager.getPlotPoints(roi, maxPos);
            if (!pointList.isEmpty()) {
                for (List<PivotPoint> points : pointList) {
                    int[] xPoints = new int[points.size()];
                    int[] yPoints = new int[points.size()];
                    for (int j = 0; j < points.size(); j++) {
                        // Contour points are in millimetres relative to the box; dividing by the
                        // pixel spacing and rounding gives pixels, e.g. 120.6 mm at 0.98 mm per
                        // pixel gives 123.
                        xPoints[j] = (int) Math.round(points.get(j).getX() / spacing[0]);
                        yPoints[j] = (int) Math.round(points.get(j).getY() / spacing[1]);
                    }
                    gContour.setRenderingHint(
                            RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);
                    gContour.setRenderingHint(
                            RenderingHints.KEY_TEXT_ANTIALIASING,
                            RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                    // With a zero gap the dash pattern draws as a continuous 2-pixel line with
                    // round caps and joins.
                    float[] dashArray = {100, 0};
                    BasicStroke stroke = new BasicStroke(2,
                            BasicStroke.CAP_ROUND,
                            BasicStroke.JOIN_ROUND, 10, dashArray,
                            0);
                    gContour.setStroke(stroke);

                    Path2D path = new Path2D.Float();
                    int size = points.size();
                    // Contours with a single point are not drawn.
                    if (size > 1) {
                        int k = 0;
                        // Every sixth point starts a cubic Bezier with points k+2 and k+4 as
                        // controls, ending at k+6, so points k+1, k+3 and k+5 are passed over; the
                        // bound keeps k+6 inside the array. For 14 points this draws curves 0 to 6
                        // and 6 to 12, the line loop adds 12 to 13, and the closing segment joins
                        // 13 back to 0.
                        for (k = 0; k < (size - 6); k = k + 6) {
                            path.moveTo(xPoints[k], yPoints[k]);
                            path.curveTo(xPoints[k + 2], yPoints[k + 2], xPoints[k + 4], yPoints[k + 4], xPoints[k + 6], yPoints[k + 6]);
                        }
                        for (; k < (size - 1); k++) {
                            path.moveTo(xPoints[k], yPoints[k]);
                            path.lineTo(xPoints[k + 1], yPoints[k + 1]);
                        }
                        // After either loop k is the last index used, so this segment closes the
                        // outline back to the first point.
                        path.moveTo(xPoints[k], yPoints[k]);
                        path.lineTo(xPoints[0], yPoints[0]);
                        path.closePath();
                        gContour.draw(path);
                    }
                }
            }
        }
        System.out.println("creating RTStruct represent image");
        return img;
    }

    /**
     * Produces one candidate image per file of the structure box, using the file index as the
     * slice index for getPlotPoints, so the box's file order must match the manager's slice
     * numbering.
     */
    private static List<BufferedImage> createRTStructureImages(DicomRTStructureManager dicomRTStructureManager) {
        List<BufferedImage> imageList = new ArrayList<>();
        double[] spacing = dicomRTStructureManager.getMainBox().getDimensionSpacing();
        Graphics2D gContour;

        List<File> fileList = dicomRTStructureManager.getMainBox().getFiles();
        for (int i = 0; i < fileList.size(); i++) {
            File file = fileList.get(i);
            BufferedImage img = new BufferedImage(dicomRTStructureManager.getMainBox().getDimension()[0], dicomRTStructureManager.getMainBox().getDimension()[1], BufferedImage.TYPE_INT_RGB);
            gContour = img.createGraphics();
            try {
                gContour.drawImage(DicomUtils.getPixelDataAsBufferedImage(file), 0, 0, null);
            } catch (IOException ex) {
            }
            // Counts structures with contours on this slice, not contour rings.
            int numCont = 0;
            for (DicomRTStructureManager.ROI roi : dicomRTStructureManager.getStructures()) {
                gContour.setColor(roi.getColor());
                List<List<PivotPoint>> pointList = dicomRTStructureManager.getPlotPoints(roi, i);
                if (!pointList.isEmpty()) {
                    numCont++;
                    for (List<PivotPoint> points : pointList) {
                        int[] xPoints = new int[points.size()];
                        int[] yPoints = new int[points.size()];
                        for (int j = 0; j < points.size(); j++) {
                            xPoints[j] = (int) Math.round(points.get(j).getX() / spacing[0]);
                            yPoints[j] = (int) Math.round(points.get(j).getY() / spacing[1]);
                        }
                        gContour.setRenderingHint(
                                RenderingHints.KEY_ANTIALIASING,
                                RenderingHints.VALUE_ANTIALIAS_ON);
                        gContour.setRenderingHint(
                                RenderingHints.KEY_TEXT_ANTIALIASING,
                                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                        float[] dashArray = {100, 0};
                        BasicStroke stroke = new BasicStroke(2,
                                BasicStroke.CAP_ROUND,
                                BasicStroke.JOIN_ROUND, 10, dashArray,
                                0);
                        gContour.setStroke(stroke);
                        Path2D path = new Path2D.Float();
                        int size = points.size();
                        if (size > 1) {
                            int k = 0;
                            for (k = 0; k < (size - 6); k = k + 6) {
                                path.moveTo(xPoints[k], yPoints[k]);
                                path.curveTo(xPoints[k + 2], yPoints[k + 2], xPoints[k + 4], yPoints[k + 4], xPoints[k + 6], yPoints[k + 6]);
                            }
                            for (; k < (size - 1); k++) {
                                path.moveTo(xPoints[k], yPoints[k]);
                                path.lineTo(xPoints[k + 1], yPoints[k + 1]);
                            }
                            path.moveTo(xPoints[k], yPoints[k]);
                            path.lineTo(xPoints[0], yPoints[0]);
                            path.closePath();
                            gContour.draw(path);
                        }
                    }
                }
            }

            // A slice with one or zero outlined structures is dropped, so the list can be shorter
            // than the file list or empty.
            if (numCont > 1) {
                imageList.add(img);
            }

        }
        System.out.println("creating RTStruct: " + imageList.size());
        return imageList;
    }

    /**
     * Overlays the dose grid on every CT slice of the box and keeps the slices where some dose
     * cell reaches the threshold.
     */
    private static List<BufferedImage> createRTDoseImages(DicomRTDoseManager dicomRTDoseManager, RTImageBox axialBox) {
        dicomRTDoseManager.loadContourn();
        Graphics2D gContour;
        List<BufferedImage> imageList = new ArrayList<>();
        List<File> fileList = axialBox.getFiles();
        // Index into the last dimension of the dose pixel array; only that component is compared
        // and colour-mapped.
        int isocenterImage = 1;
        DicomObject dcm = axialBox.getDicomHeader();
        double[] pixelSpacing = dcm.getDoubles(Tag.PixelSpacing);
        double[] pp = dcm.getDoubles(Tag.ImagePositionPatient);
        // The dose grid's top-left pixel on the CT image is the difference of the two image
        // positions over the CT spacing: a dose x of -200 mm over a CT x of -250 mm at 0.98 mm
        // gives 51.
        int x = (int) Math.round((dicomRTDoseManager.getImagePositionPatient()[0] - pp[0]) / pixelSpacing[0]);
        int y = (int) Math.round((dicomRTDoseManager.getImagePositionPatient()[1] - pp[1]) / pixelSpacing[1]);
        // Dose width in CT pixels is dose columns times dose spacing over CT spacing, e.g. 100
        // columns at 2.5 mm over 0.98 mm gives 255; drawImage then scales the one-cell-per-pixel
        // overlay to this size.
        int width = (int) Math.round((dicomRTDoseManager.getColumns() * dicomRTDoseManager.getPixelSpacing()[0]) / pixelSpacing[0]);
        int height = (int) Math.round((dicomRTDoseManager.getRows() * dicomRTDoseManager.getPixelSpacing()[1]) / pixelSpacing[1]);
        for (int i = 0; i < fileList.size(); i++) {
            File file = fileList.get(i);
            BufferedImage img = new BufferedImage(axialBox.getDimension()[0], axialBox.getDimension()[1], BufferedImage.TYPE_INT_RGB);
            gContour = img.createGraphics();
            try {
                gContour.drawImage(DicomUtils.getPixelDataAsBufferedImage(file), 0, 0, null);
            } catch (IOException ex) {
            }
            // Dose slice i is paired with CT file i, so the dose must have at least as many slices
            // as the box has files, in the same order.
            double[][][] pixelData = dicomRTDoseManager.getPixelData()[i];
            // ARGB leaves cells below the threshold transparent, so the CT stays visible around
            // the coloured dose.
            BufferedImage imgIso = new BufferedImage(pixelData.length, pixelData[0].length, BufferedImage.TYPE_INT_ARGB);
            boolean drawn = false;
            for (int c = 0; c < pixelData.length; c++) {
                for (int f = 0; f < pixelData[c].length; f++) {
                    // Cells at 2.0 or more are coloured on the hot-cold map between that
                    // component's minimum and maximum dose.
                    if (pixelData[c][f][isocenterImage] >= 2.0) {
                        drawn = true;
                        imgIso.setRGB(c, f, ColorUtil.getColorHotColdMap(pixelData[c][f][isocenterImage], dicomRTDoseManager.getMinDose()[isocenterImage], dicomRTDoseManager.getMaxDose()[isocenterImage]).getRGB());
                    }
                }
            }
            gContour.drawImage(imgIso, x, y, width, height, null);
            // The overlay is drawn onto every slice, but a slice is kept only if at least one cell
            // was coloured.
            if (drawn) {
                imageList.add(img);
            }
        }
        System.out.println("creating RTDose: " + imageList.size());
        return imageList;
    }

    /**
     * Picks the dose slice with the largest summed component value and draws it, placed and scaled
     * as in createRTDoseImages, over the CT file with the same index.
     */
    private static BufferedImage createRTDoseImage(DicomRTDoseManager dicomRTDoseManager, RTImageBox axialBox) {
        dicomRTDoseManager.loadContourn();
        Graphics2D gContour;
        int isocenterImage = 1;
        double[][][][] pxlData = dicomRTDoseManager.getPixelData();
        int[] maxIso = new int[pxlData.length];
        for (int i = 0; i < pxlData.length; i++) {
            for (int j = 0; j < pxlData[i].length; j++) {
                for (int k = 0; k < pxlData[i][j].length; k++) {
                    // The compound assignment truncates to int after every addition, so 3 + 0.7
                    // stores 3 and values below 1 add nothing to a slice's total.
                    maxIso[i] += pxlData[i][j][k][isocenterImage];
                }
            }
        }
        int pos = 0;
        // Strict comparison keeps the earliest slice among equal totals.
        int max = maxIso[0];
        for (int i = 1; i < maxIso.length; i++) {
            if (maxIso[i] > max) {
                max = maxIso[i];
                pos = i;
            }
        }

        DicomObject dcm = axialBox.getDicomHeader();
        double[] pixelSpacing = dcm.getDoubles(Tag.PixelSpacing);
        double[] pp = dcm.getDoubles(Tag.ImagePositionPatient);
        int x = (int) Math.round((dicomRTDoseManager.getImagePositionPatient()[0] - pp[0]) / pixelSpacing[0]);
        int y = (int) Math.round((dicomRTDoseManager.getImagePositionPatient()[1] - pp[1]) / pixelSpacing[1]);
        int width = (int) Math.round((dicomRTDoseManager.getColumns() * dicomRTDoseManager.getPixelSpacing()[0]) / pixelSpacing[0]);
        int height = (int) Math.round((dicomRTDoseManager.getRows() * dicomRTDoseManager.getPixelSpacing()[1]) / pixelSpacing[1]);
        // The background is the CT file whose index equals the chosen dose slice.
        File file = axialBox.getFiles().get(pos);
        BufferedImage img = new BufferedImage(axialBox.getDimension()[0], axialBox.getDimension()[1], BufferedImage.TYPE_INT_RGB);
        gContour = img.createGraphics();
        try {
            gContour.drawImage(DicomUtils.getPixelDataAsBufferedImage(file), 0, 0, null);
        } catch (IOException ex) {
        }
        double[][][] pixelData = dicomRTDoseManager.getPixelData()[pos];
        // Unlike the multi-slice overlay this image is opaque RGB, so cells below 1.0 stay black
        // inside the dose rectangle when it is drawn over the CT.
        BufferedImage imgIso = new BufferedImage(pixelData.length, pixelData[0].length, BufferedImage.TYPE_INT_RGB);
        for (int c = 0; c < pixelData.length; c++) {
            for (int f = 0; f < pixelData[c].length; f++) {
                // The threshold here is 1.0, lower than the 2.0 used for the slice list.
                if (pixelData[c][f][isocenterImage] >= 1.0) {
                    imgIso.setRGB(c, f, ColorUtil.getColorHotColdMap(pixelData[c][f][isocenterImage], dicomRTDoseManager.getMinDose()[isocenterImage], dicomRTDoseManager.getMaxDose()[isocenterImage]).getRGB());
                }
            }
        }
        gContour.drawImage(imgIso, x, y, width, height, null);
        System.out.println("creating RTDose  represented image");
        return img;
    }

    /**
     * Builds a 512 by 512 line chart of the dose-volume histograms, one series per DVH entry whose
     * ROI number matches a structure, coloured with that structure's colour.
     */
    private static BufferedImage createDVHImage(DicomRTStructureManager dicomRTStructureManager, DicomRTDoseManager dicomRTDoseManager) {
        System.out.println("creating DVH");
        List<DicomRTStructureManager.ROI> roiList = new ArrayList<>();
        XYDataset dataset = createDataset(dicomRTStructureManager, dicomRTDoseManager, roiList);
        final JFreeChart xylineChart = ChartFactory.createXYLineChart("DVH",
                "Dose (cGy)", "Volume(%)", dataset, PlotOrientation.VERTICAL,
                true, true, false);
        XYPlot plot = xylineChart.getXYPlot();
        // Lines without point shapes; series index i gets the colour of roiList entry i, which
        // createDataset appends in the same order as it adds series.
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false);
        for (int i = 0; i < roiList.size(); i++) {
            renderer.setSeriesPaint(i, roiList.get(i).getColor());
        }
        plot.setRenderer(renderer);
        return xylineChart.createBufferedImage(512, 512, BufferedImage.TYPE_INT_RGB, null);
    }

    /**
     * Fills roiList as a side result so the caller can colour series by index, and returns one
     * series per matched DVH entry.
     */
    private static XYDataset createDataset(DicomRTStructureManager dicomRTStructureManager, DicomRTDoseManager dicomRTDoseManager, List<DicomRTStructureManager.ROI> roiList) {

        List<DicomRTDoseManager.DVH> dvhList = dicomRTDoseManager.getDvhSequence();
        final XYSeriesCollection dataset = new XYSeriesCollection();
        // Keyed by the structure's RT ROI id; a later structure with the same id replaces the
        // earlier one.
        HashMap<Integer, DicomRTStructureManager.ROI> structurMap = new HashMap<>();
        for (DicomRTStructureManager.ROI structure : dicomRTStructureManager.getStructures()) {
            structurMap.put(structure.getIdRTStructure(), structure);
        }
        for (DicomRTDoseManager.DVH dvh : dvhList) {
            // An entry whose number matches no structure has no series: a null key is refused.
            DicomRTStructureManager.ROI roi = structurMap.get(dvh.getReferencedROINumber());
            if (roi == null) {
                continue;
            }
            roiList.add(roi);
            // The ROI itself is the series key, so the legend shows its string form.
            final XYSeries serie = new XYSeries(roi);
            double doseCum = 0.0D;
            for (int i = 0; i < dvh.getVolumes().length; i++) {
                // Doses are accumulated and multiplied by 100 to give the x axis: bins of 0.5, 0.5
                // and 1.0 give 50, 100 and 200.
                doseCum += dvh.getDoses()[i] * 100;
                // Volumes are rescaled to percent of the range between the entry's minimum and
                // maximum volume: with minimum 0 and maximum 20, a volume of 15 plots at 75.
                serie.add(doseCum, 100 * (dvh.getVolumes()[i] - dvh.getMinimumVolume()) / (dvh.getMaximumVolume() - dvh.getMinimumVolume()));
            }
            dataset.addSeries(serie);
        }

        return dataset;
    }

    /**
     * Scans all beams' control points into table rows and the isocenter, then returns the
     * isocenter slice image followed by the table image.
     */
    private static List<BufferedImage> createRTPlanImages(DicomRTStructureManager dicomRTStructureManager, DicomRTPlanManager dicomRTPlanManager, RTImageBox axialBox) {
        dicomRTPlanManager.loadContourn();
        List<Double> gantryList = new ArrayList<>();
        PivotPoint isocentro = new PivotPoint();
        List<Object[]> dataList = new ArrayList<>();
        // table header
        dataList.add(new Object[]{"Isocentro", "Angle", "Weight"});
        // Data rows follow the header row, so in createRTPlanTable the first qualifying control
        // point lands on row 1.
        for (DicomRTPlanManager.Beam beam : dicomRTPlanManager.getBeamSequence()) {
            for (DicomRTPlanManager.ControlPoint controlPoint : beam.getControlPointList()) {
                if (controlPoint.getGantryAngle() != -1 && controlPoint.getIsocenterPosition() != null) {
                    double[] position = controlPoint.getIsocenterPosition();
                    isocentro.setX(position[0] - dicomRTStructureManager.getOrigin()[0]);
                    isocentro.setY(position[1] - dicomRTStructureManager.getOrigin()[1]);
                    isocentro.setZ(position[2] - dicomRTStructureManager.getOrigin()[2]);
                    gantryList.add(Math.toRadians(-90 + controlPoint.getGantryAngle()));
                    // Each row holds the isocenter in patient coordinates to two decimals, the
                    // gantry angle with a degree sign, and a fixed weight of 1.00.
                    dataList.add(new Object[]{String.format("(%.2f,%.2f,%.2f)", position[0], position[1], position[2]), String.format("%.2f\u00b0", controlPoint.getGantryAngle()), String.format("%.2f", 1f)
                    });
                }
            }
        }
        List<BufferedImage> imageList = new ArrayList<>();
        imageList.add(createRTPlanImage(axialBox, isocentro, dataList));
        imageList.add(createRTPlanTable(dataList));
        System.out.println("creating RTPlan: " + imageList.size());
        return imageList;
    }

    /**
     * Draws the rows as text on a fixed 512 by 512 image, with columns 200 pixels apart from x =
     * 50 and rows 50 pixels apart from y = 100. Row index 8 sits at y = 500, the last baseline
     * inside the image, so the header plus eight data rows fit and later rows fall outside.
     */
    private static BufferedImage createRTPlanTable(List<Object[]> dataList) {
        BufferedImage tableImage = new BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB);
        Graphics g = tableImage.createGraphics();
        g.drawString("Beans Plan", 250, 50);
        for (int i = 0; i < dataList.size(); i++) {
            Object[] line = dataList.get(i);
            for (int j = 0; j < line.length; j++) {
                g.drawString(line[j].toString(), 50 + (200 * j), 100 + (50 * i));
            }
        }
        System.out.println("creating RTPlan table");
        return tableImage;
    }

    /**
     * convertPointToPixel returns the column, row and slice index for the relative isocenter; the
     * slice index selects which CT file is drawn as background.
     */
    private static BufferedImage createRTPlanImage(RTImageBox axialBox, PivotPoint isocentro, List<Object[]> dataList) {
        Graphics2D gContour;
        BufferedImage img = new BufferedImage(axialBox.getDimension()[0], axialBox.getDimension()[1], BufferedImage.TYPE_INT_RGB);
        gContour = img.createGraphics();
        int[] iso = axialBox.convertPointToPixel(isocentro);
        try {
            gContour.drawImage(DicomUtils.getPixelDataAsBufferedImage(axialBox.getFiles().get(iso[2])), 0, 0, null);
        } catch (IOException ex) {
        }
        gContour.setColor(Color.GREEN);
        // A filled green circle 10 pixels across centred on the isocenter, labelled 10 pixels to
        // its right.
        gContour.drawOval(iso[0] - 5, iso[1] - 5, 10, 10);
        gContour.fillOval(iso[0] - 5, iso[1] - 5, 10, 10);
        gContour.drawString("Isocenter", iso[0] + 10, iso[1] + 5);
        System.out.println("creating RTPlan image");
        return img;
    }

    /**
     * Finds the series of the given study that contains the given image, then loads every file of
     * that series in image-number order into a new axial box tagged with the series UID.
     */
    public static RTImageBox findAxialProfile(String stdUID, String instUID) {
        RTImageBox axial = new RTImageBox(RTImageBox.SliceOrientation.AXIAL);
        String serUID = "";
        DBQuery query = null;
        try {
            query = new DBQuery();
            query.clearSQL();
            // Left joins filtered on the study and image UIDs; pk and uidserie are read right
            // after execution.
            query.addSQL("select s.pk,s.uidserie from serie as s left join imagem as i on s.pk = i.serie_fk left join estudo e on e.pk = s.estudo_fk where e.uidestudo = ? and i.uidimagem = ?");
            query.activateStatement();
            query.setParamAsString(1, stdUID);
            query.setParamAsString(2, instUID);
            query.execSQL();
            int serPk = query.getIntegerByName("pk");
            serUID = query.getStringByName("uidserie");
            // The first query is released here before query is reassigned, since the finally block
            // only reaches the second one.
            query.close();
            query.release();
            query = new DBQuery();
            query.clearSQL();
            // Each path joins the study, series and file path columns; coalesce falls back to the
            // file column alone when the concatenation yields null.
            query.addSQL("select coalesce(concat(e.caminhoestudo,s.caminhoserie,i.caminhoarquivo),i.caminhoarquivo) as caminhoArquivo from estudo e inner join serie s on e.pk=s.estudo_fk inner join imagem i on s.pk=i.serie_fk where serie_fk = ? order by numeroImagem");
            query.activateStatement();
            query.setParamAsInteger(1, serPk);
            query.execSQL();
            // The order by numeroImagem fixes file order, which the create methods use as the
            // slice index.
            while (query.getNext()) {
                String path = query.getStringByName("caminhoArquivo");
                axial.addFile(new File(path));
            }
        } catch (SQLException e) {
            // Database errors surface as IllegalStateException, so this method never returns null.
            throw new IllegalStateException("Error loading image box", e);
        } finally {
            if (query != null) {
                query.close();
                query.release();
            }
        }
        axial.setSeriesInstanceUID(serUID);
        return axial;
    }

    /**
     * Looks up an instance UID in the archive and reads the file it points to, returning null when
     * no path is found, the query fails or the file cannot be read.
     */
    public static DicomObject findDicom(String instUID) {
        String path = null;
        DBQuery query = null;
        try {
            query = new DBQuery();
            query.clearSQL();
            // Matched with like; DICOM UIDs consist only of digits and dots, so the pattern holds
            // no wildcard.
            query.addSQL("select coalesce(concat(e.caminhoestudo,s.caminhoserie,i.caminhoarquivo),i.caminhoarquivo) as caminhoArquivo from estudo e inner join serie s on e.pk=s.estudo_fk inner join imagem i on s.pk=i.serie_fk where uidimagem like ?");
            query.activateStatement();
            query.setParamAsString(1, instUID);
            query.execSQL();
            path = query.getStringByName("caminhoArquivo");
        } catch (SQLException e) {
            // Query errors are only printed; path stays null and the method returns null.
            System.err.println("Error finding instance\n" + e);
        } finally {
            if (query != null) {
                query.close();
                query.release();
            }
        }
        if (path == null) {
            return null;
        }
        try {
            return DicomUtils.getDicomObject(new File(path));
        } catch (IOException ex) {
            System.err.println(ex);
        }
        return null;

    }

    /**
     * Manual run: starts the embedded database, reads six archive files into one list, builds the
     * map with the list overload and shows each non-null image in a dialog.
     */
    public static void main(String[] args) throws IOException, ParserConfigurationException, SAXException {
        try {
            // Any failure while configuring, starting or connecting the database is shown in an
            // error dialog and ends the run before any file is read.
            LyriaDBConfig.loadDBConfig();
            DB.setDatabaseType(1);
            // Start HSQLDB server
            DB.startHsqldbServer("xdb", "mdb/lyriadb", null, true);
            // Connect using JDBC
            DB.makeDBConnection(LyriaDBConfig.getJDBCDriver(), LyriaDBConfig.getJDBCUrl(), LyriaDBConfig.getDBUsername(), LyriaDBConfig.getDBPassword(), 5);
        } catch (Exception e) {
            String message = "Error starting database.\n" + e.getMessage();
            JOptionPane.showMessageDialog(null, message, "Lyria PACS - Error", JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
            return;
        }
        String[] path = new String[]{
            "dcm/archive/2019/1486798b/ee116e4b/301c1c87",
            "dcm/archive/2019/1486798b/1035b0bb/98c0fb75",
            "dcm/archive/2019/1486798b/1035b0bb/98c0ff34",
            "dcm/archive/2019/1486798b/98c102f5/98c102f6",
            "dcm/archive/2019/1486798b/98c102f5/98c102f7",
            "dcm/archive/2019/1486798b/efbd20f7/98c0fb73"
        };
        List<DicomObject> lst = new ArrayList<>();
        for (String pt : path) {
            // Relative paths resolve against the working directory.
            DicomObject dcm = DicomUtils.getDicomObject(new File(pt));
            lst.add(dcm);
        }
        Map<String, List<BufferedImage>> mapImgs = RTUtil.getRTImages(lst);
        for (Map.Entry<String, List<BufferedImage>> e : mapImgs.entrySet()) {
            System.out.println(e.getKey());
            for (BufferedImage image : e.getValue()) {
                if (image != null) {
                    JOptionPane.showMessageDialog(null, new JLabel(new ImageIcon(image)));

                }
            }
        }
    }
}
