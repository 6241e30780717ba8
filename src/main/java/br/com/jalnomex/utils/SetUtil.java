package br.com.jalnomex.utils;

import br.com.jalnomex.lyria.dicom.utils.DicomUtils;
import br.com.jalnomex.lyria.rt.PivotPoint;
import br.com.jalnomex.lyria.viewer.image.RTImageBox;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

public class SetUtil {

    public enum SetOperation {

        UNION, DIFFERENCE, INTERSECION, SYMMETRICDIFFERENCE;
    }

    public static List<PivotPoint> sortPointsByClosest(List<PivotPoint> list) {
        // Lists of size 0 or 1 are returned as the same instance, not a copy.
        if (list.size() <= 1) {
            return list;
        }
        List<PivotPoint> sortedList = new ArrayList<>();
        boolean visited[] = new boolean[list.size()];
        Arrays.fill(visited, false);
        // Greedy nearest-neighbour chain: it starts at element 0 and each step appends the closest
        // unvisited point to the one just added. It stops when findClosestIndex returns -1, which
        // happens only once every point is visited. The cost is O(n²).
        for (int i = 0; i != -1; i = findClosestIndex(i, list, visited)) {
            sortedList.add(list.get(i));
            visited[i] = true;
        }
        return sortedList;
    }

    /**
     * Returns the unvisited index nearest to list[index], or -1 when all are visited. On equal
     * distances the lowest index wins, because the test is a strict <.
     */
    private static int findClosestIndex(int index, List<PivotPoint> list, boolean[] visited) {
        int i = -1;
        double dist = 0;
        double distMin = Double.MAX_VALUE;
        for (int k = 0; k < list.size(); k++) {
            if (!visited[k]) {
                dist = list.get(k).distance(list.get(index));
                if (dist < distMin) {
                    distMin = dist;
                    i = k;
                }
            }
        }
        return i;
    }

    public static List<PivotPoint> union(List<PivotPoint> set1, List<PivotPoint> set2) {
        List<PivotPoint> intersection = intersection(set1, set2);
        List<PivotPoint> points = new ArrayList<>(set1);
        points.addAll(set2);

        // When the intersection is empty, the result keeps the order of set1 followed by set2 and
        // is not re-sorted.
        if (intersection.size() > 0) {
            // removeAll drops every occurrence equal to any intersection point, so the result
            // depends on how PivotPoint defines equals.
            points.removeAll(intersection);
            points = sortPointsByClosest(points);
        }

        return points;
    }

    public static List<PivotPoint> intersection(List<PivotPoint> set1, List<PivotPoint> set2) {
        List<PivotPoint> points = new ArrayList<>();

        for (PivotPoint pivotP : set1) {
            if (isInsidePolygon(set2, pivotP)) {
                points.add(pivotP);
            }
        }

        for (PivotPoint pivotP : set2) {
            if (isInsidePolygon(set1, pivotP)) {
                points.add(pivotP);
            }
        }
        // A point lying inside both polygons is added by each loop, so the intersection can hold
        // duplicates.
        points = sortPointsByClosest(points);
        return points;
    }

    /**
     * Calculate de center of gravity from point coordinate set
     *
     * @param points
     * @return
     */
    public static PivotPoint centerOfGravity(List<PivotPoint> points) {
        float x = 0.0f;
        float y = 0.0f;
        float z = 0.0f;
        for (PivotPoint p : points) {
            x += p.getX();
            y += p.getY();
            z += p.getZ();
        }
        // An empty list divides 0 by 0 and gives NaN coordinates; no exception is thrown. Sums are
        // kept in float, so large coordinates lose precision.
        return new PivotPoint(x / points.size(), y / points.size(), z / points.size());
    }

    /**
     * Calculate de center of gravity from polygon coordinates set from level slice
     *
     * @param points
     * @return
     */
    public static PivotPoint centerOfGravityNivel(List<List<PivotPoint>> points) {
        // Each polygon is weighted equally whatever its vertex count or area. For example, a
        // 3-vertex contour counts as much as a 300-vertex one.
        List<PivotPoint> list = new ArrayList<>();
        for (List<PivotPoint> listP : points) {
            list.add(centerOfGravity(listP));
        }
        return centerOfGravity(list);
    }

