/*
 * A single stateless helper. The division is done in float, so a 1000 px side gives 2.5, not 2.
 */
package com.cyrano.utils;

public class DisplayUtil {

    /**
     * The base text unit of a photo stamp: the longer side over 400, so 5 on a 2000 px image and
     * the stamp keeps its proportions on any photo.
     */
    public static float adjustFontSize(int width, int height) {
        return Math.max(width, height) / 400f;
    }
}
