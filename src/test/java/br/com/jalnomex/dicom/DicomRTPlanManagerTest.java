/*
 * Reads the synthetic RT plan and checks its two beams, and the angles, distances, isocenter and
 * collimator settings of a control point. It also checks the placeholders of a control point
 * without gantry angle or isocenter. Last come the prescription and the fraction count, which
 * setFractions can replace.
 */
package br.com.jalnomex.dicom;

import static org.junit.Assert.*;

import br.com.jalnomex.lyria.rt.SyntheticStudy;

import org.junit.Test;

public class DicomRTPlanManagerTest {

    @Test
    public void loadsBeamsControlPointsFractionsAndPrescription() throws Exception {
        DicomRTPlanManager plan = new DicomRTPlanManager(SyntheticStudy.read(SyntheticStudy.PLAN_PATH));
        // loadContourn fills the beam sequence and the prescription read below.
        plan.loadContourn();
        assertEquals(2, plan.getBeamSequence().size());
        DicomRTPlanManager.Beam lateral = plan.getBeamSequence().get(1);
        assertEquals(2, lateral.getBeamNumber());
        assertEquals("B2", lateral.getBeamName());
        assertEquals("STATIC", lateral.getBeamType());
        assertEquals(2, lateral.getControlPointList().size());
        DicomRTPlanManager.ControlPoint cp = lateral.getControlPointList().get(0);
        assertEquals(90, cp.getGantryAngle(), 0);
        assertEquals(0, cp.getCollimatorAngle(), 0);
        assertEquals(0, cp.getTableAngle(), 0);
        assertEquals(950, cp.getSourceToSurfaceDistance(), 0);
        assertArrayEquals(new double[]{0, 0, 0}, cp.getIsocenterPosition(), 0);
        // Each jaw pair holds its two edges: -50 and 50 on X, -40 and 40 on Y.
        assertArrayEquals(new double[]{-50, 50}, cp.getJawX(), 0);
        assertArrayEquals(new double[]{-40, 40}, cp.getJawY(), 0);
        // The leaves are set on X only, so getMLCY gives null.
        assertEquals(8, cp.getMLCX().length);
        assertNull(cp.getMLCY());
        // a control point without gantry angle or isocenter holds -1 and null
        DicomRTPlanManager.ControlPoint last = lateral.getControlPointList().get(1);
        assertEquals(1, last.getControlPointIndex());
        assertEquals(-1, last.getGantryAngle(), 0);
        assertNull(last.getIsocenterPosition());
        // (1.0 + 0.8) Gy x 25 fractions, in cGy
        assertEquals(4500, plan.getRxdose(), 1e-9);
        assertEquals(25, plan.getFractions());
        plan.setFractions(30);
        // The count set here replaces the 25 read from the plan.
        assertEquals(30, plan.getFractions());
    }
}