    /**
     * Calculate de center of gravity from the polygon sets of all level slices
     *
     * @param points
     * @return
     */
    public static PivotPoint centerOfGravityVolume(Map<Integer, List<List<PivotPoint>>> points) {
        // Each slice is weighted equally, no matter how many polygons it holds.
        List<PivotPoint> list = new ArrayList<>();
        for (Map.Entry<Integer, List<List<PivotPoint>>> entry : points.entrySet()) {
            list.add(centerOfGravityNivel(entry.getValue()));
        }
        return centerOfGravity(list);
    }

    /**
     * Method to detect if a point is inside a polygon
     *
     * @param polyPoints set of points that forms a polyline
     * @param pp point to be tested
     * @return True if it's contained within polygon false otherwise
     */
    public static boolean isInsidePolygon(List<PivotPoint> polyPoints, PivotPoint pp) {
        // Fewer than three vertices encloses no area, so every point counts as outside.
        if (polyPoints.size() < 3) {
            return false;
        }
        int i, j, nvert = polyPoints.size();
        boolean c = false;
        // Even-odd ray casting: a horizontal ray is cast from pp toward +x, and the result flips
        // once for each edge it crosses. An odd number of crossings means pp is inside. Edges run
        // from vertex j to vertex i, with j starting at the last vertex so that the closing edge
        // is included.
        for (i = 0, j = nvert - 1; i < nvert; j = i++) {
            // The strict > test on both ends counts a vertex lying exactly at pp's y on only one
            // of its two edges. It also skips horizontal edges, so the division on the next line
            // never has equal y values in its denominator.
            if (((polyPoints.get(i).getY() > pp.getY()) != (polyPoints.get(j).getY() > pp.getY()))
                    && (pp.getX() < (polyPoints.get(j).getX() - polyPoints.get(i).getX()) * (pp.getY() - polyPoints.get(i).getY()) / (polyPoints.get(j).getY() - polyPoints.get(i).getY()) + polyPoints.get(i).getX())) {
                c = !c;
            }
        }
        return c;
    }

    public static boolean existIntersection(List<PivotPoint> set1, List<PivotPoint> set2) {
        for (PivotPoint pivotP : set1) {
            if (isInsidePolygon(set2, pivotP)) {
                return true;
            }
        }

        for (PivotPoint pivotP : set2) {
            if (isInsidePolygon(set1, pivotP)) {
                return true;
            }
        }
        return false;
    }

    public static List<PivotPoint> difference(List<PivotPoint> set1, List<PivotPoint> set2) {
        List<PivotPoint> points = new ArrayList<>();
        for (PivotPoint pivotP : set1) {
            if (!isInsidePolygon(set2, pivotP)) {
                points.add(pivotP);
            }
        }

        // The second loop adds the points of set2 that lie inside set1, not the points outside it.
        for (PivotPoint pivotP : set2) {
            if (isInsidePolygon(set1, pivotP)) {
                points.add(pivotP);
            }
        }
        points = sortPointsByClosest(points);
        return points;
    }

    public static void removePoints(List list) {
        int keep = 8;
        int k = 0;
        ListIterator it = list.listIterator();
        while (it.hasNext()) {
            it.next();
            if (k++ % keep != 0) {
                it.remove();
            }
        }

    }

    /**
     * Calculate area of polygon
     *
     * @param points
     * @return
     */
    public static float areaPolygon(List<PivotPoint> points) {
        float area = 0.0f;
        // Shoelace formula using trapezoids. j trails i and starts at the last vertex, which
        // closes the polygon. abs makes the result independent of winding direction. For example,
        // the square (0,0),(1,0),(1,1),(0,1) gives area 1.
        int j = points.size() - 1;
        for (int i = 0; i < points.size(); i++) {
            PivotPoint p1 = points.get(i);
            PivotPoint p2 = points.get(j);
            area += (p2.getX() + p1.getX()) * (p2.getY() - p1.getY());
            j = i;
        }
        return Math.abs(area * 0.5f);
    }

