/*
 * Keeps process-wide BLE settings in mutable statics: the packet and body lengths that SdkSettings
 * loads and saves, and a 16-byte key that deriveKey builds and getKey returns. isBleSupported
 * checks the device for BLE before the link is used.
 */
package com.valrevia.sim.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.valrevia.applet.BitcoinApplet;
import com.valrevia.sim.sdk.ValreviaSimCallback;

import java.util.UUID;

public final class PacketLimits {
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static byte[] SHARED_KEY = null;
    /**
     * These defaults hold until SdkSettings loads or saves a length; both of its setters keep
     * packBodyLen one below packLen.
     */
    public static int packLen = 101;
    public static int packBodyLen = 100;
    public static final UUID rxCharUuid = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID serviceUuid = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID txCharUuid = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    public static byte[] getKey() {
        // Null until deriveKey has run; the stored array itself is returned, so every caller
        // shares it.
        return SHARED_KEY;
    }

    public static void deriveKey(String name, String pin) {
        // name needs at least 10 characters, and hexToBytes must yield at least four bytes or the
        // copies below throw.
        byte[] namePinBytes = BitcoinApplet.hexToBytes(name.substring(10) + pin);
        byte[] key = new byte[16];
        // Only the first four decoded bytes are used, at offsets 0, 4 and 8: bytes b0..b3 give b0
        // b1 b2 b3 b0 b1 b2 b3 b0 b1 b2 b3 0 0 0 0.
        System.arraycopy(namePinBytes, 0, key, 0, 4);
        System.arraycopy(namePinBytes, 0, key, 4, 4);
        System.arraycopy(namePinBytes, 0, key, 8, 4);
        SHARED_KEY = key;
    }

    /**
     * Returns false when the feature is missing or the check throws (both send state 21 to a
     * non-null callback), or when no manager or adapter exists; an adapter that is switched off
     * still returns true.
     */
    public static boolean isBleSupported(Context context, ValreviaSimCallback callback) {
        try {
            if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Log.e("BleUtil", "the device does't support ble");
                if (callback != null) {
                    callback.onConnectionStateChange(21);
                }
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onConnectionStateChange(21);
            }
            return false;
        }
        BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBluetoothManager == null) {
            Log.e("BleUtil", "Unable to initialize BluetoothManager.");
            return false;
        }
        BluetoothAdapter mAdapter = mBluetoothManager.getAdapter();
        if (mAdapter == null) {
            Log.e("BleUtil", "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        boolean isBleEnable = mAdapter.isEnabled();
        if (isBleEnable) {
            Log.e("BleUtil", "Bluetooth is enable.");
        }
        return true;
    }
}
