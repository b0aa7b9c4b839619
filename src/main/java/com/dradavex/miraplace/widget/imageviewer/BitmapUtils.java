/*
 * Downscales a bitmap to fit a maximum width and height, keeping its aspect ratio; bitmaps already
 * within bounds are returned unchanged.
 */
package com.dradavex.miraplace.widget.imageviewer;

import android.graphics.Bitmap;

public class BitmapUtils {
    public static Bitmap resizeBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        boolean resize = false;
        if (width > maxWidth || height > maxHeight) {
            // A landscape bitmap wider than the limit is fitted by width, and anything else by
            // height; for example, 2000x1000 with a 1000x1000 limit becomes 1000x500.
            if (width > height && width > maxWidth) {
                height = (int) (height * ((float) maxWidth / width));
                width = maxWidth;
            } else {
                width = (int) (width * ((float) maxHeight / height));
                height = maxHeight;
            }
            resize = true;
        }

        if (resize) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }

        return bitmap;
    }
}
