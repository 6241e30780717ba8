/*
 * Exercises SetUtil's polygon and set helpers on two 2 x 2 squares sharing a 1 x 1 corner. It also
 * covers point ordering, the Jaccard index and list thinning, then the pixel region comparison on
 * a synthetic CT slice, which also writes a PNG under report in the working directory.
 */
package br.com.jalnomex.utils;

import static org.junit.Assert.*;

import br.com.jalnomex.lyria.rt.PivotPoint;
import br.com.jalnomex.lyria.rt.SyntheticStudy;
import br.com.jalnomex.lyria.viewer.image.RTImageBox;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SetUtilTest {

    /**
     * Corners run (x0,y0), (x1,y0), (x1,y1), (x0,y1) at z 0, so neighbours form edges and the last
     * joins the first.
     */
    private static List<PivotPoint> square(double x0, double y0, double x1, double y1) {
        return Arrays.asList(new PivotPoint(x0, y0, 0), new PivotPoint(x1, y0, 0), new PivotPoint(x1, y1, 0),
                new PivotPoint(x0, y1, 0));
    }

    @Test
    public void polygonTools() {
        List<PivotPoint> a = square(0, 0, 2, 2);
        List<PivotPoint> b = square(1, 1, 3, 3);
        assertTrue(SetUtil.isInsidePolygon(a, new PivotPoint(1, 1, 0)));
        assertFalse(SetUtil.isInsidePolygon(a, new PivotPoint(3, 1, 0)));
        // Two points enclose no area, so even a point on their segment is expected outside.
        assertFalse(SetUtil.isInsidePolygon(a.subList(0, 2), new PivotPoint(1, 0, 0)));
        assertEquals(4, SetUtil.areaPolygon(a), 1e-6);
        assertEquals(8, SetUtil.circumferenceOfPolygon(a), 1e-6);
        assertEquals(new PivotPoint(1, 1, 0), SetUtil.centerOfGravity(a));
        assertEquals(new PivotPoint(1.5, 1.5, 0), SetUtil.centerOfGravityNivel(Arrays.asList(a, b)));
        Map<Integer, List<List<PivotPoint>>> volume = new HashMap<>();
        volume.put(0, Arrays.asList(a));
        volume.put(1, Arrays.asList(b, b));
        // Level 1 holds b twice; its centre (2,2) and level 0's centre (1,1) average to 1.5,
        // whereas weighting all three squares alike would give 5/3.
        assertEquals(new PivotPoint(1.5, 1.5, 0), SetUtil.centerOfGravityVolume(volume));

        // the corner of each square inside the other
        assertEquals(Arrays.asList(new PivotPoint(2, 2, 0), new PivotPoint(1, 1, 0)), SetUtil.intersection(a, b));
        assertEquals(6, SetUtil.union(a, b).size());
        assertEquals(4, SetUtil.difference(a, b).size());
        assertTrue(SetUtil.existIntersection(a, b));
        assertFalse(SetUtil.existIntersection(a, square(5, 5, 6, 6)));

        List<PivotPoint> scattered = Arrays.asList(new PivotPoint(0, 0, 0), new PivotPoint(5, 0, 0),
                new PivotPoint(1, 0, 0), new PivotPoint(3, 0, 0));
        // From (0,0) the nearest remaining point is (1,0), then (3,0), then (5,0), giving indices
        // 0, 2, 3, 1.
        assertEquals(Arrays.asList(scattered.get(0), scattered.get(2), scattered.get(3), scattered.get(1)),
                SetUtil.sortPointsByClosest(scattered));
        // One index is true in both, two are true in either: 1 / 2 = 0.5.
        assertEquals(0.5f, SetUtil.jaccardIndex(new boolean[]{true, true, false}, new boolean[]{true, false, false}), 0);

        List<Integer> points = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            points.add(i);
        }
        SetUtil.removePoints(points);
        // Of 0..19 only 0, 8 and 16 are expected to remain, in the same list.
        assertEquals(Arrays.asList(0, 8, 16), points);
    }

    @Test
    public void compareAreaCountsPixelsOfEachRegionOnACtSlice() throws Exception {
        SyntheticStudy.prepare();
        RTImageBox box = SyntheticStudy.ctBox();
        // 2 mm pixels: each square covers 10 x 10 pixels, 5 x 5 of them shared
        List<List<PivotPoint>> one = Arrays.asList(square(10, 10, 30, 30));
        List<List<PivotPoint>> two = Arrays.asList(square(20, 20, 40, 40));
        // The triple reads only-first, shared, only-second: 100 - 25, 25 and 100 - 25 pixels.
        assertArrayEquals(new int[]{75, 25, 75}, SetUtil.compareArea(one, two, box));
        // with one side empty, the other side's vertices are counted
        assertArrayEquals(new int[]{0, 0, 4}, SetUtil.compareArea(Collections.emptyList(), two, box));
        assertArrayEquals(new int[]{4, 0, 0}, SetUtil.compareArea(one, Collections.emptyList(), box));

        new File("report").mkdirs();
        File png = new File("report", "SYNTHETIC_2.png");
        // Deleting first means the size check below proves this call wrote the image.
        png.delete();
        assertArrayEquals(new int[]{75, 25, 75}, SetUtil.compareAreaImage(one, two, box, 2, "SYNTHETIC"));
        assertTrue(png.length() > 0);
    }
}
