/*
 * Holds a mutable point in three dimensions and the geometry done on it. That covers shifting by
 * an origin, full and XY-plane distances, midpoints, and converting x and y to and from a polar
 * radius and angle while z is carried along. Equality treats points closer than 0.1 as equal. The
 * inner comparator orders points by their polar angle around a given centre.
 */
package br.com.jalnomex.lyria.rt;

import java.util.Comparator;

public class PivotPoint {

    private double x;
    private double y;
    private double z;

    public PivotPoint() {
        this.z = 0;
        this.y = 0;
        this.x = 0;
    }

    public PivotPoint(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getZ() {
        return z;
    }

    public void setZ(double z) {
        this.z = z;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof PivotPoint)) {
            return false;
        }

        PivotPoint other = (PivotPoint) obj;

        // Uses Euclidean distance, so points 0.05 apart on x are equal and points 0.1 apart are
        // not.
        return this.distance(other) < 0.1; 

    }

    @Override
    public int hashCode() {
        
        // Points within 0.1 of each other are equal, and no rounding of x, y or z keeps every such
        // pair together, so all points share one hash code.
        return 0;
        
    }

    @Override
    public String toString() {
        // Prints two decimals per coordinate in the default locale, for example [1.00|-2.50|0.00].
        return "[" + String.format("%.2f", this.x) + "|" + String.format("%.2f", this.y) + "|" + String.format("%.2f", this.z) + "]";
    }

    /**
     * Shifts the point in place so it becomes relative to ori: (5,3,1) with ori (2,2,2) becomes
     * (3,1,-1).
     */
    public void translate(PivotPoint ori) {
        this.x -= ori.x;
        this.y -= ori.y;
        this.z -= ori.z;
    }

    public double distance(PivotPoint p) {
        return Math.sqrt(Math.pow(this.x - p.x, 2) + Math.pow(this.y - p.y, 2) + Math.pow(this.z - p.z, 2));
    }

    @Override
    public PivotPoint clone() {
        return new PivotPoint(x, y, z);
    }

    /**
     * Being an inner class, it needs an enclosing PivotPoint to be created. Only the angle counts,
     * so points on the same ray from the centre compare as equal.
     */
    public class PivotPointComparator implements Comparator<PivotPoint> {

        private PivotPoint gravityCenter;

        public PivotPointComparator(PivotPoint gravityCenter) {
            this.gravityCenter = gravityCenter;
        }

        @Override
        public int compare(PivotPoint o1, PivotPoint o2) {

            PivotPoint p1 = o1.clone();
            p1.translate(gravityCenter);

            PivotPoint p2 = o2.clone();
            p2.translate(gravityCenter);

            // Index 1 is the atan2 angle in the range -pi to pi, so ordering runs counterclockwise
            // starting just past the negative x axis; z plays no part.
            return Double.compare(convertPivotPointToPolarCoord(p1)[1], convertPivotPointToPolarCoord(p2)[1]);
        }

    }

    /**
     * Reads only the argument's x and y; the receiver's own coordinates are not used and z is
     * dropped.
     */
    public double[] convertPivotPointToPolarCoord(PivotPoint p) {
        double r = Math.sqrt(Math.pow(p.getX(), 2) + Math.pow(p.getY(), 2));
        double theta = Math.atan2(p.getY(), p.getX());
        return new double[]{r, theta};
    }

    public PivotPoint convertPolarCoordToPivotPoint(double r, double tetha, double z) {
        PivotPoint p = new PivotPoint();
        p.setX(r * Math.cos(tetha));
        p.setY(r * Math.sin(tetha));
        p.setZ(z);
        return p;
    }

    public PivotPoint midPoint(PivotPoint point) {
        PivotPoint p = new PivotPoint();
        p.setX((this.x + point.x) / 2d);
        p.setY((this.y + point.y) / 2d);
        p.setZ((this.z + point.z) / 2d);
        return p;
    }

    public double distanceXY(PivotPoint p) {
        return Math.sqrt(Math.pow(this.x - p.x, 2) + Math.pow(this.y - p.y, 2));
    }

    /**
     * Prints a point, its polar form and the point rebuilt from that form, so the round trip can
     * be checked by eye.
     */
    public static void main(String[] args) {
        PivotPoint p = new PivotPoint(-4.5396881103515625, -26.615554809570312, -4.57763671875e-05);
        System.out.println("original: " + p);
        double[] pc = p.convertPivotPointToPolarCoord(p);
        System.out.println("polar coord: " + pc[0] + ", " + pc[1]);
        System.out.println("point: " + p.convertPolarCoordToPivotPoint(pc[0], pc[1], p.getZ()));
    }

}
