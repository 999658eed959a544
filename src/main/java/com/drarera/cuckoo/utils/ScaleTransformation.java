/*
 * Picasso transformation that scales an image, keeping its aspect ratio, so the wider side matches
 * width or else the height matches height. It can then tint the image through
 * SharedHelper.processBitmap.
 */
package com.drarera.cuckoo.utils;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class ScaleTransformation implements Transformation {

    int width,height;
    boolean tint;

    public ScaleTransformation(int width,int height,boolean tint) {
        this.width=width;
        this.height=height;
        this.tint=tint;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int targetWidth,targetHeight;
        // For example, an 800x400 source with width 200 gives aspect 0.5 and a 200x100 result.
        // Square images take the height branch.
        if (source.getWidth()>source.getHeight()){
            targetWidth = width;
            double aspectRatio = (double) source.getHeight() / (double) source.getWidth();
            targetHeight = (int) (targetWidth * aspectRatio);
        }else {
            targetHeight = height;
            double aspectRatio = (double) source.getWidth() / (double) source.getHeight();
            targetWidth = (int) (targetHeight * aspectRatio);
        }

        Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
        // Picasso expects the source to be recycled when a different bitmap is returned. When no
        // scaling occurs, the same object comes back and must stay intact.
        if (result != source) {
            source.recycle();
        }
        if (tint){
            return SharedHelper.processBitmap(result);
        }else {
            return result;
        }
    }

    @Override
    public String key() {
        // The key holds the size and tint flag, so Picasso caches each setting separately, for
        // example "200x100tinted".
        return width+"x"+height+(tint?"tinted":"");
    }
}
