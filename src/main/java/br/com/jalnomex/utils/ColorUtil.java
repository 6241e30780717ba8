package br.com.jalnomex.utils;

import java.awt.Color;

public class ColorUtil {

    /**
     * The same colour with the given alpha, from 0 (transparent) to 1 (opaque).
     */
    public static Color adjustTransparency(Color color, float alpha) {
        // An alpha outside 0 to 1 gives a component outside 0..255, which the Color constructor
        // rejects with IllegalArgumentException.
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.round(alpha * 255));
    }

    /**
     * Runs through the hues from cold blue at min to hot red at max; values outside are held at
     * the ends.
     */
    public static Color getColorHotColdMap(double value, double min, double max) {
        // An empty or reversed range gives t = 1, the red end, for every value.
        double t = max > min ? (value - min) / (max - min) : 1;
        t = Math.max(0, Math.min(1, t));
        // Hue 2/3 is blue and hue 0 is red.
        return Color.getHSBColor((float) ((1 - t) * 2 / 3), 1f, 1f);
    }
}
