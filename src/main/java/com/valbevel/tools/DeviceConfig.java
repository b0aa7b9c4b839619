package com.valbevel.tools;

import android.content.Context;
import android.content.res.Configuration;

/**
 * 裝置設定: the screen orientation and size class of the device.
 */
public class DeviceConfig {

    private final Configuration configuration;

    public DeviceConfig(Context context) {
        this.configuration = context.getResources().getConfiguration();
    }

    /**
     * Configuration.ORIENTATION_PORTRAIT (1) or ORIENTATION_LANDSCAPE (2).
     */
    public int getOrientation() {
        return configuration.orientation;
    }

    /**
     * The screen size class, Configuration.SCREENLAYOUT_SIZE_SMALL (1) to _XLARGE (4).
     */
    public int getDeviceType() {
        return configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }
}
