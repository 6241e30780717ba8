/*
 * Loads an RT structure set into memory as ROIs, each mapped to its contour items grouped by slice
 * index. Callers can then create, rename, delete, copy, scale, replicate and undo edits to these
 * contours, and many of these edits write the whole structure set back to file. The constructor
 * takes the image origin from the main image box before loadContourn runs, because decodePoints
 * subtracts that origin and encodePoints adds it back. writeDicomRT rebuilds the three ROI
 * sequences from roiContourMap. An ROI's identity is its structure number alone, which is why
 * roiContourMap, roiTree and selectedVisualizationROI can all key on it.
 */
package br.com.jalnomex.dicom;

import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.dicom.utils.DicomUtils;
import br.com.jalnomex.lyria.rt.PivotPoint;
import br.com.jalnomex.lyria.viewer.image.RTImageBox;
import br.com.jalnomex.utils.SetUtil;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

public class DicomRTStructureManager extends AbstractDicomRTManager {

	private static Logger logger = Logger.getLogger(DicomRTStructureManager.class);

	/**
	 * The three ROI sequences read from dicomRT by loadContourn; item i of each sequence is taken
	 * to describe the same ROI.
	 */
	private DicomElement structureSetROISequence;
	private DicomElement roiContourSequence;
	private DicomElement roiObservationSequence;
	/**
	 * Set by loadContourn to the last ROI read, or changed by the caller.
	 */
	private ROI selectedROI;
	/**
	 * Keyed by the upper-case ROI name, then by slice; updateContournPoints drops a slice's entry
	 * whenever that slice's points change, and setRoiModifiedMap swaps the whole map.
	 */
	private Map<String, Map<Integer, Float>> roiModifiedMap = new HashMap<>();

	
	/**
	 * SOP instance UID of the structure set, used as the key of the per-UID ROI number counter.
	 */
	private String roiInstanceUID;
	/**
	 * Image position of the main image; stored points are relative to it.
	 */
	private double[] origin;
	private double space;
	private int nivelNumber;
	private Random rand = new Random();
	/**
	 * One-level undo for a single ROI: backupDown holds the state saved by makeBackUP, backupUp
	 * the state replaced by goBackStep, and backupContour names the ROI they belong to.
	 */
	private Map backupDown;
	private Map backupUp;
	private ROI backupContour;
	private GoBackListener goBackListener;
	private RTImageBox mainBox;
	private int treatmentId = 0;
	
	private boolean onlyVisualization;
	private int trainingID = 0;

	public interface GoBackListener {
		void afterGoBackPress();
		void afterGoUpPress();
	}

	public DicomRTStructureManager() {
		super();
		this.selectedVisualizationROI = new HashMap<>();
		onlyVisualization = false;
	}

	/**
	 * The origin must be set before loadContourn, since decoding the contour data subtracts it;
	 * the file is written right after loading so its sequences match the rebuilt in-memory state.
	 */
	public DicomRTStructureManager(DicomObject dicom, RTImageBox mainBox) {
		this();
		this.mainBox = mainBox;
		this.origin = this.mainBox.getDicomHeader().getDoubles(Tag.ImagePositionPatient);
		dicomRT = dicom;
		dicomRTFile = getDicomRTStructureFile(dicomRT);
		loadContourn();
		writeDicomRT();
	}
	
	
	/**
	 * The new id is written to file at once.
	 */
	public void setTrainingID(int trainingID) {
		this.trainingID = trainingID;
		writeDicomRT();
	}
	
	public int getTrainingID() {
		return trainingID;
	}

	public RTImageBox getMainBox() {
		return mainBox;
	}

	public DicomObject getDicomRTStructure() {
		return dicomRT;
	}


	/**
	 * A missing or non-numeric value makes parseInt throw NumberFormatException, so such a file
	 * yields 0.
	 */
	private static int findTreatmentId(DicomObject dicom) {
		int treatmentId = 0;
		try {
			treatmentId = Integer.parseInt(dicom.getString(3293184));
		} catch (UnsupportedOperationException e) {
			System.out.println(e);
		} catch (java.lang.NumberFormatException e) {
			System.out.println(e);
		}
		return treatmentId;
	}

