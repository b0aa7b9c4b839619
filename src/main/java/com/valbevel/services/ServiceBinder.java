/*
 * Activity that binds the network state, Bluetooth and async data services when it is created and
 * keeps a reference to each one. Each reference is filled in later by its ServiceConnection
 * callback, which casts the binder to that service's local binder type and fetches the service. If
 * that fails, the error is written to the log file and to logcat instead of being thrown.
 * onDestroy unbinds the three services, sends the async data broadcast and clears the static
 * instance. Until the callbacks run, the service fields are still null.
 */
package com.valbevel.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.valbevel.broadcast.BroadcastAction;
import com.valbevel.module.activity.BaseActivity;
import com.valbevel.utils.enums.LogLevel;

public class ServiceBinder extends BaseActivity {
    private static String TAG = "ServiceBinder";
    /**
     * Holds this activity as a Context; it is assigned in onCreate.
     */
    private Context context;

    /**
     * Each service reference stays null until its connection's onServiceConnected receives the
     * binder. onServiceDisconnected does not clear it, so callers must allow for null and for a
     * stale reference.
     */
    private NetworkStateService networkStateService;
    private BluetoothService bluetoothService;
    private AsyncDataService asyncDataService;
    private WalkService walkService;

    public interface Callback2 {

    }

    /**
     * Static, so it outlives any single activity instance; this class only ever assigns it null,
     * through clearInstance.
     */
    private static Callback2 instance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        Intent networkIntent = new Intent();
        networkIntent.setClass(this, NetworkStateService.class);
        // bindService returns before the service is connected. BIND_AUTO_CREATE creates the
        // service if it is not running, and the field is filled later on the main thread by the
        // matching connection.
        bindService(networkIntent, networkStateConnection, BIND_AUTO_CREATE);

        Intent bluetoothIntent = new Intent();
        bluetoothIntent.setClass(this, BluetoothService.class);
        bindService(bluetoothIntent, bluetoothConnection, BIND_AUTO_CREATE);

        Intent asyncDataIntent = new Intent();
        asyncDataIntent.setClass(this, AsyncDataService.class);
        bindService(asyncDataIntent, asyncDataConnection, BIND_AUTO_CREATE);

    }

    /**
     * Has no members of its own; an instance is given to the network service as its listener once
     * that service connects.
     */
    private class NetworkStateListener implements NetworkStateService.StateListener {

    }

    /**
     * Returns null until bluetoothConnection has connected, and afterwards keeps the last service
     * it received.
     */
    public BluetoothService getBluetoothService () {
        return bluetoothService;
    }

    public void clearInstance() {
        instance = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        logger.info(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();

        logger.info(TAG, "onPause");
    }

    /**
     * Unbind service
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds exactly the three connections bound in onCreate. Android throws
        // IllegalArgumentException for a connection that is not bound, so this list must match the
        // bindService calls.
        unbindService(asyncDataConnection);
        unbindService(networkStateConnection);
        unbindService(bluetoothConnection);

        // The async data broadcast goes out after the services are unbound and before the static
        // instance is cleared.
        sendBroadcast(new Intent(BroadcastAction.DataAction.ASYNC_DATA.getVal()));

        clearInstance();
        logger.info(TAG, "onDestroy");
    }

    /**
     * Fills walkService when a caller binds WalkService with this connection;
     * WalkBinder.getService returns the running service instance itself.
     */
    public ServiceConnection walkConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                // A binder of another type throws ClassCastException, which is logged to the file
                // and to logcat; the connected message below is logged either way.
                WalkService.WalkBinder binder = (WalkService.WalkBinder) iBinder;
                walkService = binder.getService();
            } catch (Exception e) {
                logger.writeLogFile(LogLevel.E.getVal(), "walkServiceConne:" + e.getMessage());
                logger.info(TAG, "WalkService onServiceConnected error：" + e.getMessage());
            }
            logger.info(TAG, "WalkService onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only logs, so walkService keeps its last reference.
            logger.info(TAG, componentName + "WalkService onServiceDisconnected");
        }
    };

    public ServiceConnection bluetoothConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                BluetoothService.LocalBinder binder = (BluetoothService.LocalBinder) iBinder;
                bluetoothService = binder.getService();
            } catch (Exception e) {
                logger.writeLogFile(LogLevel.E.getVal(), "bluetoothServiceConne:" + e.getMessage());
                logger.info(TAG, "BluetoothService onServiceConnected error：" + e.getMessage());
            }
            logger.info(TAG, "BluetoothService onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            logger.info(TAG, componentName + "BluetoothService onServiceDisconnected");
        }
    };

    public ServiceConnection asyncDataConnection = new ServiceConnection() {
        private String connectionName = "asyncDataServiceConne";

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                AsyncDataService.LocalBinder binder = (AsyncDataService.LocalBinder) iBinder;
                asyncDataService = binder.getService();
            } catch (Exception e) {
                logger.writeLogFile(LogLevel.E.getVal(), "asyncDataServiceConne："+e.getMessage());
                logger.info(TAG, "AsyncDataService onServiceConnected error："+e.getMessage());
            }
            logger.info(TAG, "AsyncDataService onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            logger.info(TAG, componentName+"AsyncDataService onServiceDisconnected");
        }
    };


    public ServiceConnection networkStateConnection = new ServiceConnection()	{
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                NetworkStateService.LocalBinder binder = (NetworkStateService.LocalBinder)service;
                networkStateService = binder.getService();
                // The listener is attached only when the cast and getService both succeed. On
                // failure no listener is set, and networkStateService keeps its earlier value,
                // null on the first connect.
                networkStateService.setListener(new NetworkStateListener());
            } catch (Exception e) {
                logger.writeLogFile(LogLevel.E.getVal(), "networkStateServiceConne:"+e.getMessage());
                logger.info(TAG, "networkStateServiceConne onServiceConnected error："+e.getMessage());
            }
            logger.info(TAG, "networkStateServiceConne onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            logger.info(TAG, name + " networkStateServiceConne onServiceDisconnected");
        }
    };
}
