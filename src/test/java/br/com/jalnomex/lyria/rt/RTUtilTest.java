package br.com.jalnomex.lyria.rt;

import static br.com.jalnomex.lyria.rt.SyntheticStudy.*;
import static org.junit.Assert.*;

import br.com.jalnomex.lyria.viewer.image.RTImageBox;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che2.data.Tag;
import org.junit.BeforeClass;
import org.junit.Test;

public class RTUtilTest {

    @BeforeClass
    public static void study() throws Exception {
        SyntheticStudy.prepare();
    }

    @Test
    public void findAxialProfileGivesTheSeriesOfAnImageInImageNumberOrder() {
        RTImageBox box = RTUtil.findAxialProfile(STUDY_UID, ctUid(2));
        List<File> expected = new ArrayList<>();
        for (int s = 0; s < SLICE_Z.length; s++) {
            expected.add(new File(ctPath(s)));
        }
        assertEquals(expected, box.getFiles());
        assertEquals(CT_SERIES_UID, box.getSeriesInstanceUID());
    }

    @Test
    public void findDicomReadsAnArchivedInstanceOrGivesNull() {
        assertEquals(PLAN_UID, RTUtil.findDicom(PLAN_UID).getString(Tag.SOPInstanceUID));
        assertNull(RTUtil.findDicom("2.25.404"));
    }
}
