package com.dradavex.miraplace;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The app's in-process broadcasts, through androidx LocalBroadcastManager;
 * registerReceiverExported registers for system broadcasts on the application context instead.
 */
public class MyLocalBroadcastManager {
    private final Context context;
    private final LocalBroadcastManager manager;

    private MyLocalBroadcastManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.manager = LocalBroadcastManager.getInstance(this.context);
    }

    public static MyLocalBroadcastManager getInstance(Context context) {
        return new MyLocalBroadcastManager(context);
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        manager.registerReceiver(receiver, filter);
    }

    /** For broadcasts that the system sends (e.g. Bluetooth state, screen on/off). */
    public void registerReceiverExported(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /** Unregisters from the local manager and, if it was registered there, from the context. */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        manager.unregisterReceiver(receiver);
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignored) {
        }
    }

    public boolean sendBroadcast(Intent intent) {
        return manager.sendBroadcast(intent);
    }
}
