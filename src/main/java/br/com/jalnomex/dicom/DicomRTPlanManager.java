/*
 * Reads a DICOM RT plan dataset into nested helper objects: dose references, fraction groups with
 * their referenced beams, beams with control points and beam-limiting device positions, and
 * referenced structure sets. While reading, it sums a prescription value into rxdose from each
 * referenced beam's dose and its group's fraction count. The one-argument constructor only stores
 * the dataset, so loadContourn must run before the lists or rxdose hold anything. The
 * three-argument constructor instead keeps dose and structure datasets and then calls
 * createDicomRT and writeDicomRT in that order. The fraction accessors act only on the first
 * fraction group. The ROI tree inherited from the base class stays empty here because this class
 * never adds to roiTree or roiContourMap.
 */
package br.com.jalnomex.dicom;

import br.com.jalnomex.lyria.viewer.image.RTImageBox;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class DicomRTPlanManager extends AbstractDicomRTManager{

    private String rtPlanLabel;
    private Date rtPlanDate;
    private Date rtPlanTime;

    private List<DoseReference> doseReferenceSequence;
    private List<FractionGroup> fractionGroupSequence;
    private List<Beam> beamSequence;
    private List<ReferencedStructureSet> referencedStructureSetSequence;
    /**
     * Accumulated only inside loadContourn; setFractions and setBeamSequence do not recompute it.
     */
    private double rxdose;

    private DicomObject dicomRTStructure;
    private DicomObject dicomRTDose;

    private FractionGroup fractionGroup;

    private ArrayList<ControlPoint> controlPointList;

    /**
     * The implicit super() call has already created the empty roiTree and roiContourMap. The lists
     * below start empty and are filled by loadContourn.
     */
    public DicomRTPlanManager(final DicomObject attr) {
        this.dicomRT = attr;

        this.doseReferenceSequence = new ArrayList<DoseReference>();
        this.fractionGroupSequence = new ArrayList<FractionGroup>();
        this.beamSequence = new ArrayList<Beam>();
        this.referencedStructureSetSequence = new ArrayList<ReferencedStructureSet>();
       
    }

    /**
     * mainBox is not kept. The plan lists are not created on this path, so loadContourn and the
     * fraction accessors depend on them being set some other way first.
     */
    public DicomRTPlanManager(RTImageBox mainBox, DicomObject dicomRTDose, DicomObject dicomRTStructure) {
        this.dicomRTStructure = dicomRTStructure;
        this.dicomRTDose = dicomRTDose;
        createDicomRT();
        writeDicomRT();
    }

    @Override
    public void loadContourn(){
        this.rtPlanLabel = this.dicomRT.getString(Tag.RTPlanLabel);
        this.rtPlanDate = this.dicomRT.getDate(Tag.RTPlanDate);
        this.rtPlanTime = this.dicomRT.getDate(Tag.RTPlanTime);

        // Each optional top-level sequence is read only when present; an absent one leaves its
        // list empty.
        if(this.dicomRT.contains(Tag.DoseReferenceSequence)){
            DicomElement doseReferenceSequence = this.dicomRT.get(Tag.DoseReferenceSequence);

            for(int i=0;i<doseReferenceSequence.countItems();i++){
                DicomObject doseReferenceAttr = doseReferenceSequence.getDicomObject(i);
                DoseReference doseReference = new DoseReference();
                doseReference.setDoseReferenceUID(doseReferenceAttr.getString(Tag.DoseReferenceUID));
                doseReference.setDoseReferenceStructureType(doseReferenceAttr.getString(Tag.DoseReferenceStructureType));
                doseReference.setDoseReferenceDescription(doseReferenceAttr.getString(Tag.DoseReferenceDescription));
                // This overwrites the constructor's default with whatever the item holds.
                doseReference.setDoseReferenceType(doseReferenceAttr.getString(Tag.DoseReferenceType));
                this.doseReferenceSequence.add(doseReference);
            }
        }

        if(this.dicomRT.contains(Tag.FractionGroupSequence)){
            DicomElement fractionGroupSequence = this.dicomRT.get(Tag.FractionGroupSequence);
            for(int i = 0; i < fractionGroupSequence.countItems(); i++){
                DicomObject fractionGroupAttr = fractionGroupSequence.getDicomObject(i);
                FractionGroup fractionGroup = new FractionGroup();
                // A missing fraction count reads as 0, which makes this group add nothing to
                // rxdose.
                fractionGroup.setNumberOfFractionsPlanned(fractionGroupAttr.getInt(Tag.NumberOfFractionsPlanned, 0));
                // Unlike the top-level sequences, this one is not checked for presence, so every
                // fraction group item must carry a ReferencedBeamSequence.
                DicomElement referencedBeamSequence = fractionGroupAttr.get(Tag.ReferencedBeamSequence);
                for(int j = 0; j < referencedBeamSequence.countItems(); j++){
                    DicomObject referencedBeamAttr = referencedBeamSequence.getDicomObject(j);
                    ReferencedBeam referencedBeam = new ReferencedBeam();
                    referencedBeam.setBeamDose(referencedBeamAttr.getDouble(Tag.BeamDose,0.0));
                    referencedBeam.setBeamMeterset(referencedBeamAttr.getDouble(Tag.BeamMeterset,0.0));
                    fractionGroup.getReferencedBeamSequence().add(referencedBeam);
                    // Each referenced beam adds dose × fractions × 100; for example, a beam dose
                    // of 2.0 in a group of 30 fractions adds 2.0 × 30 × 100 = 6000, and two such
                    // beams give 12000.
                    this.rxdose += (referencedBeam.getBeamDose()*fractionGroup.getNumberOfFractionsPlanned())*100;
                }
                this.fractionGroupSequence.add(fractionGroup);
            }
        }

        if(this.dicomRT.contains(Tag.BeamSequence)){
            DicomElement beamSequence = this.dicomRT.get(Tag.BeamSequence);
            for(int i=0; i < beamSequence.countItems();i++){
                DicomObject beamAttr = beamSequence.getDicomObject(i);
                Beam beam = new Beam();
                beam.setBeamDescription(beamAttr.getString(Tag.BeamDescription));
                beam.setBeamName(beamAttr.getString(Tag.BeamName));
                // Missing beam numbers read as 0, so two unnumbered beams cannot be told apart by
                // number.
                beam.setBeamNumber(beamAttr.getInt(Tag.BeamNumber,0));
                beam.setBeamType(beamAttr.getString(Tag.BeamType));
                beam.setFinalCumulativeMetersetWeight(beamAttr.getString(Tag.FinalCumulativeMetersetWeight));
                // Read without a presence check, so every beam item must contain a
                // ControlPointSequence.
                DicomElement controlPointSequence = beamAttr.get(Tag.ControlPointSequence);
                for(int j = 0; j < controlPointSequence.countItems(); j++){
                    DicomObject controlPoint = controlPointSequence.getDicomObject(j);
                    ControlPoint cp = new ControlPoint();
                    // Absent numeric control point values read as -1, which lets callers tell "not
                    // given" apart from a real 0 angle or weight.
                    cp.setControlPointIndex(controlPoint.getInt(Tag.ControlPointIndex, -1));
                    cp.setCumulativeMetersetWeight(controlPoint.getDouble(Tag.CumulativeMetersetWeight, -1));
                    cp.setGantryAngle(controlPoint.getDouble(Tag.GantryAngle, -1));
                    cp.setCollimatorAngle(controlPoint.getDouble(Tag.BeamLimitingDeviceAngle, -1));
                    cp.setTableAngle(controlPoint.getDouble(Tag.PatientSupportAngle, -1));
                    cp.setIsocenterPosition(controlPoint.getDoubles(Tag.IsocenterPosition));
                    cp.setSourceToSurfaceDistance(controlPoint.getDouble(Tag.SourceToSurfaceDistance, -1));
                    cp.setDoseRateSet(controlPoint.getDouble(Tag.DoseRateSet, -1));
                    // This sequence is optional per control point; when it is absent, the point
                    // keeps an empty device list and the jaw and MLC getters return null.
                    DicomElement de = controlPoint.get(Tag.BeamLimitingDevicePositionSequence);
                    if(de != null){
                        for(int k = 0; k < de.countItems(); k++){
                            DicomObject dcm = de.getDicomObject(k);
                            BeamLimitingDevicePosition bldp = new BeamLimitingDevicePosition();
                            bldp.setBeamLimitingDevicePositionType(dcm.getString(Tag.RTBeamLimitingDeviceType));
                            bldp.setLeafJawPosition(dcm.getDoubles(Tag.LeafJawPositions));
                            cp.getBeamLimitingDevicePositions().add(bldp);
                        }
                    }
                    beam.getControlPointList().add(cp);
                }
                this.beamSequence.add(beam);
            }
        }

        if(this.dicomRT.contains(Tag.ReferencedStructureSetSequence )){
            DicomElement referencedStructureSetSequence = this.dicomRT.get(Tag.ReferencedStructureSetSequence );
            for(int i=0;i < referencedStructureSetSequence.countItems();i++){
                DicomObject referencedStructureSetAttr = referencedStructureSetSequence.getDicomObject(i);
                ReferencedStructureSet referencedStructureSet = new ReferencedStructureSet();
                referencedStructureSet.setReferencedSOPClassUID(referencedStructureSetAttr.getString(Tag.ReferencedSOPClassUID));
                referencedStructureSet.setReferencedSOPInstanceUID(referencedStructureSetAttr.getString(Tag.ReferencedSOPInstanceUID));
                this.referencedStructureSetSequence.add(referencedStructureSet);
            }
        }
    }

    public void createDicomRT(){

    }

    public void writeDicomRT(){

    }

    public void setRxdose(double rxdose){
        this.rxdose = rxdose;
    }

    public double getRxdose(){
        return this.rxdose;
    }

    public List<Beam> getBeamSequence(){
        return this.beamSequence;
    }

    /**
     * Requires at least one fraction group, otherwise get(0) throws IndexOutOfBoundsException.
     * Only the first group changes, and rxdose keeps its loaded value.
     */
    public void setFractions(int fractions){
         fractionGroupSequence.get(0).setNumberOfFractionsPlanned(fractions);
    }

    public int getFractions(){
        // Reads the first fraction group only, with the same requirement that the list is not
        // empty.
        return  fractionGroupSequence.get(0).getNumberOfFractionsPlanned();
    }

    public void setBeamSequence(List<Double> gantryArray, List<Double> weightArray){

    }

    /**
     * Holds one item of the plan's dose reference sequence as plain strings.
     */
    private class DoseReference {

        private String doseReferenceUID;
        private String doseReferenceStructureType;
        private String doseReferenceDescription;
        private String doseReferenceType;

        public DoseReference() {
            // Only a placeholder, since loadContourn replaces it with the dataset's value for
            // every item it reads.
            this.doseReferenceType = "ORGAN_AT_RISK";
        }

        public String getDoseReferenceUID() {
            return doseReferenceUID;
        }

        public void setDoseReferenceUID(String doseReferenceUID) {
            this.doseReferenceUID = doseReferenceUID;
        }

        public String getDoseReferenceStructureType() {
            return doseReferenceStructureType;
        }

        public void setDoseReferenceStructureType(String doseReferenceStructureType) {
            this.doseReferenceStructureType = doseReferenceStructureType;
        }

        public String getDoseReferenceDescription() {
            return doseReferenceDescription;
        }

        public void setDoseReferenceDescription(String doseReferenceDescription) {
            this.doseReferenceDescription = doseReferenceDescription;
        }

        public String getDoseReferenceType() {
            return doseReferenceType;
        }

        public void setDoseReferenceType(String doseReferenceType) {
            this.doseReferenceType = doseReferenceType;
        }
    }

    /**
     * One fraction group: the planned fraction count and the referenced beams whose doses feed
     * rxdose.
     */
    private class FractionGroup {

        private int numberOfFractionsPlanned;
        private List<ReferencedBeam> referencedBeamSequence;

        public FractionGroup() {
            this.referencedBeamSequence = new ArrayList<ReferencedBeam>();
        }

        public int getNumberOfFractionsPlanned() {
            return numberOfFractionsPlanned;
        }

        public void setNumberOfFractionsPlanned(int numberOfFractionsPlanned) {
            this.numberOfFractionsPlanned = numberOfFractionsPlanned;
        }

        public List<ReferencedBeam> getReferencedBeamSequence() {
            return referencedBeamSequence;
        }

        public void setReferencedBeamSequence(List<ReferencedBeam> referencedBeamSequence) {
            this.referencedBeamSequence = referencedBeamSequence;
        }
    }

    private class ReferencedBeam {

        private double beamDose;
        private double beamMeterset;

        public double getBeamDose() {
            return beamDose;
        }

        public void setBeamDose(double beamDose) {
            this.beamDose = beamDose;
        }

        public double getBeamMeterset() {
            return beamMeterset;
        }

        public void setBeamMeterset(double beamMeterset) {
            this.beamMeterset = beamMeterset;
        }
    }

    /**
     * One treatment beam with its ordered control points. finalCumulativeMetersetWeight stays the
     * raw string from the dataset and is not parsed.
     */
    public class Beam {

        private int beamNumber;
        private String beamName;
        private String beamDescription;
        private String beamType;
        private String finalCumulativeMetersetWeight;
        private List<ControlPoint> controlPointList;

        public Beam() {
            this.controlPointList = new ArrayList<ControlPoint>();
        }

        public int getBeamNumber() {
            return beamNumber;
        }

        public void setBeamNumber(int beamNumber) {
            this.beamNumber = beamNumber;
        }

        public String getBeamName() {
            return beamName;
        }

        public void setBeamName(String beamName) {
            this.beamName = beamName;
        }

        public String getBeamDescription() {
            return beamDescription;
        }

        public void setBeamDescription(String beamDescription) {
            this.beamDescription = beamDescription;
        }

        public String getBeamType() {
            return beamType;
        }

        public void setBeamType(String beamType) {
            this.beamType = beamType;
        }

        public String getFinalCumulativeMetersetWeight() {
            return finalCumulativeMetersetWeight;
        }

        public void setFinalCumulativeMetersetWeight(String finalCumulativeMetersetWeight) {
            this.finalCumulativeMetersetWeight = finalCumulativeMetersetWeight;
        }

        /**
         * Returns the live list that loadContourn appends to, so changes made through it are seen
         * by every holder of this beam.
         */
        public List<ControlPoint> getControlPointList() {
            return controlPointList;
        }

        public void setControlPointList(List<ControlPoint> controlPointList) {
            this.controlPointList = controlPointList;
        }
    }

    /**
     * One beam control point: machine angles, isocenter, meterset weight and the positions of each
     * beam-limiting device.
     */
    public class ControlPoint {

        private int controlPointIndex;
        private double doseRateSet;
        private double gantryAngle;
        private double[] isocenterPosition;
        private double sourceToSurfaceDistance;
        private double cumulativeMetersetWeight;
        private double collimatorAngle;
        private double tableAngle;
        private List<BeamLimitingDevicePosition> beamLimitingDevicePositions;

        public ControlPoint() {
            // A zeroed three-element placeholder; loadContourn replaces it with the dataset's
            // IsocenterPosition values.
            this.isocenterPosition = new double[3];
            this.beamLimitingDevicePositions = new ArrayList<BeamLimitingDevicePosition>();
        }

        public int getControlPointIndex() {
            return controlPointIndex;
        }

        public void setControlPointIndex(int controlPointIndex) {
            this.controlPointIndex = controlPointIndex;
        }

        public double getDoseRateSet() {
            return doseRateSet;
        }

        public void setDoseRateSet(double doseRateSet) {
            this.doseRateSet = doseRateSet;
        }

        public double getGantryAngle() {
            return gantryAngle;
        }

        public void setGantryAngle(double gantryAngle) {
            this.gantryAngle = gantryAngle;
        }

        public double[] getIsocenterPosition() {
            return isocenterPosition;
        }

        public void setIsocenterPosition(double[] isocenterPosition) {
            this.isocenterPosition = isocenterPosition;
        }

        public double getSourceToSurfaceDistance() {
            return sourceToSurfaceDistance;
        }

        public void setSourceToSurfaceDistance(double sourceToSurfaceDistance) {
            this.sourceToSurfaceDistance = sourceToSurfaceDistance;
        }

        public double getCumulativeMetersetWeight() {
            return cumulativeMetersetWeight;
        }

        public void setCumulativeMetersetWeight(double cumulativeMetersetWeight) {
            this.cumulativeMetersetWeight = cumulativeMetersetWeight;
        }

        public double getCollimatorAngle() {
            return collimatorAngle;
        }

        public double getTableAngle() {
            return tableAngle;
        }

        public void setCollimatorAngle(double collimatorAngle) {
            this.collimatorAngle = collimatorAngle;
        }

        public void setTableAngle(double tableAngle) {
            this.tableAngle = tableAngle;
        }

        public List<BeamLimitingDevicePosition> getBeamLimitingDevicePositions() {
            return beamLimitingDevicePositions;
        }

        /**
         * Returns the positions of the first device, in list order, whose type string contains the
         * given text, or null if none does. Each device must carry a non-null type because
         * contains is called on it.
         */
        private double[] getJaw(String type) {
            for (BeamLimitingDevicePosition bldp : getBeamLimitingDevicePositions()) {
                if (bldp.getBeamLimitingDevicePositionType().contains(type)) {
                    return bldp.getLeafJawPosition();
                }
            }
            return null;
        }

        public double[] getJawX() {
            // ASYMX is tried first, and the fallback accepts any type containing "X". For example,
            // with devices [MLCX, ASYMY] there is no ASYMX, so the "X" search matches MLCX and its
            // leaf positions are returned.
            double[] jaw = getJaw("ASYMX");
            if (jaw != null) {
                return jaw;
            }
            return getJaw("X");
        }

        public double[] getJawY() {
            // Works the same way as getJawX on the Y axis: ASYMY first, then the first type that
            // contains "Y", which can also be MLCY.
            double[] jaw = getJaw("ASYMY");
            if (jaw != null) {
                return jaw;
            }
            return getJaw("Y");
        }

        public double[] getMLCY() {
            // Returns null when no device type contains MLCY.
            return getJaw("MLCY");
        }

        public double[] getMLCX() {
            return getJaw("MLCX");
        }
    }

    /**
     * One device entry: its type string and the flat array of leaf or jaw positions read from
     * LeafJawPositions.
     */
    public class BeamLimitingDevicePosition {

        private String beamLimitingDevicePositionType;
        private double[] leafJawPosition;

        public BeamLimitingDevicePosition() {
        }

        public String getBeamLimitingDevicePositionType() {
            return beamLimitingDevicePositionType;
        }

        public void setBeamLimitingDevicePositionType(String beamLimitingDevicePositionType) {
            this.beamLimitingDevicePositionType = beamLimitingDevicePositionType;
        }

        public double[] getLeafJawPosition() {
            return leafJawPosition;
        }

        public void setLeafJawPosition(double[] leafJawPosition) {
            this.leafJawPosition = leafJawPosition;
        }
    }

    /**
     * One reference from the plan to a structure set, held as its SOP class and instance UIDs.
     */
    private class ReferencedStructureSet {

        private String referencedSOPClassUID;
        private String referencedSOPInstanceUID;

        public ReferencedStructureSet() {
        }

        public String getReferencedSOPClassUID() {
            return referencedSOPClassUID;
        }

        public void setReferencedSOPClassUID(String referencedSOPClassUID) {
            this.referencedSOPClassUID = referencedSOPClassUID;
        }

        public String getReferencedSOPInstanceUID() {
            return referencedSOPInstanceUID;
        }

        public void setReferencedSOPInstanceUID(String referencedSOPInstanceUID) {
            this.referencedSOPInstanceUID = referencedSOPInstanceUID;
        }
    }
}