    /**
     * Calculate circumference of polygon
     *
     * @param points
     * @return
     */
    public static float circumferenceOfPolygon(List<PivotPoint> points) {
        float circumference = 0.0f;

        List<PivotPoint> npList = new ArrayList<>();
        npList.addAll(points);
        // The first point is appended again so that the loop also measures the closing edge. An
        // empty list throws here.
        npList.add(points.get(0));

        for (int i = 0; i < npList.size() - 1; i++) {
            circumference += npList.get(i).distance(npList.get(i + 1));
        }
        return circumference;
    }

    /**
     * Calculate de Jaccard index
     *
     * @param a boolean flag for ones ans zero for zeros
     * @param b boolean flag for ones ans zero for zeros
     * @return float represents jaccard index
     */
    public static float jaccardIndex(boolean a[], boolean b[]) {
        int and = 0, or = 0;
        // b must be at least as long as a. If both arrays are all false, or a is empty, then or is
        // 0 and the result is NaN.
        for (int i = 0; i < a.length; i++) {
            and += (a[i] && b[i] ? 1 : 0);
            // Counts positions where either array is true. For example, a={T,T,F} and b={T,F,F}
            // give and=1, or=2, index 0.5.
            or += ((!a[i] && !b[i]) ? 0 : 1);
        }
        return 1.0f * and / or;
    }

