/*
 * Checks PivotPoint geometry on fixed numbers: 3D and x-y distance, the polar round trip, the
 * midpoint, equality within a tolerance and hashing, translation and the angular comparator. It
 * also checks that main prints a point, its polar form and the point rebuilt from that form.
 */
package br.com.jalnomex.lyria.rt;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class PivotPointTest {

    @Test
    public void distancesPolarFormMidpointTranslateAndAngleOrder() {
        PivotPoint p = new PivotPoint(3, 4, 12);
        // sqrt(3² + 4² + 12²) = 13, and 5 when z is left out.
        assertEquals(13, p.distance(new PivotPoint()), 1e-12);
        assertEquals(5, p.distanceXY(new PivotPoint()), 1e-12);
        double[] polar = p.convertPivotPointToPolarCoord(p);
        assertEquals(5, polar[0], 1e-12);
        assertEquals(Math.atan2(4, 3), polar[1], 1e-12);
        assertEquals(new PivotPoint(3, 4, 7), p.convertPolarCoordToPivotPoint(polar[0], polar[1], 7));
        // The midpoint of (3,4,12) and (1,2,2) is (2,3,7).
        assertEquals(new PivotPoint(2, 3, 7), p.midPoint(new PivotPoint(1, 2, 2)));
        // equal within 0.1
        assertEquals(new PivotPoint(3.05, 4, 12), p);
        assertNotEquals(new PivotPoint(3.2, 4, 12), p);
        // Both points end up in one set entry, so hashCode must agree for points that equals
        // treats as the same.
        Set<PivotPoint> set = new HashSet<>(Arrays.asList(p, new PivotPoint(3.02, 4.03, 12)));
        assertEquals(1, set.size());
        assertTrue(set.contains(new PivotPoint(2.97, 4, 12.01)));
        p.translate(new PivotPoint(1, 1, 1));
        // translate subtracts the given point: (3,4,12) - (1,1,1).
        assertEquals(new PivotPoint(2, 3, 11), p);

        PivotPoint centre = new PivotPoint(1, 1, 0);
        List<PivotPoint> points = new ArrayList<>(Arrays.asList(new PivotPoint(1, 2, 0), new PivotPoint(0, 1, 0),
                new PivotPoint(2, 1, 0), new PivotPoint(1, 0, 0)));
        points.sort(centre.new PivotPointComparator(centre));
        // Seen from the centre (1,1), the points sort by angle from below (-90°) through right
        // (0°) and up (90°) to left (180°).
        assertEquals(Arrays.asList(new PivotPoint(1, 0, 0), new PivotPoint(2, 1, 0), new PivotPoint(1, 2, 0),
                new PivotPoint(0, 1, 0)), points);
        assertEquals(new PivotPoint(1, 2, 0), points.get(2));
    }

    @Test
    public void mainPrintsAPointItsPolarFormAndThePointAgain() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out));
        try {
            PivotPoint.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        // \R splits on any line break, so the three lines are found whatever the platform's line
        // separator.
        String[] lines = out.toString().split("\\R");
        assertEquals(3, lines.length);
        assertTrue(lines[0].startsWith("original: [-4"));
        assertTrue(lines[1].startsWith("polar coord: 26.99"));
        assertEquals(lines[0].substring("original: ".length()), lines[2].substring("point: ".length()));
    }
}
