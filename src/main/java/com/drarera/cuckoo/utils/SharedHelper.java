package com.drarera.cuckoo.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

/**
 * Image helpers shared by the list adapters and transformations.
 */
public class SharedHelper {

    /**
     * Returns a copy with a translucent dark layer drawn over it, so light text laid over the image
     * stays readable. The source is recycled, as Picasso expects of a transformation.
     */
    public static Bitmap processBitmap(Bitmap source) {
        Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);
        new Canvas(result).drawColor(Color.argb(110, 0, 0, 0));
        source.recycle();
        return result;
    }
}
