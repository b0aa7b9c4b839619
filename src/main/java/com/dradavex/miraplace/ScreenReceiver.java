package com.dradavex.miraplace;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps whether the screen is on, from the system SCREEN_ON / SCREEN_OFF broadcasts.
 */
public class ScreenReceiver extends BroadcastReceiver {
    public static boolean screenOn = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) screenOn = false;
        else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) screenOn = true;
    }
}
