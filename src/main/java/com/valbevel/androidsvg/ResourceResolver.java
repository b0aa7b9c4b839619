package com.valbevel.androidsvg;

import android.graphics.Bitmap;
import android.graphics.Typeface;

/**
 * Implement this class to provide data resources for images and fonts.
 */
public abstract class ResourceResolver {

    /**
     * Try to load bitmap image data for the given href.
     * @param href The href of the image
     * @return the bitmap or null if none could be loaded
     */
    public Bitmap resolveImage(String href) {
        // Returns null by default, meaning no image. Subclasses override only the lookups they
        // support.
        return null;
    }

    /**
     * Try to find a custom typeface for the given font selection properties.
     * @param fontFamily The font-family name
     * @param fontWeight The font-weight
     * @param fontStyle The font-style
     * @return the Typeface or null if none could be loaded
     */
    public Typeface resolveTypeface(String fontFamily, int fontWeight, String fontStyle) {
        // Returns null by default, meaning no custom typeface matched this family, weight and
        // style.
        return null;
    }

    /**
     * Check if the resource resolver can provide a bitmap
     * for the given href
     * @param href
     * @return true if an image exists for the given href
     */
    public boolean hasImage(String href) {
        // Returns false by default, which matches resolveImage returning null.
        return false;
    }
}
