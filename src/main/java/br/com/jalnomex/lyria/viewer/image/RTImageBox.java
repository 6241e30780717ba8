/*
 * Describes one stack of DICOM slices in a chosen viewing orientation and converts between
 * patient-space positions, held as PivotPoint values, and pixel and slice indexes. A constructor
 * fills the file list and header, then setDefaults reads pixel spacing, slice thickness, rows,
 * columns and, for axial stacks, each slice's z offset and the most common gap between slices. The
 * private axis getters and setters map a 3D point onto the horizontal, vertical and depth axes of
 * the orientation. getIndexDicomFile, getZPositionFromFile and the conversion methods build on
 * that mapping. Structure and dose managers are attached through setDicomRTManager, and
 * repaintContours reads plot points from the structure manager.
 */
package br.com.jalnomex.lyria.viewer.image;

import br.com.jalnomex.dicom.AbstractDicomRTManager;
import br.com.jalnomex.dicom.DicomRTDoseManager;
import br.com.jalnomex.dicom.DicomRTStructureManager;
import br.com.jalnomex.lyria.dicom.utils.DicomUtils;
import br.com.jalnomex.lyria.gui.GUIInProgress;
import br.com.jalnomex.lyria.rt.PivotPoint;
import br.com.jalnomex.utils.ColorUtil;