    /**
     * Método para comparar duas regiões por coordenadas absolutas e gravar a
     * sobreposição sobre a imagem DICOM em "report".
     *
     * @param cnt1 - Contornos da região um
     * @param cnt2 - Contornos da região dois
     * @param box - Caixa com os dados da imagem
     * @param nivel - Nível usado no nome do arquivo gerado
     * @param pacientName - Nome do paciente usado no nome do arquivo gerado
     * @return retorna um array de três posições. A primeira posição contém a área apenas da região um,
     * a segunda contém a área da intersecção e a terceira a área apenas da região dois.
     */
    public static int[] compareAreaImage(List<List<PivotPoint>> cnt1,
            List<List<PivotPoint>> cnt2, RTImageBox box, int nivel, String pacientName) {
        int setResponse[] = new int[]{0, 0, 0};
        BufferedImage image = new BufferedImage(box.getDimension()[0], box.getDimension()[1], BufferedImage.TYPE_INT_ARGB);
        BufferedImage img = new BufferedImage(box.getDimension()[0], box.getDimension()[1], BufferedImage.TYPE_INT_ARGB);
        try {
            // The DICOM slice is chosen by the absolute z of the first point of the first contour
            // of cnt1, so cnt1 must not be empty. If the read fails, img stays a blank image and
            // the overlay is still written.
            File file = box.getFiles().get(box.getIndexDicomFile(Math.abs(cnt1.get(0).get(0).getZ()), false));
            img = DicomUtils.getPixelDataAsBufferedImage(file);
        } catch (IOException ex) {
            Logger.getLogger(SetUtil.class.getName()).log(Level.SEVERE, null, ex);
        }

        for (int i = 0; i < box.getDimension()[0]; i++) {
            for (int j = 0; j < box.getDimension()[1]; j++) {
                boolean inside1 = false, inside2 = false;
                // Each pixel is mapped to physical coordinates at z=0. isInsidePolygon looks only
                // at x and y, so contour z values play no part.
                PivotPoint p = box.convertPixelToSizePoint(i, j, 0);
                for (List<PivotPoint> cnt : cnt1) {
                    inside1 = inside1 || SetUtil.isInsidePolygon(cnt, p);
                }
                for (List<PivotPoint> cnt : cnt2) {
                    inside2 = inside2 || SetUtil.isInsidePolygon(cnt, p);
                }
                if (inside1 && inside2) {
                    // The three half-transparent colours mark the three response slots: green for
                    // both regions, yellow for region one only, red for region two only.
                    image.setRGB(i, j, ColorUtil.adjustTransparency(Color.GREEN, 0.5f).getRGB());
                    setResponse[1]++;
                } else if (inside1 && !inside2) {
                    image.setRGB(i, j, ColorUtil.adjustTransparency(Color.YELLOW, 0.5f).getRGB());
                    setResponse[0]++;
                } else if (!inside1 && inside2) {
                    image.setRGB(i, j, ColorUtil.adjustTransparency(Color.RED, 0.5f).getRGB());
                    setResponse[2]++;
                }
            }
        }
        try {
            BufferedImage result = new BufferedImage(box.getDimension()[0], box.getDimension()[1], BufferedImage.TYPE_INT_ARGB);
            Graphics g = result.getGraphics();
            g.drawImage(img, 0, 0, null);
            g.drawImage(image, 0, 0, null);
            // The file goes into a relative "report" folder, so the output location depends on the
            // working directory. Any existing file with the same name is deleted first.
            File file = new File("report", pacientName + "_" + nivel + ".png");
            if (file.exists()) {
                file.delete();
            }
            ImageIO.write(result, "PNG", file);
        } catch (IOException ex) {
            Logger.getLogger(SetUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
        return setResponse;
    }

    /**
     * Método para comparar duas regiões por coordenadas absolutas.
     *
     * @param cnt1 - Contornos da região um
     * @param cnt2 - Contornos da região dois
     * @param box - Caixa com os dados da imagem
     * @return retorna um array de três posições. A primeira posição contém a área apenas da região um,
     * a segunda contém a área da intersecção e a terceira a área apenas da região dois.
     * Se uma das regiões não tiver contornos, conta os pontos dos contornos da outra.
     */
    public static int[] compareArea(List<List<PivotPoint>> cnt1,
            List<List<PivotPoint>> cnt2, RTImageBox box) {
        int setResponse[] = new int[]{0, 0, 0};
        // Counts are pixels in the normal case. When one side has no contours, the other side's
        // vertex counts are used instead, so the two kinds of numbers are not comparable.
        if ((cnt1.size() == 0) && (cnt2.size() == 0)) {
            return setResponse;
        } else if (cnt1.size() == 0) {
            for (List<PivotPoint> cnt : cnt2) {
                setResponse[2] += cnt.size();
            }
            return setResponse;
        } else if (cnt2.size() == 0) {
            for (List<PivotPoint> cnt : cnt1) {
                setResponse[0] += cnt.size();
            }
            return setResponse;
        }

        // Every pixel is tested against every contour, so the cost is width × height × total
        // vertices.
        for (int i = 0; i < box.getDimension()[0]; i++) {
            for (int j = 0; j < box.getDimension()[1]; j++) {
                boolean inside1 = false, inside2 = false;
                PivotPoint p = box.convertPixelToSizePoint(i, j, 0);
                for (List<PivotPoint> cnt : cnt1) {
                    inside1 = inside1 || SetUtil.isInsidePolygon(cnt, p);
                }
                for (List<PivotPoint> cnt : cnt2) {
                    inside2 = inside2 || SetUtil.isInsidePolygon(cnt, p);
                }
                if (inside1 && inside2) {
                    setResponse[1]++;
                } else if (inside1 && !inside2) {
                    setResponse[0]++;
                } else if (!inside1 && inside2) {
                    setResponse[2]++;
                }
            }
        }
        return setResponse;
    }

    public static void main(String args[]) {

        PivotPoint a = new PivotPoint(5, 5, 0);
        PivotPoint b = new PivotPoint(1, 1, 0);
        List<PivotPoint> pList = new ArrayList<>();
        
        System.out.println(pList);

        // The program exits here, so the list code below never runs.
        System.exit(0);

        List<String> list = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            list.add(i + "");
        }
        ListIterator<String> it = list.listIterator();
        it.hasNext();
        for (int i = 4; i < 7; i++) {
            list.remove(i);
            System.out.println(list);
        }

    }

}
