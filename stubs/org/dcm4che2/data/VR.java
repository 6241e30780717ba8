/*
 * Stand-in for dcm4che2's org.dcm4che2.data.VR (dcm4che2 is served by no registry reachable here):
 * the value representations that the project names and that the stand-in reader and writer need,
 * and the VR of each tag in Tag, which Implicit VR Little Endian files leave out. Written from the
 * project's calls.
 */
package org.dcm4che2.data;

import java.util.HashMap;
import java.util.Map;

public enum VR {
    AE, AS, AT, CS, DA, DS, DT, FD, FL, IS, LO, LT, OB, OF, OW, PN, SH, SL, SQ, SS, ST, TM, UI, UL, UN, US, UT;

    private static final Map<Integer, VR> DICTIONARY = new HashMap<>();

    static {
        put(SQ, Tag.BeamLimitingDevicePositionSequence, Tag.BeamSequence, Tag.ContourImageSequence,
                Tag.ContourSequence, Tag.ControlPointSequence, Tag.DVHReferencedROISequence, Tag.DVHSequence,
                Tag.DoseReferenceSequence, Tag.FractionGroupSequence, Tag.ROIContourSequence,
                Tag.RTReferencedSeriesSequence, Tag.RTReferencedStudySequence, Tag.RTROIObservationsSequence,
                Tag.ReferencedBeamSequence, Tag.ReferencedFrameOfReferenceSequence, Tag.ReferencedRTPlanSequence,
                Tag.ReferencedStructureSetSequence, Tag.StructureSetROISequence);
        put(DS, Tag.BeamDose, Tag.BeamLimitingDeviceAngle, Tag.BeamMeterset, Tag.ContourData,
                Tag.CumulativeMetersetWeight, Tag.DVHData, Tag.DVHDoseScaling, Tag.DVHMaximumDose, Tag.DVHMeanDose,
                Tag.DVHMinimumDose, Tag.DoseGridScaling, Tag.DoseRateSet, Tag.FinalCumulativeMetersetWeight,
                Tag.GantryAngle, Tag.GridFrameOffsetVector, Tag.ImageOrientationPatient, Tag.ImagePositionPatient,
                Tag.IsocenterPosition, Tag.LeafJawPositions, Tag.PatientSupportAngle, Tag.PixelSpacing,
                Tag.RescaleIntercept, Tag.RescaleSlope, Tag.SliceThickness, Tag.SourceToSurfaceDistance,
                Tag.WindowCenter, Tag.WindowWidth);
        put(IS, Tag.BeamNumber, Tag.ControlPointIndex, Tag.NumberOfContourPoints, Tag.NumberOfFractionsPlanned,
                Tag.NumberOfFrames, Tag.ROIDisplayColor, Tag.ROINumber, Tag.ReferencedROINumber);
        put(CS, Tag.BeamType, Tag.ContourGeometricType, Tag.DVHType, Tag.DVHVolumeUnits,
                Tag.DoseReferenceStructureType, Tag.DoseReferenceType, Tag.DoseSummationType, Tag.DoseType,
                Tag.DoseUnits, Tag.Modality, Tag.PatientPosition, Tag.RTBeamLimitingDeviceType,
                Tag.RTROIInterpretedType);
        put(UI, Tag.DoseReferenceUID, Tag.MediaStorageSOPClassUID, Tag.MediaStorageSOPInstanceUID,
                Tag.ReferencedSOPClassUID, Tag.ReferencedSOPInstanceUID, Tag.SOPClassUID, Tag.SOPInstanceUID,
                Tag.SeriesInstanceUID, Tag.StudyInstanceUID, Tag.TransferSyntaxUID);
        put(US, Tag.BitsAllocated, Tag.Columns, Tag.PixelRepresentation, Tag.Rows);
        put(LO, Tag.BeamName, Tag.DoseReferenceDescription, Tag.ROIName);
        put(ST, Tag.BeamDescription);
        put(SH, Tag.RTPlanLabel);
        put(DA, Tag.RTPlanDate);
        put(TM, Tag.RTPlanTime);
        put(OW, Tag.PixelData);
    }

    private static void put(VR vr, int... tags) {
        for (int tag : tags) {
            DICTIONARY.put(tag, vr);
        }
    }

    /**
     * The VR of a tag in Tag; UL for group lengths, UN for any other tag.
     */
    public static VR vrOf(int tag) {
        if ((tag & 0xFFFF) == 0) {
            return UL;
        }
        // Tags missing from Tag give UN in this stub, while dcm4che2 takes VRs from its full data
        // dictionary.
        return DICTIONARY.getOrDefault(tag, UN);
    }

    /**
     * Explicit VR headers of these VRs hold two reserved bytes and a 4-byte length.
     */
    public boolean hasLongLength() {
        return this == OB || this == OF || this == OW || this == SQ || this == UN || this == UT;
    }

    public boolean isText() {
        switch (this) {
            case AE: case AS: case CS: case DA: case DS: case DT: case IS: case LO: case LT: case PN: case SH:
            case ST: case TM: case UI: case UT: case UN:
                return true;
            default:
                return false;
        }
    }

    /**
     * The byte that pads a value to even length: NUL for UIDs and binary values, else a space.
     */
    public int padding() {
        return isText() && this != UI && this != UN ? ' ' : 0;
    }
}
