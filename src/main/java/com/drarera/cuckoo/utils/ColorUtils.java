/*
 * Brightens an ARGB color by scaling red, green and blue each by 1 + fraction, capping each at
 * 255, and keeps alpha unchanged.
 */
package com.drarera.cuckoo.utils;

import android.graphics.Color;

public class ColorUtils {

    public static int brighten(int color, double fraction) {

        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        red = brightenChannel(red, fraction);
        green = brightenChannel(green, fraction);
        blue = brightenChannel(blue, fraction);

        int alpha = Color.alpha(color);

        return Color.argb(alpha, red, green, blue);
    }


    private static int brightenChannel(int colorChannel, double fraction){

        // For example, channel 200 with fraction 0.5 gives 300, which is clamped to 255. Channel
        // 101 gives 151.5, which is truncated to 151.
        return (int) Math.min(colorChannel + (colorChannel * fraction), 255);
    }
}
