/*
 * Checks RTImageBox's conversions between z positions, slice indexes, pixels and points on the
 * synthetic CT series. The axial box is checked first, then the same files read as coronal and
 * sagittal boxes.
 */
package br.com.jalnomex.lyria.viewer.image;

import static org.junit.Assert.*;

import br.com.jalnomex.lyria.rt.PivotPoint;
import br.com.jalnomex.lyria.rt.SyntheticStudy;

import org.junit.Test;

public class RTImageBoxTest {

    @Test
    public void sliceIndexAndPixelPointConversionsInEachOrientation() throws Exception {
        SyntheticStudy.prepare();
        // slices sorted from the highest z: positions 0, -2.5, -5, -7.5, -10 from the header's z
        RTImageBox axial = SyntheticStudy.ctBox();
        assertArrayEquals(new int[]{64, 64, 5}, axial.getDimension());
        // -5 matches slice 2 exactly; -4 matches no slice exactly, and with a nearest match -5 (1
        // mm away) beats -2.5 (1.5 mm). 3, above the top slice, gives 0, and -20, below the bottom
        // one, gives 4.
        assertEquals(2, axial.getIndexDicomFile(-5, true));
        assertEquals(-1, axial.getIndexDicomFile(-4, true));
        assertEquals(2, axial.getIndexDicomFile(-4, false));
        assertEquals(0, axial.getIndexDicomFile(3, false));
        assertEquals(4, axial.getIndexDicomFile(-20, false));
        assertEquals(-7.5, axial.getZPositionFromFile(3), 0);
        assertEquals(-1, axial.getZPositionFromFile(-1), 0);
        PivotPoint pp = new PivotPoint(1, 2, 3);
        // Axial pixels are the point's x and y over the 2 mm spacing, 64/2 = 32 and 32/2 = 16, and
        // z = -5 is slice 2.
        assertArrayEquals(new int[]{32, 16, 2}, axial.convertPointToPixel(new PivotPoint(64, 32, -5)));
        assertEquals(new PivotPoint(64, 32, -5), axial.getPivotPointFromPoint(32, 16, 2, pp));
        // A negative pixel x takes pp's x, 1, instead.
        assertEquals(new PivotPoint(1, 32, -5), axial.getPivotPointFromPoint(-1, 16, 2, pp));
        assertEquals(new PivotPoint(64, 32, -5), axial.convertPixelToSizePoint(32, 16, 2));

        // other orientations: slices every SliceThickness (2.5) along y (coronal) or x (sagittal)
        RTImageBox coronal = new RTImageBox(axial.getFiles(), RTImageBox.SliceOrientation.CORONAL, axial.getDicomHeader());
        // Coronal slices lie along y every 2.5 mm, so 6 / 2.5 = 2.4 picks slice 2.
        assertEquals(2, coronal.getIndexDicomFile(6, false));
        // Pixel x is x/2 = 5, pixel y is z/2 = 20 and the slice is y/2.5 = 10.
        assertArrayEquals(new int[]{5, 20, 10}, coronal.convertPointToPixel(new PivotPoint(10, 25, 40)));
        assertEquals(new PivotPoint(10, 25, 40), coronal.getPivotPointFromPoint(5, 20, 10, pp));
        RTImageBox sagittal = new RTImageBox(axial.getFiles(), RTImageBox.SliceOrientation.SAGITTAL, axial.getDicomHeader());
        // Sagittal swaps x and y: pixel x is y/2 = 5, pixel y is z/2 = 20 and the slice is x/2.5 =
        // 10.
        assertArrayEquals(new int[]{5, 20, 10}, sagittal.convertPointToPixel(new PivotPoint(25, 10, 40)));
        assertEquals(new PivotPoint(25, 10, 40), sagittal.getPivotPointFromPoint(5, 20, 10, pp));
    }
}
