/*
 * Walks the CA user PIN through its try counter. One good verify comes first. Then wrong tries
 * from verify and change alike count down 2, 1, 0, after which even the right PIN is refused with
 * 0 left. reloadPin restores it, so the right PIN passes again and can be changed. Each expected
 * count depends on the steps before it, so the order must stay.
 */
package com.valrevia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.valrevia.exception.PinException;
import com.valrevia.sim.sdk.CardTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaPinTest extends CardTestBase {

    @Test
    public void verifyCountTriesBlockReloadAndChange() throws Exception {
        ClientForCaApplet ca = new ClientForCaApplet(connected());
        assertTrue(ca.selectCaApplet());
        assertTrue(ca.verifyUserPin("123456"));
        assertEquals(2, assertThrows(PinException.class, () -> ca.verifyUserPin("654321")).getCanTryTimes());
        assertEquals(1, assertThrows(PinException.class,
                () -> ca.changeUserPin("111111", "222222")).getCanTryTimes());
        assertEquals(0, assertThrows(PinException.class, () -> ca.verifyUserPin("654321")).getCanTryTimes());
        // With no tries left the correct PIN throws too, still reporting 0.
        assertEquals(0, assertThrows(PinException.class, () -> ca.verifyUserPin("123456")).getCanTryTimes());

        assertTrue(ca.reloadPin());
        assertTrue(ca.verifyUserPin("123456"));
        assertTrue(ca.changeUserPin("123456", "654321"));
        assertTrue(ca.verifyUserPin("654321"));
        // A five-digit PIN fails with IllegalArgumentException, not PinException.
        assertThrows(IllegalArgumentException.class, () -> ca.verifyUserPin("12345"));
    }
}