	@Override
	public void loadContourn() {
		
		try {
			// If the value is absent or not a number, the previous trainingID is kept.
			this.trainingID = Integer.parseInt(dicomRT.getString(3670032));
		}catch(NumberFormatException e) {
		
		}
		System.out.println("Training ID read: " + this.trainingID);
		
		
		this.nivelNumber = this.mainBox.getDimension()[2];
		this.roiContourMap.clear();
		this.roiTree.clear();
		this.selectedVisualizationROI.clear();
		this.treatmentId = findTreatmentId(dicomRT);

		roiInstanceUID = dicomRT.getString(Tag.SOPInstanceUID);
		structureSetROISequence = dicomRT.get(Tag.StructureSetROISequence);
		roiContourSequence = dicomRT.get(Tag.ROIContourSequence);
		roiObservationSequence = dicomRT.get(Tag.RTROIObservationsSequence);

		if (structureSetROISequence != null) {
			Map<Integer, List<DicomObject>> contourSequenceMap = null;
			// Contour items are grouped by the slice index found from the z of their first point;
			// items with no points are skipped.
			for (int i = 0; i < structureSetROISequence.countItems(); i++) {
				DicomElement contourSequence = roiContourSequence.getDicomObject(i).get(Tag.ContourSequence);
				contourSequenceMap = new HashMap<>();
				if (contourSequence != null) {
					for (int j = 0; j < contourSequence.countItems(); j++) {
						DicomObject dicomContour = contourSequence.getDicomObject(j);
						List<PivotPoint> pointList = decodePoints(dicomContour);
						if (pointList.size() > 0) {
							
							int pos = this.mainBox.getIndexDicomFile(pointList.get(0).getZ(), true);
							// A negative index means no image slice matched that z, so the contour
							// is left out of the map and only reported.
							if (pos >= 0) {
								if (!contourSequenceMap.containsKey(pos)) {
									contourSequenceMap.put(pos, new ArrayList<>());
								}
								contourSequenceMap.get(pos).add(dicomContour);
							}else {
							    System.err.format("erro no contourn pos %d : %s\n", pos, pointList.get(0));
                            }
						}
					}
				}

				ROI str = new ROI(roiInstanceUID, structureSetROISequence.getDicomObject(i),
						roiContourSequence.getDicomObject(i), roiObservationSequence.getDicomObject(i));
				roiContourMap.put(str, contourSequenceMap);

				if (!roiTree.containsKey(str.getRoiType())) {
					roiTree.put(str.getRoiType(), new ArrayList<>());
				}

				roiTree.get(str.getRoiType()).add(str);
				// An ROI starts visible only if at least one of its contours was placed on a
				// slice.
				selectedVisualizationROI.put(str, contourSequenceMap.size() > 0);
				selectedROI = str;
			}
		}
	}

	public int getTreatmentId() {
		return treatmentId;
	}

	/**
	 * Takes the next free structure number for this structure set from the ROI counter.
	 */
	public ROI generateROI() {
		return new ROI(roiInstanceUID);
	}

	public ROI generateROI(int idRTStructure) {
		return new ROI(roiInstanceUID, idRTStructure);
	}

	/**
	 * The new ROI starts with no contours and hidden; the file is not written here.
	 */
	public void addRoi(ROI str) {
		roiContourMap.put(str, new HashMap<Integer, List<DicomObject>>());
		if (!roiTree.containsKey(str.getRoiType())) {
			roiTree.put(str.getRoiType(), new ArrayList<>());
		}

		roiTree.get(str.getRoiType()).add(str);
		selectedVisualizationROI.put(str, false);
		fireTreeStructureChange(str);
		logger.info(String.format("[SIPRAD/Contour] [%s] [%s]", "ROI/create", str.getRoiName()));
	}

	/**
	 * Because equality uses only the structure number, the contour map moves to newRoi's key and
	 * newRoi becomes visible whatever oldRoi's state was.
	 */
	public void updateRoi(ROI oldRoi, ROI newRoi) {
		Map<Integer, List<DicomObject>> dicom = roiContourMap.remove(oldRoi);
		roiContourMap.put(newRoi, dicom);

		if (!roiTree.containsKey(newRoi.getRoiType())) {
			roiTree.put(newRoi.getRoiType(), new ArrayList<>());
		}

		roiTree.get(oldRoi.getRoiType()).remove(oldRoi);
		roiTree.get(newRoi.getRoiType()).add(newRoi);
		selectedVisualizationROI.remove(oldRoi);
		selectedVisualizationROI.put(newRoi, true);
		fireTreeStructureChange(newRoi);
		logger.info(String.format("[SIPRAD/Contour] [%s] [%s]", "ROI/modified", newRoi.getRoiName()));
	}

	/**
	 * Returns the removed ROI, or null when it was not present; an ROI type left with no members
	 * is dropped from roiTree.
	 */
	public ROI deleteRoi(ROI str) {
		if (roiContourMap.containsKey(str)) {
			roiContourMap.remove(str);
			roiTree.get(str.getRoiType()).remove(str);
			if (roiTree.get(str.getRoiType()).isEmpty()) {
				roiTree.remove(str.getRoiType());
			}
			selectedVisualizationROI.remove(str);
			fireTreeStructureChange(str);
			logger.info(String.format("[SIPRAD/Contour] [%s] [%s]", "ROI/delete", str.getRoiName()));
			return str;
		}
		return null;
	}

	public int getStructureQuantity() {
		return roiContourMap.size();
	}

	/**
	 * The key set is a view of roiContourMap, so later additions and removals show through it.
	 */
	public Set<ROI> getStructures() {
		return roiContourMap.keySet();
	}

	/**
	 * Points are decoded afresh for each slice, so the returned lists can be changed without
	 * touching the stored contour items.
	 */
	public Map<Integer, List<List<PivotPoint>>> getAllPlotPoints(ROI roi) {
		Map<Integer, List<List<PivotPoint>>> map = new HashMap<>();
		for (Integer nivel : this.roiContourMap.get(roi).keySet()) {
			map.put(nivel, getPlotPoints(roi, nivel));
		}
		return map;
	}

