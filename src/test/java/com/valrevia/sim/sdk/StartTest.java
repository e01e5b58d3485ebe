/*
 * Checks that initialize returns null and reports state 21 on a bare application. After
 * SimCardHost.setUp, it returns an instance and restores the saved pack_len, with a body length
 * one lower.
 */
package com.valrevia.sim.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.valrevia.card.SimCardHost;
import com.valrevia.sim.ble.PacketLimits;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends CardTestBase {

    @Test
    public void startNeedsBleAndRestoresSavedPackLength() {
        app = RuntimeEnvironment.getApplication();
        assertNull(ValreviaSim.initialize(app, callback));
        assertEquals(Arrays.asList(21), states);

        // commit writes synchronously, so 61 is stored before initialize reads it.
        app.getSharedPreferences("valrevia_ble_sim", 0).edit().putInt("pack_len", 61).commit();
        SimCardHost.setUp(app);
        assertNotNull(ValreviaSim.initialize(app, callback));
        assertEquals(61, PacketLimits.packLen);
        assertEquals(60, PacketLimits.packBodyLen);
    }
}
