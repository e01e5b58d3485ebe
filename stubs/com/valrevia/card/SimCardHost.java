/*
 * Stand-in for the Android host of the BLE SIM card, under Robolectric: it turns on what a phone
 * with Bluetooth LE has, so that the SDK's own checks in initialize and connect pass.
 */
package com.valrevia.card;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.location.LocationManager;

public final class SimCardHost {

    private SimCardHost() {
    }

    /** BLE feature, adapter on, a location provider on, and the Bluetooth permissions. */
    public static void setUp(Application app) {
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(adapter(app)).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    static BluetoothAdapter adapter(Context context) {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }
}
