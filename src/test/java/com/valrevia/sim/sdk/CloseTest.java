package com.valrevia.sim.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.PowerManager;

import com.valrevia.card.SimCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class CloseTest extends CardTestBase {

    @Test
    public void closesOnRequestAndInTheBackgroundAndReconnectsWhenBluetoothTurnsOn() {
        start();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // the app in front asks for a connect 50 ms later; with no saved pair yet it does nothing
        idle(100);
        card = new SimCard(app, NAME, PIN);

        // Bluetooth is off: connect turns it on, and the SDK goes on once the system says it is on
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        sim.connect(NAME, PIN);
        idle(1000);
        assertNotEquals(16, ValreviaSim.getConnectionState());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        await(() -> ValreviaSim.getConnectionState() == 16);

        states.clear();
        sim.close();
        idle(100);
        assertEquals(18, (int) states.get(0));
        assertFalse(card.isLinked());

        // the app stays in the background past the idle time
        ValreviaSim.setSdkParams(true, false, 60);
        sim.connect();
        await(() -> ValreviaSim.getConnectionState() == 16);
        activity.pause().stop();
        // back in front before the idle time, then in the background again: one wake lock
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        activity.restart().stop();
        states.clear();
        idle(59000);
        assertEquals(16, ValreviaSim.getConnectionState());
        idle(2000);
        assertEquals(18, (int) states.get(0));
        assertFalse(card.isLinked());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(first.isHeld());
    }
}
