package com.valbevel.services;

import android.app.Service;
import com.valbevel.broadcast.BroadcastReceiver;
import com.valbevel.utils.model.ParkingSpot;

import java.util.ArrayList;
import java.util.Map;

/**
 * Left out of the build: the only part of this piece that BluetoothService.java does not hold is
 * this variant of NavigationListener (onArrived, onDeviceFound(ParkingSpot) instead of
 * onNodeReached, onDeviceFound()). NavigationController implements the 11-method listener of
 * BluetoothService.java; everything else of this piece was moved there.
 */
public class BluetoothService extends Service implements BroadcastReceiver.OnReceiveListener {

    public interface NavigationListener {
        void onSpaceUpdate(String clientName, Map<String, Integer> sensors, String movementMode, float x, float y, float hypotenuse, float radian);

        void onPathUpdate(float startX, float startY, String detectedBolt, float endX, float endY, byte[] sentinelNumbers, ArrayList<Float> xCoordinates, ArrayList<Float> yCoordinates);

        void highlightRoute(com.valbevel.androidsvg.e.o endX, com.valbevel.androidsvg.e.o endY);

        void onRouteUpdate(com.valbevel.androidsvg.e.o endX, com.valbevel.androidsvg.e.o endY);

        void onNavigationStart();

        void onNavigationStop();

        void onAlreadyParked();

        void onFloorChanged();

        void onArrived();

        void onDeviceFound(ParkingSpot device);

        void onTrackingStop();
    }
}
