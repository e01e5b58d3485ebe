/*
 * Follows the SDK through a series of connects, recording every reported state. The cases are a
 * name unlike NAME, a card out of range with a short timeout, a wrong PIN once the card appears,
 * and the right PIN, whose exact sequence of states is checked. It ends with a close and a connect
 * with no arguments that must link the card again.
 */
package com.valrevia.sim.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valrevia.card.SimCard;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends CardTestBase {

    @Test
    public void connectsWithTheRightPinOnly() {
        start();
        // A name unlike NAME gives no state at all and leaves haveVcDatas false.
        sim.connect("VALREVIA", PIN);
        idle(1000);
        assertTrue(states.isEmpty());
        assertFalse(sim.haveVcDatas());

        // no card in range
        ValreviaSim.setConnectTimeout(1);
        // The 1100 ms idle runs just past a timeout of 1, ending the attempt with the single state
        // 27. The timeout is set back to 20 afterwards.
        sim.connect(NAME, "654321");
        idle(1100);
        assertEquals(Arrays.asList(27), states);
        ValreviaSim.setConnectTimeout(20);

        // the card comes into range, but the PIN is wrong
        card = new SimCard(app, NAME, PIN);
        // No new connect is made here: creating the card is enough for the pending attempt to
        // reach state 20 with the wrong PIN.
        await(() -> states.contains(20));
        assertEquals(20, ValreviaSim.getConnectionState());

        states.clear();
        sim.connect(NAME, PIN);
        await(() -> ValreviaSim.getConnectionState() == 16);
        // The full sequence of states for a good connect, in order, ending at 16.
        assertEquals(Arrays.asList(23, 15, 24, 25, 16), states);

        sim.close();
        states.clear();
        assertTrue(sim.connect());
        await(() -> ValreviaSim.getConnectionState() == 16);
        assertTrue(card.isLinked());
    }
}
