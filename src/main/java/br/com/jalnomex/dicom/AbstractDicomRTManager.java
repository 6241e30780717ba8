/*
 * Base for managers of DICOM RT objects that also serves as a Swing TreeModel of regions of
 * interest grouped by type. Subclasses fill roiTree and roiContourMap, and the tree methods read
 * only these two maps. The tree has three levels: a localized root label, the RoiType keys in the
 * TreeMap's sorted order, and each type's ROIs in list order. fireTreeStructureChange notifies
 * registered listeners and then calls the subclass's writeDicomRT, so every structure change also
 * triggers a write.
 */
package br.com.jalnomex.dicom;

import br.com.jalnomex.dicom.DicomRTStructureManager.ROI;
import br.com.jalnomex.dicom.DicomRTStructureManager.ROI.RoiType;
import br.com.jalnomex.lyria.config.LyriaLanguage;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public abstract class AbstractDicomRTManager implements TreeModel{

    protected File dicomRTFile;
    protected DicomObject dicomRT;
    protected Map<DicomRTStructureManager.ROI, Boolean> selectedVisualizationROI;
    /**
     * A TreeMap keeps the types sorted, so getChild and getIndexOfChild, which both copy the key
     * set into a list, agree on positions.
     */
    protected Map<RoiType, List<ROI>> roiTree;

    /**
     * Its keys are the nodes isLeaf reports as leaves; an ROI missing from this map is not a leaf,
     * even if it has no children.
     */
    protected Map<ROI, Map<Integer, List<DicomObject>>> roiContourMap;

    public AbstractDicomRTManager() {
        this.roiTree = new TreeMap<RoiType, List<ROI>>();
        this.roiContourMap = new HashMap<ROI, Map<Integer, List<DicomObject>>>();
    }

    /**
     * Builds archive/<year>/<study>/<series>/<instance> relative to the working directory, where
     * each part after the year is the hex hash code of that UID string. It creates the folders but
     * not the file. All three UIDs must be present, because a missing one yields null and hashCode
     * then throws. The year comes from the current clock, not from the dataset.
     */
    public static File getDicomRTStructureFile(DicomObject ds) {
        Calendar cal = Calendar.getInstance();
        String yearPath = "" + cal.get(Calendar.YEAR) + "/";
        String studyPath = Integer.toHexString(ds.getString(Tag.StudyInstanceUID).hashCode()) + "/";
        String seriesPath = Integer.toHexString(ds.getString(Tag.SeriesInstanceUID).hashCode()) + "/";
        String instanceUID = Integer.toHexString(ds.getString(Tag.SOPInstanceUID).hashCode());
        String dirs = yearPath + studyPath + seriesPath;        
        File mainPath = new File("archive");
        mainPath.mkdirs();
        File filePath = new File(mainPath, dirs);
        filePath.mkdirs();
        return new File(filePath, instanceUID);
    }

    public abstract void loadContourn();

    public abstract void createDicomRT();

    public abstract void writeDicomRT();

    //Jtree methods
    @Override
    public Object getRoot() {
        return LyriaLanguage.getString("lyria.gui.GUIRTView.contour");
    }

    @Override
    public Object getChild(Object parent, int index) {
        // An index past the key count throws IndexOutOfBoundsException.
        if (parent.equals(getRoot())) {
            return new ArrayList<RoiType>(this.roiTree.keySet()).get(index);
        }
        if (this.roiTree.containsKey(parent)) {
            return this.roiTree.get(parent).get(index);
        }
        return null;
    }

    @Override
    public int getChildCount(Object parent) {
        if (parent.equals(getRoot())) {
            return this.roiTree.keySet().size();
        }
        if (this.roiTree.containsKey(parent)) {
            return this.roiTree.get(parent).size();
        }
        return 0;
    }

    @Override
    public boolean isLeaf(Object node) {
        if (this.roiContourMap.containsKey(node)) {
            return true;
        }
        return false;
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        // A null parent with a non-null child falls through both checks and also ends at -1.
        if (parent == null && child == null) {
            return -1;
        }
        if (getRoot().equals(parent)) {
            return new ArrayList<RoiType>(this.roiTree.keySet()).indexOf(child);
        }
        if (parent instanceof RoiType && this.roiTree.containsKey(parent)) {
            return this.roiTree.get(parent).indexOf(child);
        }
        return -1;
    }

    /************ Fire TreeModelEvent #begin*************/
    private Vector<TreeModelListener> treeModelListeners = new Vector<TreeModelListener>();

    @Override
    public void addTreeModelListener(TreeModelListener l) {
        treeModelListeners.addElement(l);
    }

    @Override
    public void removeTreeModelListener(TreeModelListener l) {
        treeModelListeners.remove(l);
    }

    public void fireTreeStructureChange(Object oldRoot) {
        // The event path is the single node oldRoot, which listeners treat as the node whose
        // subtree changed.
        TreeModelEvent e = new TreeModelEvent(this, new Object[]{oldRoot});
        for (TreeModelListener tml : treeModelListeners) {
            tml.treeStructureChanged(e);
        }
        // Runs after every listener has been told, on each call.
        this.writeDicomRT();
    }
/************ Fire TreeModelEvent #end*************/
}