import java.awt.Color;
import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.JButton;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RTImageBox {
    
    private static Logger log = LoggerFactory.getLogger(RTImageBox.class);

    /**
     * v3D has no branch in the axis mapping methods, so their getters return -1 for it and their
     * setters leave the point unchanged.
     */
    public static enum SliceOrientation {
        AXIAL, CORONAL, SAGITTAL, v3D
    };

    private GUIInProgress progress;
    private javax.swing.JButton mainWindowButton;
    /**
     * Holds the slice files in stack order; positions in this list are the slice indexes used by
     * getIndexDicomFile and zPositions.
     */
    protected Vector<File> files;

    private boolean isDrawingVolumeCube;
    private PivotPoint pVolumeInitialPoint;
    private PivotPoint pVolumeEndPoint;
    private boolean isVolumeByColorTone;
    private boolean similarColorInCircle;

    private List<PivotPoint> pListGenerated;
    private List<Integer> listIsodosePer;

    private boolean isFreeDrawing;
    private ArrayList<Point> freeDrawingList;

    private SliceOrientation orientation;

    private PivotPoint pivot;

    protected DicomRTStructureManager dicomRTStructureManager;
    protected DicomRTDoseManager dicomRTDoseManager;

    /**
     * Rows, columns and slice count, in that order.
     */
    protected int[] dimension;

    /**
     * Spacing between rows, columns and slices. For axial stacks the third value is replaced by
     * the most common gap between consecutive files, which is negative when z decreases along the
     * list.
     */
    protected double[] dimensionSpacing;

    /**
     * Used for axial stacks only: each file's z minus the header's z, so when the header comes
     * from the first file the first entry is 0.
     */
    private double[] zPositions;

    private boolean isDrawing;
    private DicomRTStructureManager.ROI contourn;

    private int isocenterImage;
    protected DicomObject dicomHeader;
    private String seriesUID;


    /**
     * Sets every flag off and the isocenter to 0 but reads no DICOM data. The other constructors
     * call this first and then setDefaults, which needs files and dicomHeader already set.
     */
    public RTImageBox(final SliceOrientation orientacao) {

        this.orientation = orientacao;
        dimensionSpacing = new double[3];
        dimension = new int[3];

        isDrawing = false;
        isFreeDrawing = false;
        isDrawingVolumeCube = false;
        isVolumeByColorTone = false;
        similarColorInCircle = false;        
        isocenterImage = 0;

        files = new Vector<File>(1, 1);

    }

    /**
     * Copies the files of another image box, sorted by descending z position.
     */
    public RTImageBox(RTImageBox oldImageBox, final SliceOrientation surfaceOrientation) {
        this(surfaceOrientation);

        files.addAll(oldImageBox.files);
        Collections.sort(files, new Comparator<File>() {

            @Override
            public int compare(File o1, File o2) {
                try {
                    DicomObject dcm1 = DicomUtils.getDicomObject(o1);
                    DicomObject dcm2 = DicomUtils.getDicomObject(o2);
                    // Compares the z of ImagePositionPatient with dcm2 first, so the highest z
                    // sorts first; a file that cannot be read stops the sort.
                    return Double.compare(dcm2.getDoubles(Tag.ImagePositionPatient)[2], dcm1.getDoubles(Tag.ImagePositionPatient)[2]);
                } catch (IOException ex) {
                    throw new UncheckedIOException(ex);
                }
            }
        });

        try {
            // The header comes from the first file after sorting, which is the slice with the
            // highest z, so axial zPositions start at 0 and go down.
            dicomHeader = DicomUtils.getDicomObject(files.firstElement());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }

        setDefaults();
    }

    /**
     * Image Box constructor
     *
     * @throws IOException
     *
     */
    public RTImageBox(final Vector<File> dicomFiles, final SliceOrientation surfaceOrientation, DicomObject dicomHeader) throws IOException {
        this(surfaceOrientation);

        // Files are kept in the given order; setDefaults measures gaps between neighbours in that
        // order.
        this.dicomHeader = dicomHeader;        
        files.addAll(dicomFiles);

        setDefaults();
        
    }

    public void setContourn(DicomRTStructureManager.ROI contourn) {
        this.contourn = contourn;
    }  

    /**
     * Sets the unique identifier of the series that this image box references.
     */
    public void setSeriesInstanceUID(final  String iuid) {
        seriesUID = iuid;
    }

    /**
     * Returns the unique identifier of the series that this image box references.
     */
    public String getSeriesInstanceUID() {
        return seriesUID;
    }

    /**
     * Must run after dicomHeader and files are set; the header has to carry PixelSpacing,
     * SliceThickness, Rows and Columns.
     */
    private void setDefaults() {
        
        this.setSeriesInstanceUID(dicomHeader.getString(Tag.SeriesInstanceUID));

        this.dimensionSpacing[0] = this.dicomHeader.getDoubles(Tag.PixelSpacing)[0];
        this.dimensionSpacing[1] = this.dicomHeader.getDoubles(Tag.PixelSpacing)[1];
        this.dimensionSpacing[2] = this.dicomHeader.getDouble(Tag.SliceThickness);


        this.dimension[0] = this.dicomHeader.getInt(Tag.Rows);
        this.dimension[1] = this.dicomHeader.getInt(Tag.Columns);
        this.dimension[2] = this.files.size();

        if (this.orientation.equals(SliceOrientation.AXIAL)) {   //Quando o caso é axial o tamanho em z é dado pela distância entre pontos             
            
            // A file that cannot be read ends the loop and leaves later entries at 0; the error is
            // only logged.
            this.zPositions = new double[this.files.size()];
            try {
                for (int i = 0; i < this.files.size(); i++) {
                    DicomObject dObj = DicomUtils.getDicomObject(this.files.get(i));
                    this.zPositions[i] = dObj.getFloats(Tag.ImagePositionPatient)[2] - this.dicomHeader.getFloats(Tag.ImagePositionPatient)[2];
                }
            } catch (IOException ex) {
                java.util.logging.Logger.getLogger(RTImageBox.class.getName()).log(Level.SEVERE, null, ex);
            }
            try {

                // Definição do spacing em Z
                Map<Double, Integer> dimMap = new HashMap<Double, Integer>();

                // Counts each z difference between consecutive files: with positions 0, -3, -6, -9
                // the map ends holding -3 with a count of 3.
                for (int j = 1; j < this.getFiles().size(); j++) {

                    DicomObject d1 = DicomUtils.getDicomObject(this.files.get(j - 1));
                    DicomObject d2 = DicomUtils.getDicomObject(this.files.get(j));

                    double sl1 = d1.getFloats(Tag.ImagePositionPatient)[2];
                    double sl2 = d2.getFloats(Tag.ImagePositionPatient)[2];

                    if (!dimMap.containsKey(sl2 - sl1)) {
                        dimMap.put(sl2 - sl1, 0);
                    }
                    dimMap.replace(sl2 - sl1, dimMap.get(sl2 - sl1) + 1);

                }
                // Keeps the difference with the highest count; on a tie the first one met in
                // HashMap iteration wins. With fewer than two files the map is empty and the
                // spacing becomes 0.
                double maxKey = 0.0d;
                int maxVal = -1;
                for (Map.Entry<Double, Integer> entry : dimMap.entrySet()) {
                    if (entry.getValue() > maxVal) {
                        maxVal = entry.getValue();
                        maxKey = entry.getKey();
                    }

                }
                this.dimensionSpacing[2] = maxKey;

                DicomObject d1 = DicomUtils.getDicomObject(this.files.firstElement());
                DicomObject d2 = DicomUtils.getDicomObject(this.files.lastElement());

                double sl1 = d1.getFloats(Tag.ImagePositionPatient)[2];
                double sl2 = d2.getFloats(Tag.ImagePositionPatient)[2];

                dimension[0] = dicomHeader.getInt(Tag.Rows, 0);
                dimension[1] = dicomHeader.getInt(Tag.Columns, 0);
                // Counts slices from the first to the last file at that spacing, so 0 to -9 with
                // spacing -3 gives |9 / -3| + 1 = 4, which can differ from the file count. With
                // one file, 0 / 0 is NaN, which casts to 0, giving 1.
                dimension[2] = (int) Math.abs((sl1 - sl2) / this.dimensionSpacing[2]) + 1;
                

            } catch (IOException e) {
                java.util.logging.Logger.getLogger(RTImageBox.class.getName()).log(Level.SEVERE, null, e);
            }

        }

    }
    
    /**
     * Adds to the list without running setDefaults again, so dimension and zPositions do not
     * include the new file.
     */
    public void addFile(File file){
        files.add(file);
    }
    
    public void setPivot(PivotPoint pivot){
        this.pivot = pivot;
    }
    
    public void setpVolumeEndPoint(PivotPoint pVolumeEndPoint) {
        this.pVolumeEndPoint = pVolumeEndPoint;
    }

    public void setpVolumeInitialPoint(PivotPoint pVolumeInitialPoint) {
        this.pVolumeInitialPoint = pVolumeInitialPoint;
    }
    
    /**
     * Horizontal screen axis: x for axial and coronal views, y for sagittal.
     */
    private double getxAxis(PivotPoint point) {

        switch (this.orientation) {

            case CORONAL:

                return point.getX();
            case SAGITTAL:

                return point.getY();
            case AXIAL:

                return point.getX();
        }

        return -1;

    }

    private void setxAxis(double x, PivotPoint point) {

        switch (this.orientation) {

            case CORONAL:
                point.setX(x);
                break;
            case SAGITTAL:
                point.setY(x);
                break;
            case AXIAL:
                point.setX(x);
                break;
        }

    }

    /**
     * Needs setPivot to have been called first; the same holds for getyAxis and getzAxis.
     */
    public double getxAxis() {
        return this.getxAxis(this.pivot);
    }

    /**
     * Vertical screen axis: y for axial views, z for coronal and sagittal.
     */
    private double getyAxis(PivotPoint point) {

        switch (this.orientation) {

            case CORONAL:
                return point.getZ();
            case SAGITTAL:
                return point.getZ();
            case AXIAL:
                return point.getY();
        }

        return -1;

    }

    private void setyAxis(double y, PivotPoint point) {

        switch (this.orientation) {

            case CORONAL:
                point.setZ(y);
                break;
            case SAGITTAL:
                point.setZ(y);
                break;
            case AXIAL:
                point.setY(y);
                break;
        }
    }

    public double getyAxis() {
        return this.getyAxis(this.pivot);
    }

    /**
     * Depth axis across slices: z for axial views, y for coronal, x for sagittal.
     */
    private double getzAxis(PivotPoint point) {

        switch (this.orientation) {

            case CORONAL:
                return point.getY();
            case SAGITTAL:
                return point.getX();
            case AXIAL:
                return point.getZ();
        }

        return -1;

    }

    private void setzAxis(double z, PivotPoint point) {

        switch (this.orientation) {

            case CORONAL:
                point.setY(z);
                break;
            case SAGITTAL:
                point.setX(z);
                break;
            case AXIAL:
                point.setZ(z);
                break;
        }
    }

    public double getzAxis() {
        return this.getzAxis(this.pivot);
    }

    public int getIndexDicomFile(double zPosition, boolean exactPosition) {
        if (!this.orientation.equals(SliceOrientation.AXIAL)) {

            // Non-axial stacks are treated as evenly spaced from 0, so a depth of 7.5 with spacing
            // 2.5 gives index 3.
            return (int) Math.floor(Math.abs(zPosition / this.dimensionSpacing[2]));

        } else {
            int pos = 0;

            // Stops at the first slice within 0.01 of zPosition or already past it in the
            // direction the list runs. With offsets 0, -3, -6, a depth of -4 gives index 2 and a
            // depth of 1 gives 0. A depth beyond the end falls back to the last index, and a
            // single file gives 0.
            for (pos = 0; pos < (zPositions.length - 1); pos++) {

                if ((((zPosition - zPositions[pos]) < 0) ^ ((zPositions[1] - zPositions[0]) < 0)) || Math.abs(zPositions[pos] - zPosition) < 0.01) {
                    break;
                }
            }
            // With exactPosition set, a chosen slice more than 0.01 from the requested depth
            // yields -1 instead of that index.
            if (exactPosition && Math.abs(zPositions[pos] - zPosition) > 0.01) {
                return -1;
            }
            return pos;
        }
    }

    /**
     * Works as the reverse of getIndexDicomFile; -1 is passed through so an unmatched exact lookup
     * stays marked.
     */
    public double getZPositionFromFile(int index) {
        if (index == -1) {
            return -1;
        }
        if (!this.orientation.equals(SliceOrientation.AXIAL)) {
            return index * this.dimensionSpacing[2];
        } else {
            return this.zPositions[index];
        }
    }
    
    /**
     * Updates the position of the pivot to the position informed and
     * repaints it
     *
     * @param x
     *            X position of the Pivot
     * @param y
     *            Y position of the Pivot
     * @param z
     *            Position of the Pivot
     */
    protected void pivotMove(double x, double y, double z) {
        this.pivot.setX(x);
        this.pivot.setY(y);
        this.pivot.setZ(z);
        
        this.repaintPivot();
        
    }    
    
    /**
     * Computes the pixel position of the pivot on the current slice
     */
    public void repaintPivot() {

        // Takes the slice index from the pivot's depth, and the column and row by rounding the
        // screen-axis coordinates divided by pixel spacing: 12.4 at spacing 0.5 gives 25.
        int z = this.getIndexDicomFile(this.getzAxis(), false);
        int x = (int) Math.round((this.getxAxis() / this.dimensionSpacing[0]));
        int y = (int) Math.round((this.getyAxis() / this.dimensionSpacing[1]));

    }
    
        
    void repaintContours(Collection<DicomRTStructureManager.ROI> drawingObjects) {

        Map<List<Point>, Color> contourMap = new HashMap<List<Point>, Color>();

        double separation = 0;
        for (DicomRTStructureManager.ROI contour : drawingObjects) {

            // ROIs other than the selected one get transparency 0.6 applied to their colour.
            Color color = contour.getColor();            
            if (!contour.equals(dicomRTStructureManager.getSelectedROI())) {
                color = ColorUtil.adjustTransparency(color, 0.6f);
            }

            //pega todos e filtra depois

            Map<Integer, List<List<PivotPoint>>> contourPoints = dicomRTStructureManager.getAllPlotPoints(contour);                   
            
                // An ROI with no plot points still gets an entry, with an empty point list.
                if (contourPoints.size() == 0) {
                    contourMap.put(new ArrayList<Point>(), color);
                }
                for (Integer nivel : contourPoints.keySet()) {
                    for (List<PivotPoint> ctr : contourPoints.get(nivel)) {

                        List<Point> points = new ArrayList<Point>();
                        for (PivotPoint p : ctr) {
                            // For axial views this is -1 when no slice lies within 0.01 of the
                            // point. Since -1 is at least 1 away from any valid current index,
                            // such points are dropped.
                            double z = getIndexDicomFile(getzAxis(p),true);
                            double zActual = getIndexDicomFile(getzAxis(),false);
                            // Truncates toward zero after taking the absolute value, unlike
                            // repaintPivot, which rounds.
                            int x = (int) Math.abs(getxAxis(p) / this.dimensionSpacing[0]);
                            int y = (int) Math.abs(getyAxis(p) / this.dimensionSpacing[1]);
                            // Axial views keep only points on the current slice (difference below
                            // 1); other views keep points fewer than 4 slices away.
                            if (this.orientation.equals(SliceOrientation.AXIAL)) {
                                separation = 1;
                            } else {
                                separation = 4;
                            }
                            if (Math.abs(z - zActual) < separation) {
                                points.add(new Point(x, y));
                            }

                        }
                        contourMap.put(points, color);
                    }
                }
            }
    
    }

    
    void repaintIsodose(List<Integer> listPercentage) {
       //Set Percentual
        listIsodosePer = listPercentage;        
   }

    /**
     * Turns pixel column x_i, row y_i and slice index z_i into a patient-space point for this
     * orientation; an argument of -1 keeps the matching component of pp. In an axial view with
     * spacing 0.5, (10, 4, -1) gives x 5.0, y 2.0 and pp's z.
     */
    public PivotPoint getPivotPointFromPoint(int x_i, int y_i, int z_i, PivotPoint pp) {
        double x = x_i;
        double y = y_i;
        // For -1 this returns -1, but the switch then takes that component from pp instead.
        double z = getZPositionFromFile(z_i);  //Obtem a posição real do plano
        x *= dimensionSpacing[0];
        y *= dimensionSpacing[1];
        double xNew = 0d, yNew = 0d, zNew = 0d;
        switch (orientation) {
            case CORONAL:
                xNew = x_i == -1 ? pp.getX() : x;
                yNew = z_i == -1 ? pp.getY() : z;
                zNew = y_i == -1 ? pp.getZ() : y;
                break;
            case SAGITTAL:
                xNew = z_i== -1 ? pp.getX(): z;
                yNew = x_i == -1 ? pp.getY() : x;
                zNew = y_i == -1 ? pp.getZ() : y;
                break;
            case AXIAL:
                xNew=x_i==-1?pp.getX(): x;
                yNew=y_i==-1?pp.getY(): y;
                zNew=z_i==-1?pp.getZ(): z;
                break;
        }
        return new PivotPoint(xNew, yNew, zNew);
    }
    
    /**
     * Scales pixel x and y by spacing and turns zP into a depth without any orientation mapping,
     * so for coronal and sagittal views the components stay in screen-axis order.
     */
    public PivotPoint convertPixelToSizePoint(double xP, double yP, double zP) {
        double x = xP;
        double y = yP;
        double z = getZPositionFromFile((int) zP);  //Obtem a posição real do plano
        
        x *= dimensionSpacing[0];
        y *= dimensionSpacing[1];
        return new PivotPoint(x, y, z);
    }
    
    
    /**
     * Goes the other way from getPivotPointFromPoint. Column and row come from the orientation's
     * axes, truncated after taking the absolute value; the third entry is the nearest slice index.
     */
    public int[] convertPointToPixel(PivotPoint p){
        
        int[] pixel = new int[3];
        
        pixel[0] = (int) Math.abs(this.getxAxis(p) / this.dimensionSpacing[0]);
        pixel[1] = (int) Math.abs(this.getyAxis(p) / this.dimensionSpacing[1]);
        pixel[2] = this.getIndexDicomFile(getzAxis(p),false);
        
        return pixel;
    }
    
    
    /**
     * Returns the array this box uses itself, so a caller that changes it changes this box.
     */
    public int[] getDimension() {
        return dimension;
    }

    public double[] getDimensionSpacing() {
        return dimensionSpacing;
    }

    public Vector<File> getFiles() {        
        return files;
    }

    /**
     * Managers of any other type are ignored; a later manager of the same type replaces the
     * earlier one.
     */
    public void setDicomRTManager(AbstractDicomRTManager dicomRTManager) {
        if (dicomRTManager instanceof DicomRTStructureManager) {
            this.dicomRTStructureManager = (DicomRTStructureManager)dicomRTManager;
        } else if (dicomRTManager instanceof DicomRTDoseManager) {
            this.dicomRTDoseManager = (DicomRTDoseManager)dicomRTManager;
        }
        
    }

    public SliceOrientation getOrientation() {
        return orientation;
    }

    public int getIsocenterImage() {
        return isocenterImage;
    }

    public void setIsocenterImage(int isocenterImage) {
        this.isocenterImage = isocenterImage;
    }     
    
    public DicomObject getDicomHeader(){
        return dicomHeader;
    }

    
}