	public List<List<PivotPoint>> getPlotPoints(ROI structure, int nivel) {
		List<List<PivotPoint>> nivelContourList = new ArrayList<>();
		// A slice with no contours gives an empty list; the ROI itself must be present in
		// roiContourMap.
		if (this.roiContourMap.get(structure).containsKey(nivel)) {
			for (DicomObject dicomObject : this.roiContourMap.get(structure).get(nivel)) {
				nivelContourList.add(decodePoints(dicomObject));
			}
		}
		return nivelContourList;
	}

	/**
	 * ContourData is read as text, split on backslashes and taken three values at a time as x, y,
	 * z minus the origin. For example, "10\20\30" with origin (5, 5, 5) gives the point (5, 15,
	 * 25). The value count is expected to be a multiple of three.
	 */
	private List<PivotPoint> decodePoints(DicomObject contourData) {
		String points;
		List<PivotPoint> pointList = new ArrayList<>();
		StringTokenizer st2;
		try {
			points = new String(contourData.getBytes(Tag.ContourData), "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			return pointList;
		}
		st2 = new StringTokenizer(points, "\\");
		while (st2.hasMoreElements()) {
			PivotPoint point = new PivotPoint();
			point.setX(Float.parseFloat(st2.nextElement().toString()) - origin[0]);
			point.setY(Float.parseFloat(st2.nextElement().toString()) - origin[1]);
			point.setZ(Float.parseFloat(st2.nextElement().toString()) - origin[2]);
			pointList.add(point);
		}
		return pointList;
	}

	public void setOrigin(double[] origin) {
		// Only the first three values are copied.
		this.origin = Arrays.copyOf(origin, 3);
	}
	

	private int findMapKey(PivotPoint point) {
		return (int) Math.abs(Math.floor(point.getZ() / this.mainBox.getDimensionSpacing()[2]));
	}

	private int findPositionInContourNivel(ROI contourn, int nivel, List<PivotPoint> pointList) {
		List<PivotPoint> points = null;
		List<List<PivotPoint>> contourNivel = getPlotPoints(contourn, nivel);
		for (int i = 0; i < contourNivel.size(); i++) {
			points = contourNivel.get(i);
			if (points.size() > 0) {
				PivotPoint p = points.get(0);
				if (Math.abs(Math.abs(p.getZ()) - Math.abs(pointList.get(0).getZ())) < 0.5f
						&& SetUtil.existIntersection(points, pointList)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * A backup is taken first so goBackStep can restore the cleared contours; the file is not
	 * written here.
	 */
	public void clearContour(ROI contourn) {
		this.makeBackUP(contourn);
		this.roiContourMap.get(contourn).clear();
	}

	public void deleteContournNivel(ROI contourn, int nivel) {
		// Removes every contour of the slice without a backup or a file write.
		this.roiContourMap.get(contourn).remove(nivel);
	}

	public void deleteContournPoints(ROI contourn, int nivel, int position) {
		// Removing by index shifts later items down, so positions held by callers past this one
		// become stale; an emptied slice is dropped so it no longer counts as having data.
		this.roiContourMap.get(contourn).get(nivel).remove(position);
		if (this.roiContourMap.get(contourn).get(nivel).isEmpty()) {
			this.roiContourMap.get(contourn).remove(nivel);
		}
	}

	private void updateContournPoints(List<PivotPoint> pointsNivel, ROI contourn, int nivel, int position) {
		DicomObject dicom = this.roiContourMap.get(contourn).get(nivel).get(position);
		// The points are stored as the item's contour data beside their count. The ROI's slice
		// entry in roiModifiedMap, keyed by upper-case ROI name, is then removed.
		dicom.putInt(Tag.NumberOfContourPoints, VR.IS, pointsNivel.size());
		dicom.putDoubles(Tag.ContourData, VR.DS, encodePoints(pointsNivel));
		this.roiContourMap.get(contourn).get(nivel).set(position, dicom);
		if (!this.roiModifiedMap.containsKey(contourn.getRoiName().toUpperCase())) {
			this.roiModifiedMap.put(contourn.getRoiName().toUpperCase(), new HashMap<>());
		}
		this.roiModifiedMap.get(contourn.getRoiName().toUpperCase()).remove(nivel);
		// Every point update rewrites the structure set file.
		this.writeDicomRT();
	}

	/**
	 * The backup has new lists and new item objects, so adding or removing items in the live map
	 * afterwards leaves it unchanged.
	 */
	public void makeBackUP(ROI contourn) {
		this.backupDown = new HashMap<>();
		this.cloneMap(this.roiContourMap.get(contourn), this.backupDown);
		this.backupContour = contourn;
	}

	private void cloneMap(Map<Integer, List<DicomObject>> origin, Map<Integer, List<DicomObject>> destiny) {
		List<DicomObject> dicomList;
		for (Map.Entry<Integer, List<DicomObject>> entry : origin.entrySet()) {
			dicomList = new ArrayList<>();
			for (DicomObject dcm : entry.getValue()) {
				DicomObject ndcm = new BasicDicomObject(dcm);
				dicomList.add(ndcm);
			}
			destiny.put(entry.getKey(), dicomList);
		}
	}

	private void createNewItemContourByClone(ROI origin, ROI destiny, int nivel, List<PivotPoint> newPoints) {
		DicomObject dicom = this.roiContourMap.get(origin).get(nivel).get(0);
		int position = this.createNewItemContour(destiny, nivel, dicom);
		this.updateContournPoints(newPoints, destiny, nivel, position);
	}

	/**
	 * Reverses decodePoints: the result is a flat x, y, z array with the origin added back. For
	 * example, (5, 15, 25) with origin (5, 5, 5) gives {10, 20, 30}.
	 */
	private double[] encodePoints(List<PivotPoint> pointsNivel) {
		int i = 0;
		double[] points = new double[pointsNivel.size() * 3];
		for (PivotPoint p : pointsNivel) {
			points[i++] = p.getX() + origin[0];
			points[i++] = p.getY() + origin[1];
			points[i++] = p.getZ() + origin[2];
		}
		return points;
	}

	/**
	 * Appends an empty CLOSED_PLANAR item that references the given image's SOP class and instance
	 * UIDs, writes the file, and returns the item's index in the slice list. Callers then fill in
	 * the points through updateContournPoints.
	 */
	private int createNewItemContour(ROI contourn, int nivel, DicomObject dicom) {
		DicomObject dicomContour = new BasicDicomObject();
		dicomContour.putString(Tag.ContourGeometricType, VR.CS, "CLOSED_PLANAR");
		dicomContour.putInt(Tag.NumberOfContourPoints, VR.IS, 0);
		DicomElement contourImgSeq = dicomContour.putSequence(Tag.ContourImageSequence);
		DicomObject contourImg = new BasicDicomObject();
		contourImg.putString(Tag.ReferencedSOPClassUID, VR.UI,
				dicom.getString(Tag.SOPClassUID));
		contourImg.putString(Tag.ReferencedSOPInstanceUID, VR.UI, dicom.getString(
		        Tag.SOPInstanceUID));
		contourImgSeq.addDicomObject(contourImg);
		if (!this.roiContourMap.get(contourn).containsKey(nivel)) {
			this.roiContourMap.get(contourn).put(nivel, new ArrayList<>());
		}
		this.roiContourMap.get(contourn).get(nivel).add(dicomContour);
		this.writeDicomRT();
		return this.roiContourMap.get(contourn).get(nivel).size() - 1;
	}

	private PivotPoint[] intersectionCircleLine(PivotPoint pOrg, int radio, PivotPoint pEval) {
		PivotPoint p1 = new PivotPoint(), p2 = new PivotPoint();
		p1.setZ(pOrg.getZ());
		p2.setZ(pOrg.getZ());

		double x, y;
		double a = pOrg.getX();
		double b = pOrg.getY();
		double p = pEval.getX();
		double q = pEval.getY();
		double r = radio;
		double x_1 = ((a * a) - (2 * a * p) + (b * b) - (2 * b * q) + (p * p) + (q * q));
		double x_2 = Math.sqrt((r * r) * Math.pow(a - p, 2) * x_1);

		x = ((a * a * a) - x_2 - (2 * a * a * p) + (a * b * b) - (2 * a * b * q) + (a * p * p) + (a * q * q)) / x_1;
		y = ((a * a * a * b) - (b * x_2) + (q * x_2) - (3 * a * a * b * p) + (a * b * b * b) - (2 * a * b * b * q)
				+ (3 * a * b * p * p) + (a * b * q * q) - (b * b * b * p) + (2 * b * b * p * q) - (b * p * p * p)
				- (b * p * q * q)) / ((a - p) * x_1);
		p1.setX(x);
		p1.setY(y);
		
		x = ((a * a * a) + x_2 - (2 * a * a * p) + (a * b * b) - (2 * a * b * q) + (a * p * p) + (a * q * q)) / x_1;
		y = ((a * a * a * b) + (b * x_2) - (q * x_2) - (3 * a * a * b * p) + (a * b * b * b) - (2 * a * b * b * q)
				+ (3 * a * b * p * p) + (a * b * q * q) - (b * b * b * p) + (2 * b * b * p * q) - (b * p * p * p)
				- (b * p * q * q)) / ((a - p) * x_1);
		p2.setX(x);
		p2.setY(y);

		return new PivotPoint[] { p1, p2 };
	}

	public List<ROI> getSelectedToVisualizationElements() {
		List<ROI> selectedL = new ArrayList<>();
		for (Map.Entry<ROI, Boolean> entry : selectedVisualizationROI.entrySet()) {
			if (entry.getValue().booleanValue()) {
				selectedL.add(entry.getKey());
			}
		}
		return selectedL;
	}

	/**
	 * A slice key counts as data even when its items hold an empty point list.
	 */
	public Set<ROI> getElementsWithData() {
		Set<ROI> setElements = new HashSet<>();
		for (ROI roi : roiContourMap.keySet()) {
			if (roiContourMap.get(roi).keySet().size() != 0) {
				setElements.add(roi);
			}
		}

		return setElements;
	}

	public boolean isSelectedToVisualization(ROI contour) {
		// Unboxing the stored Boolean requires the ROI to have an entry in the visibility map.
		return selectedVisualizationROI.get(contour);
	}

	public void setSelectedToVisualization(ROI contour, boolean value) {
		selectedVisualizationROI.put(contour, value);
	}

	private void generateMiddleNivels(ROI contourn, List<List<PivotPoint>> iNivel, List<List<PivotPoint>> eNivel,
			int intervals) {
		for (List<PivotPoint> polygon1 : iNivel) {
			for (List<PivotPoint> polygon2 : eNivel) {
				if (SetUtil.existIntersection(polygon1, polygon2)) {
					List<List<PivotPoint>> newPoints = new ArrayList<>();
					for (int i = 0; i < intervals; i++) {
						newPoints.add(new ArrayList<PivotPoint>());
					}
					for (PivotPoint p1 : polygon1) {
						PivotPoint p2 = nearestPoint(p1, polygon2);
						for (int i = 0; i < intervals; i++) {
							double x = Math.abs((p1.getX() - p2.getX()) / (intervals + 1));
							x = Math.min(p1.getX(), p2.getX()) + (i + 1) * x;
							double y = Math.abs((p1.getY() - p2.getY()) / (intervals + 1));
							y = Math.min(p1.getY(), p2.getY()) + (i + 1) * y;
							double z = Math.min(p1.getZ(), p2.getZ()) + (i + 1) * this.mainBox.getDimensionSpacing()[2];
							PivotPoint p = new PivotPoint(x, y, z);
							newPoints.get(i).add(p);
						}
					}

					for (int i = 0; i < intervals; i++) {
						try {
							int indexFile = this.mainBox.getIndexDicomFile(Math.abs(newPoints.get(i).get(0).getZ()),
									false);
							int nivel = (int) Math.abs(Math
									.round(newPoints.get(i).get(0).getZ() / this.mainBox.getDimensionSpacing()[2]));
							int position = this.createNewItemContour(contourn, nivel,
									DicomUtils.getDicomObject(this.mainBox.getFiles().get(indexFile)));
							if (position == 0) {
								this.updateContournPoints(newPoints.get(i), contourn, nivel, position);
							}
						} catch (Exception e) {
							System.err.println(e);
						}
					}

				}

			}
		}
	}

	private PivotPoint nearestPoint(PivotPoint point, List<PivotPoint> pointList) {
		double distance = Float.MAX_VALUE;
		PivotPoint nPoint = null;
		for (PivotPoint p : pointList) {
			double tmpDistance = point.distance(new PivotPoint(p.getX(), p.getY(), point.getZ()));
			if (tmpDistance < distance) {
				nPoint = p;
				distance = tmpDistance;
			}
		}
		return nPoint;
	}

	/**
	 * Each origin contour is moved relative to its centre of gravity and converted to polar form.
	 * Each point is then pushed out along an ellipse whose extra semi-axes depend on the angle's
	 * quadrant, moved back, and stored on the destination at the same slice key. Afterwards the
	 * destination's lowest and highest slices are copied outward while the z distance stays within
	 * zDown and zUp.
	 */
	public void copyScaleROI(ROI origin, ROI destinty, double xRight, double xLeft, double yRight, double yLeft,
			double zUp, double zDown) {
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		double[] pc;
		PivotPoint cnt, p;
		for (Map.Entry<Integer, List<List<PivotPoint>>> entry : this.getAllPlotPoints(origin).entrySet()) {
			int nivel = entry.getKey();
			min = Integer.min(min, nivel);
			max = Integer.max(max, nivel);
			for (List<PivotPoint> contour : entry.getValue()) {
				cnt = SetUtil.centerOfGravity(contour);
				List<PivotPoint> newPoints = new ArrayList<PivotPoint>();
				for (int j = 0; j < contour.size(); j++) {
					p = contour.get(j).clone();
					p.translate(cnt);
					pc = p.convertPivotPointToPolarCoord(p);
					PivotPoint point = null;
					// Angles in [-π, -π/2) use xLeft and yRight, [-π/2, 0) use xRight and yRight,
					// [0, π/2) use xRight and yLeft, and the remaining angles use xLeft and yLeft.
					if (pc[1] >= -Math.PI && pc[1] < -Math.PI / 2) {// 3
						point = calculateEllipsePoint(p, pc[0], pc[1], xLeft, yRight);
					} else if (pc[1] >= -Math.PI / 2 && pc[1] < 0.0) {// 4
						point = calculateEllipsePoint(p, pc[0], pc[1], xRight, yRight);
					} else if (pc[1] >= 0.0f && pc[1] < Math.PI / 2) {// 1
						point = calculateEllipsePoint(p, pc[0], pc[1], xRight, yLeft);
					} else {// 2
						point = calculateEllipsePoint(p, pc[0], pc[1], xLeft, yLeft);
					}
					point.translate(new PivotPoint(-cnt.getX(), -cnt.getY(), 0));
					// Every new point is placed at the centroid's z, so the whole contour lies in
					// one plane.
					point.setZ(cnt.getZ());
					newPoints.add(point);
				}
				try {
					int indexFile = this.mainBox.getIndexDicomFile(newPoints.get(0).getZ(), false);
					int position = this.createNewItemContour(destinty, nivel,
							DicomUtils.getDicomObject(this.mainBox.getFiles().get(indexFile)));
					this.updateContournPoints(newPoints, destinty, nivel, position);
				} catch (Exception e) {
					System.err.println(e);
				}
			}
		}
		// an origin ROI with no contours leaves nothing to extend
		if (min > max) {
			return;
		}
		int pos;
		// The destination's points are read once here so the contours added below are not read
		// back as new outermost slices; slice indices are treated as indices into the main box's
		// image files.
		Map<Integer, List<List<PivotPoint>>> roiPoints = this.getAllPlotPoints(destinty);
		// extend the outermost contours to the neighbouring levels within zDown / zUp
		pos = -1;
		// For example, with min 5, spacing 2.5 and zDown 5, slices 4 and 3 (2.5 and 5 away)
		// receive copies and slice 2 (7.5 away) stops the loop.
		while ((min + pos) >= 0) {
			int nivel = min + pos;
			if (Math.abs(this.mainBox.getZPositionFromFile(nivel) - this.mainBox.getZPositionFromFile(min)) <= zDown) {
				this.createContourInNivel(destinty, nivel, roiPoints.get(min));
			} else {
				break;
			}
			pos--;
		}

		pos = 1;
		// The upward copy stops at the last image file or at the first slice farther than zUp from
		// max.
		while ((max + pos) < this.mainBox.getFiles().size()) {
			int nivel = max + pos;
			if (Math.abs(this.mainBox.getZPositionFromFile(nivel) - this.mainBox.getZPositionFromFile(max)) <= zUp) {
				this.createContourInNivel(destinty, nivel, roiPoints.get(max));
			} else {
				break;
			}
			pos++;
		}

	}

	/**
	 * Copies each contour to slice nivel at that slice's z as a new item referencing that slice's
	 * image file; a read failure is rethrown unchecked.
	 */
	private void createContourInNivel(ROI destinty, int nivel, List<List<PivotPoint>> contourInNivel) {
		double z = this.mainBox.getZPositionFromFile(nivel);
		DicomObject dicom = null;
		try {
			dicom = DicomUtils.getDicomObject(this.mainBox.getFiles().get(nivel));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		for (List<PivotPoint> contour : contourInNivel) {
			List<PivotPoint> newContour = new ArrayList<PivotPoint>();
			for (int i = 0; i < contour.size(); i++) {
				PivotPoint point = contour.get(i).clone();
				point.setZ(z);
				newContour.add(point);
			}
			int position = this.createNewItemContour(destinty, nivel, dicom);
			this.updateContournPoints(newContour, destinty, nivel, position);
		}
	}

	/**
	 * The ellipse radius at angle tetha is ab / sqrt((a sin tetha)^2 + (b cos tetha)^2), with each
	 * semi-axis being the point's own radius plus the margin. For example, radio 10, pA 2, pB 3
	 * and tetha 0 give a = 12, b = 13 and r = 12. A NaN or infinite result, as when all three
	 * inputs are 0, keeps the original radius.
	 */
	private PivotPoint calculateEllipsePoint(PivotPoint point, double radio, double tetha, double pA, double pB) {
		double a = pA + radio;
		double b = pB + radio;
		double r = (a * b) / Math.sqrt(Math.pow(a * Math.sin(tetha), 2) + Math.pow(b * Math.cos(tetha), 2));
		if (Double.isNaN(r) || Double.isInfinite(r)) {
			r = radio;
		}
		return point.convertPolarCoordToPivotPoint(r, tetha, point.getZ());
	}

	/**
	 * Does nothing unless backupContour is still an ROI in the map. The current state is saved to
	 * backupUp before backupDown is installed, so goUpStep can bring it back.
	 */
	public void goBackStep() {
		if (this.roiContourMap.containsKey(backupContour)) {
			this.backupUp = new HashMap<>();
			this.cloneMap(this.roiContourMap.get(backupContour), this.backupUp);
			// The backup map itself is installed, not a copy, so later edits to this ROI also
			// change backupDown.
			this.roiContourMap.replace(backupContour, backupDown);
			if (goBackListener != null)
				goBackListener.afterGoBackPress();
			this.writeDicomRT();
		}
	}
	
	/**
	 * Installs the state that the last goBackStep saved; backupUp is set only by goBackStep.
	 */
	public void goUpStep() {
		if (this.roiContourMap.containsKey(backupContour)) {
			this.roiContourMap.replace(backupContour, backupUp);
			if (goBackListener != null)
				goBackListener.afterGoUpPress();
			
			this.writeDicomRT();
		}
	}
	

	public void setGoBackListener(GoBackListener goBackListener) {
		this.goBackListener = goBackListener;
	}

	private void generateOAR(String name) {
		ROI body = new ROI(this.roiInstanceUID);
		body.setRoiName(name);
		body.setRoiType(ROI.RoiType.ORGAN);
		this.addRoi(body);
	}

	public void setOnlyVisualization(boolean onlyVisualization) {
		this.onlyVisualization = onlyVisualization;
	}

	public void replicateContour(boolean isUp, ROI roi, int nivel) {
		// isUp moves to the lower slice index and otherwise to the higher one; a negative target
		// index is ignored.
		int nextNivel = nivel + (isUp ? -1 : 1);
		if (nextNivel >= 0) {
			double z = this.mainBox.getZPositionFromFile(nextNivel);
			List<List<PivotPoint>> contourList = getPlotPoints(roi, nivel);
			List<PivotPoint> contour;
			PivotPoint point;
			for (int i = 0; i < contourList.size(); i++) {
				contour = contourList.get(i);
				for (int j = 0; j < contour.size(); j++) {
					point = contour.get(j);
					// These points are fresh decoded copies, so setting z does not change the
					// stored items.
					point.setZ(z);
				}
			}
			this.createContourInNivel(roi, nextNivel, contourList);
		}
	}

	/**
	 * Contours with an area at or below areaMax are emptied but not removed, so the positions used
	 * in this loop stay valid; each emptied contour triggers a file write.
	 */
	public void deleteVolumeMinimumOf(ROI roi, double areaMax) {
		double area = 0.0;
		for (Map.Entry<Integer, List<List<PivotPoint>>> entry : this.getAllPlotPoints(roi).entrySet()) {
			for (int pos = 0; pos < entry.getValue().size(); pos++) {
				List<PivotPoint> contour = entry.getValue().get(pos);
				area = SetUtil.areaPolygon(contour);
				System.out.println("Area " + roi.roiName + ", " + entry.getKey() + ", " + pos + ", " + area);
				if (area <= areaMax) {
					System.out.println("deleting " + roi.roiName + ", " + entry.getKey() + ", " + pos + ", " + area);
					// A small contour is cleared by storing an empty point list; the item itself
					// stays on its slice.
					updateContournPoints(new ArrayList<PivotPoint>(), roi, entry.getKey(), pos);
				}
			}
		}
	}

	

	public Map<String, Map<Integer, Float>> getRoiModifiedMap() {
		return roiModifiedMap;
	}

	public double[] getOrigin() {
		return origin;
	}

	public void setRoiModifiedMap(Map<String, Map<Integer, Float>> roiModifiedMap) {
		this.roiModifiedMap = roiModifiedMap;
	}

	/**
	 * Two ROIs are equal, hash alike and sort by their structure number only, so name, type and
	 * colour play no part in map lookups. The colour is random unless the DICOM item gives one.
	 */
	public static class ROI implements Comparable<ROI> {

		/**
		 * Holds the next free structure number for each structure set UID and is shared by every
		 * ROI created in the process.
		 */
		private static Map<String, Integer> instanceCounterMap = new HashMap<>();
		private int idRTStructure;
		private DicomObject structureSetRoi;
		private DicomObject roiContour;
		private DicomObject roiObservation;
		private RoiType roiType;
		private String roiName;
		private Color color;
		private Random rand = new Random();

		public static enum RoiType {
			EXTERNAL, PTV, CTV, GTV, TREATED_VOLUME, IRRAD_VOLUME, BOLUS, AVOIDANCE, ORGAN, MARKER, REGISTRATION,
			ISOCENTER, CONTRAST_AGENT, CAVITY, BRACHY_CHANNEL, BRACHY_ACCESSORY, BRACHY_SRC_APP, BRACHY_CHNL_SHLD,
			SUPPORT, FIXATION, DOSE_REGION, CONTROL;

			@Override
			public String toString() {
				// Returns a localised label; writeDicomRT uses name(), so the stored value stays
				// the constant's name.
				return LyriaLanguage.getString("lyria.gui.GUIRTView.roiType." + super.toString());

			}
		}

		/**
		 * Takes the counter's value and increments it; for example, the first two ROIs made for a
		 * new UID get numbers 0 and 1.
		 */
		private ROI(String uid) {
			if (!instanceCounterMap.containsKey(uid)) {
				instanceCounterMap.put(uid, 0);
			}
			this.idRTStructure = instanceCounterMap.get(uid);
			instanceCounterMap.replace(uid, this.idRTStructure + 1);
			color = new Color(rand.nextFloat(), rand.nextFloat(), rand.nextFloat());
		}

		/**
		 * The counter is raised past an explicit number so later generated ROIs do not reuse it;
		 * for example, with the counter at 2, number 5 moves it to 6.
		 */
		private ROI(String uid, int idRTStructure) {
			if (!instanceCounterMap.containsKey(uid)) {
				instanceCounterMap.put(uid, 0);
			}

			this.idRTStructure = idRTStructure;
			if (idRTStructure >= instanceCounterMap.get(uid)) {
				instanceCounterMap.replace(uid, idRTStructure + 1);
			}
			color = new Color(rand.nextFloat(), rand.nextFloat(), rand.nextFloat());
		}

		private ROI(String uid, DicomObject structureSetRoi, DicomObject roiContour, DicomObject roiObservation) {
			if (!instanceCounterMap.containsKey(uid)) {
				instanceCounterMap.put(uid, 0);
			}

			this.structureSetRoi = structureSetRoi;
			this.roiContour = roiContour;
			this.roiObservation = roiObservation;

			// A number read from the file also raises the counter past itself; only an item
			// without ROINumber takes a number from the counter.
			if (structureSetRoi.contains(Tag.ROINumber)) {
				this.idRTStructure = structureSetRoi.getInt(Tag.ROINumber, 0);
				if (idRTStructure >= instanceCounterMap.get(uid)) {
					instanceCounterMap.replace(uid, idRTStructure + 1);
				}
			} else {
				this.idRTStructure = instanceCounterMap.get(uid);
				instanceCounterMap.replace(uid, this.idRTStructure + 1);
			}

			if (roiObservation.contains(Tag.RTROIInterpretedType)) {
				// valueOf throws IllegalArgumentException for any interpreted type that does not
				// exactly match a constant name.
				this.roiType = RoiType.valueOf(roiObservation.getString(Tag.RTROIInterpretedType));
			}

			if (structureSetRoi.contains(Tag.ROIName)) {
				this.roiName = structureSetRoi.getString(Tag.ROIName);
			}

			if (roiContour.contains(Tag.ROIDisplayColor)) {
				int[] rgb = roiContour.getInts(Tag.ROIDisplayColor);
				color = new Color(rgb[0], rgb[1], rgb[2]);
			}

		}

		public int getIdRTStructure() {
			return idRTStructure;
		}

		public DicomObject getStructureSetRoi() {
			return structureSetRoi;
		}

		public void setStructureSetRoi(DicomObject structureSetRoi) {
			this.structureSetRoi = structureSetRoi;
		}

		public DicomObject getRoiContour() {
			return roiContour;
		}

		public void setRoiContour(DicomObject roiContour) {
			this.roiContour = roiContour;
		}

		public DicomObject getRoiObservation() {
			return roiObservation;
		}

		public void setRoiObservation(DicomObject roiObservation) {
			this.roiObservation = roiObservation;
		}

		public RoiType getRoiType() {
			return roiType;
		}

		public void setRoiType(RoiType roiType) {
			this.roiType = roiType;
		}

		public String getRoiName() {
			return roiName;
		}

		public void setRoiName(String roiName) {
			this.roiName = roiName;
		}

		public Color getColor() {
			return color;
		}

		public void setColor(Color color) {
			this.color = color;
		}

		@Override
		public int compareTo(ROI o) {
			// Gives the ascending structure number order that writeDicomRT's TreeSet relies on.
			return Integer.compare(this.idRTStructure, o.idRTStructure);
		}

		@Override
		public int hashCode() {
			return Integer.hashCode(this.idRTStructure);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof ROI) {
				ROI tmp = (ROI) obj;
				return tmp.idRTStructure == this.idRTStructure;
			}
			return false;
		}

		@Override
		public String toString() {
			return roiName;
		}
	}

	@Override
	public void createDicomRT() {
	}

	/**
	 * Rebuilds the ROI sequences from the ROIs and contours in memory, one item per ROI in the same
	 * order in all three, with the training id, and writes the structure set to dicomRTFile.
	 */
	@Override
	public void writeDicomRT() {
		// Without a target file, nothing is rebuilt or written.
		if (dicomRTFile == null) {
			return;
		}
		// Putting each sequence anew replaces what was there, so ROIs deleted in memory disappear
		// from the object.
		DicomElement structureSeq = dicomRT.putSequence(Tag.StructureSetROISequence);
		DicomElement contourSeq = dicomRT.putSequence(Tag.ROIContourSequence);
		DicomElement observationSeq = dicomRT.putSequence(Tag.RTROIObservationsSequence);
		for (ROI roi : new TreeSet<>(roiContourMap.keySet())) {
			// Reusing the item loaded from file keeps its other attributes; only the number, name,
			// colour, contours and type are overwritten.
			DicomObject structureItem = roi.getStructureSetRoi() == null ? new BasicDicomObject() : roi.getStructureSetRoi();
			structureItem.putInt(Tag.ROINumber, VR.IS, roi.getIdRTStructure());
			structureItem.putString(Tag.ROIName, VR.LO, roi.getRoiName());
			structureSeq.addDicomObject(structureItem);

			DicomObject contourItem = roi.getRoiContour() == null ? new BasicDicomObject() : roi.getRoiContour();
			contourItem.putInts(Tag.ROIDisplayColor, VR.IS, new int[] { roi.getColor().getRed(), roi.getColor().getGreen(), roi.getColor().getBlue() });
			contourItem.putInt(Tag.ReferencedROINumber, VR.IS, roi.getIdRTStructure());
			DicomElement contours = contourItem.putSequence(Tag.ContourSequence);
			// The TreeMap writes contours in ascending slice order, and items within a slice keep
			// their list order.
			for (List<DicomObject> nivelContours : new TreeMap<>(roiContourMap.get(roi)).values()) {
				for (DicomObject contour : nivelContours) {
					contours.addDicomObject(contour);
				}
			}
			contourSeq.addDicomObject(contourItem);

			DicomObject observationItem = roi.getRoiObservation() == null ? new BasicDicomObject() : roi.getRoiObservation();
			observationItem.putInt(Tag.ReferencedROINumber, VR.IS, roi.getIdRTStructure());
			if (roi.getRoiType() != null) {
				observationItem.putString(Tag.RTROIInterpretedType, VR.CS, roi.getRoiType().name());
			}
			observationSeq.addDicomObject(observationItem);
		}
		// Stored as text under the same tag that loadContourn parses.
		dicomRT.putString(3670032, VR.LO, String.valueOf(trainingID));
		try {
			DicomUtils.writeDicomObject(dicomRT, dicomRTFile);
		} catch (IOException ex) {
			// A write failure is only printed, so the in-memory state and the file can differ
			// afterwards.
			System.err.println(ex);
		}
	}

	public static void main(String[] args) {
	}

	public File getDicomRTStructureFile() {
		return dicomRTFile;
	}

	public ROI getSelectedROI() {
		return selectedROI;
	}

	public void setSelectedROI(ROI selectedROI) {
		this.selectedROI = selectedROI;
	}

}
