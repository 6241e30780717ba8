/*
 * Stand-in for dcm4che2's org.dcm4che2.data.Tag (dcm4che2 is served by no registry reachable
 * here): the standard DICOM tag numbers of the attributes that the project and the stand-in read
 * and write. Written from the project's calls.
 */
package org.dcm4che2.data;

/**
 * Only the attributes listed here have constants; dcm4che2's Tag declares one for every attribute
 * of the DICOM data dictionary.
 */
public final class Tag {

    public static final int BeamDescription = 0x300A00C3;
    public static final int BeamDose = 0x300A0084;
    public static final int BeamLimitingDeviceAngle = 0x300A0120;
    public static final int BeamLimitingDevicePositionSequence = 0x300A011A;
    public static final int BeamMeterset = 0x300A0086;
    public static final int BeamName = 0x300A00C2;
    public static final int BeamNumber = 0x300A00C0;
    public static final int BeamSequence = 0x300A00B0;
    public static final int BeamType = 0x300A00C4;
    public static final int BitsAllocated = 0x00280100;
    public static final int Columns = 0x00280011;
    public static final int ContourData = 0x30060050;
    public static final int ContourGeometricType = 0x30060042;
    public static final int ContourImageSequence = 0x30060016;
    public static final int ContourSequence = 0x30060040;
    public static final int ControlPointIndex = 0x300A0112;
    public static final int ControlPointSequence = 0x300A0111;
    public static final int CumulativeMetersetWeight = 0x300A0134;
    public static final int DVHData = 0x30040058;
    public static final int DVHDoseScaling = 0x30040052;
    public static final int DVHMaximumDose = 0x30040072;
    public static final int DVHMeanDose = 0x30040074;
    public static final int DVHMinimumDose = 0x30040070;
    public static final int DVHReferencedROISequence = 0x30040060;
    public static final int DVHSequence = 0x30040050;
    public static final int DVHType = 0x30040001;
    public static final int DVHVolumeUnits = 0x30040054;
    public static final int DoseGridScaling = 0x3004000E;
    public static final int DoseRateSet = 0x300A0115;
    public static final int DoseReferenceDescription = 0x300A0016;
    public static final int DoseReferenceSequence = 0x300A0010;
    public static final int DoseReferenceStructureType = 0x300A0014;
    public static final int DoseReferenceType = 0x300A0020;
    public static final int DoseReferenceUID = 0x300A0013;
    public static final int DoseSummationType = 0x3004000A;
    public static final int DoseType = 0x30040004;
    public static final int DoseUnits = 0x30040002;
    public static final int FinalCumulativeMetersetWeight = 0x300A010E;
    public static final int FractionGroupSequence = 0x300A0070;
    public static final int GantryAngle = 0x300A011E;
    public static final int GridFrameOffsetVector = 0x3004000C;
    public static final int ImageOrientationPatient = 0x00200037;
    public static final int ImagePositionPatient = 0x00200032;
    public static final int IsocenterPosition = 0x300A012C;
    public static final int LeafJawPositions = 0x300A011C;
    public static final int MediaStorageSOPClassUID = 0x00020002;
    public static final int MediaStorageSOPInstanceUID = 0x00020003;
    public static final int Modality = 0x00080060;
    public static final int NumberOfContourPoints = 0x30060046;
    public static final int NumberOfFractionsPlanned = 0x300A0078;
    public static final int NumberOfFrames = 0x00280008;
    public static final int PatientPosition = 0x00185100;
    public static final int PatientSupportAngle = 0x300A0122;
    public static final int PixelData = 0x7FE00010;
    public static final int PixelRepresentation = 0x00280103;
    public static final int PixelSpacing = 0x00280030;
    public static final int RescaleIntercept = 0x00281052;
    public static final int RescaleSlope = 0x00281053;
    public static final int ROIContourSequence = 0x30060039;
    public static final int ROIDisplayColor = 0x3006002A;
    public static final int ROIName = 0x30060026;
    public static final int ROINumber = 0x30060022;
    public static final int RTBeamLimitingDeviceType = 0x300A00B8;
    public static final int RTPlanDate = 0x300A0006;
    public static final int RTPlanLabel = 0x300A0002;
    public static final int RTPlanTime = 0x300A0007;
    public static final int RTReferencedSeriesSequence = 0x30060014;
    public static final int RTReferencedStudySequence = 0x30060012;
    public static final int RTROIInterpretedType = 0x300600A4;
    public static final int RTROIObservationsSequence = 0x30060080;
    public static final int ReferencedBeamSequence = 0x300C0004;
    public static final int ReferencedFrameOfReferenceSequence = 0x30060010;
    public static final int ReferencedROINumber = 0x30060084;
    public static final int ReferencedRTPlanSequence = 0x300C0002;
    public static final int ReferencedSOPClassUID = 0x00081150;
    public static final int ReferencedSOPInstanceUID = 0x00081155;
    public static final int ReferencedStructureSetSequence = 0x300C0060;
    public static final int Rows = 0x00280010;
    public static final int SOPClassUID = 0x00080016;
    public static final int SOPInstanceUID = 0x00080018;
    public static final int SeriesInstanceUID = 0x0020000E;
    public static final int SliceThickness = 0x00180050;
    public static final int SourceToSurfaceDistance = 0x300A0130;
    public static final int StructureSetROISequence = 0x30060020;
    public static final int StudyInstanceUID = 0x0020000D;
    public static final int TransferSyntaxUID = 0x00020010;
    public static final int WindowCenter = 0x00281050;
    public static final int WindowWidth = 0x00281051;

    private Tag() {
    }
}
