/*
 * Persists a packet length taken from a received frame in private SharedPreferences and copies it
 * into PacketLimits; getInstance keeps one shared instance built from the first non-null context
 * it sees.
 */
package com.valrevia.sim.ble;

import android.content.Context;
import android.content.SharedPreferences;

public final class SdkSettings {
    private static SdkSettings settings;
    private SharedPreferences.Editor editor;
    private SharedPreferences prefs;

    /**
     * A null context returns null even when an instance already exists.
     */
    public static synchronized SdkSettings getInstance(Context context) {
        if (context == null) {
            return null;
        }
        if (settings == null) {
            settings = new SdkSettings(context);
        }
        return settings;
    }

    private SdkSettings(Context context) {
        this.prefs = context.getSharedPreferences("valrevia_ble_sim", Context.MODE_PRIVATE);
        this.editor = this.prefs.edit();
    }

    public final void loadPackLength() {
        // Only pack_len is read back; the body length is recomputed from it, giving 101 and 100
        // when nothing is stored.
        PacketLimits.packLen = this.prefs.getInt("pack_len", 101);
        PacketLimits.packBodyLen = PacketLimits.packLen - 1;
    }

    /**
     * frame needs at least three bytes; e.g. bytes 1 and 2 of 0xF4 and 0x01 give 500 and a body of
     * 499, which are stored and committed synchronously.
     */
    public final void savePackLength(byte[] frame) {
        // little-endian packet length in bytes 1 and 2
        int packLength = (frame[1] & 255) | ((frame[2] & 255) << 8);
        PacketLimits.packLen = packLength;
        PacketLimits.packBodyLen = packLength - 1;
        this.editor.putInt("pack_len", packLength);
        this.editor.putInt("pack_body_len", packLength - 1);
        this.editor.commit();
    }
}
