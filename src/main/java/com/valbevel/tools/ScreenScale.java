/*
 * Measures the display at construction and stores width, height and density scale factors against
 * a 1080x1920 reference, oriented to match the screen. The fields are static, so every instance's
 * getters return the values from the most recent construction.
 */
package com.valbevel.tools;

import android.util.DisplayMetrics;
import android.view.Display;

public class ScreenScale {
    private static float widthScale ;
    private static float heightScale ;
    private static int screenWidth;
    private static int screenHeight;
    private static float densityScale = 1;

    public float getWidthScale() {
        return widthScale;
    }

    public float getHeightScale() {
        return heightScale;
    }

    public float getDensityScale() {
        return densityScale;
    }


    public ScreenScale(Display display, DeviceConfig deviceConfig){

        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        //分辨率

        if (deviceConfig.getDeviceType() == 6) {

            // Portrait screens compare against 1080 wide by 1920 high; a square or landscape
            // screen uses 1920 by 1080, so a 1920x1200 landscape screen gets width 1.0 and height
            // about 1.11.
            if (displayMetrics.heightPixels > displayMetrics.widthPixels) {
                heightScale = (float) displayMetrics.heightPixels / 1920;
                widthScale = (float) displayMetrics.widthPixels / 1080;
            }else{
                heightScale = (float) displayMetrics.heightPixels / 1080;
                widthScale = (float) displayMetrics.widthPixels / 1920;
            }
        } else {

            if (displayMetrics.heightPixels > displayMetrics.widthPixels) {
                heightScale = (float) displayMetrics.heightPixels / 1920;
                widthScale = (float) displayMetrics.widthPixels / 1080;
            }else{
                heightScale = (float) displayMetrics.heightPixels / 1080;
                widthScale = (float) displayMetrics.widthPixels / 1920;
            }
        }
        // Float division keeps the fraction. 480 dpi gives 1.33 and 320 dpi gives 2. Above
        // 640 dpi it falls below 1, which selects a smaller dpiFactor.
        float densityWeight = 640f / displayMetrics.densityDpi;

        float dpiFactor = 1.0f;
        // Weights below 0.25 or at 4 and above keep the default 1.0; for example, 160 dpi gives a
        // weight of exactly 4.
        if (densityWeight >= 0.25 && densityWeight < 0.5) {
            dpiFactor = 0.5f;
        } else if (densityWeight >= 0.5 && densityWeight < 1) {
            dpiFactor = 0.75f;
        } else if (densityWeight >= 1 && densityWeight < 2) {
            dpiFactor = 1.0f;
        } else if (densityWeight >= 2 && densityWeight < 3) {
            dpiFactor = 1.25f;
        } else if (densityWeight >= 3 && densityWeight < 4) {
            dpiFactor = 1.5f;
        }

        // Uses the smaller of the two scales, heightScale on a tie, divided by the density in
        // units of 160 dpi; a 1080x1920 screen at 480 dpi gives 1.0 / (480 × 1.0 / 160) ≈ 0.33.
        if (heightScale > widthScale) {
            densityScale = widthScale / ((float) displayMetrics.densityDpi * dpiFactor / DisplayMetrics.DENSITY_DEFAULT);
        } else {
            densityScale = heightScale / ((float) displayMetrics.densityDpi * dpiFactor / DisplayMetrics.DENSITY_DEFAULT);
        }
    }
}
