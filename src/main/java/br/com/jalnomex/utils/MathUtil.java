/*
 * Array helpers for evenly spaced values, piecewise linear interpolation and joining two arrays.
 */
package br.com.jalnomex.utils;

import java.util.Arrays;

public class MathUtil {

    /**
     * Values from start, step apart, below stop.
     */
    public static double[] arange(double start, double stop, double step) {
        // The count rounds up: start 0, stop 1 and step 0.3 give 0, 0.3, 0.6 and 0.9. A step
        // pointing away from stop gives a negative ratio and so an empty array.
        int n = (int) Math.max(0, Math.ceil((stop - start) / step));
        double[] values = new double[n];
        for (int i = 0; i < n; i++) {
            values[i] = start + i * step;
        }
        return values;
    }

    /**
     * Piecewise linear interpolation of the points (xp, fp), xp ascending, at each x; the end
     * values outside xp.
     */
    public static double[] interp(double[] x, double[] xp, double[] fp) {
        double[] values = new double[x.length];
        for (int i = 0; i < x.length; i++) {
            if (x[i] <= xp[0]) {
                values[i] = fp[0];
            } else if (x[i] >= xp[xp.length - 1]) {
                values[i] = fp[fp.length - 1];
            } else {
                // Here x lies strictly inside xp, so the scan stops at the first xp[k] not below
                // it. For example, xp {0, 10}, fp {0, 100} and x 2.5 give 25.
                int k = 1;
                while (xp[k] < x[i]) {
                    k++;
                }
                values[i] = fp[k - 1] + (fp[k] - fp[k - 1]) * (x[i] - xp[k - 1]) / (xp[k] - xp[k - 1]);
            }
        }
        return values;
    }

    public static double[] concat(double[] a, double[] b) {
        double[] values = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, values, a.length, b.length);
        return values;
    }
}
