/*
 * Checks the Bitcoin wallet client in one sequence whose order matters: select and setup come
 * first, then key reads, signing, and PIN handling. A key is chosen by four numbers. Changing only
 * the last number must give a different key, while asking again with the same numbers must give
 * the same key.
 */
package com.valrevia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valrevia.sim.sdk.CardTestBase;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitcoinClientTest extends CardTestBase {

    @Test
    public void walletKeysSignaturesAndPin() throws Exception {
        ClientForBitcoinApplet wallet = new ClientForBitcoinApplet(connected());
        byte[] pin = {1, 2, 3, 4};
        assertTrue(wallet.selectBitcoinApplet());
        assertTrue(wallet.setup(MessageDigest.getInstance("SHA-256").digest("seed".getBytes()), pin));
        // verifyPin answers with a map, and 1 under "verifyPin" is the value this test treats as
        // success.
        assertEquals(1, wallet.verifyPin(pin).get("verifyPin"));

        Map first = wallet.getPublicKey(3, 44, 0, 0);
        Map second = wallet.getPublicKey(3, 44, 0, 1);
        byte[] key = (byte[]) first.get("publickey");
        assertEquals(4, key[0]);
        assertFalse(Arrays.equals(key, (byte[]) second.get("publickey")));
        assertFalse(((String) first.get("address")).isEmpty());
        assertTrue(Arrays.equals(key, (byte[]) wallet.getPublicKey(3, 44, 0, 0).get("publickey")));

        byte[] hash = MessageDigest.getInstance("SHA-256").digest("pay 1".getBytes());
        byte[] signature = wallet.sign(hash, 3, 44, 0, 0);
        assertTrue(wallet.verify(hash, signature, 3, 44, 0, 0));
        byte[] other = MessageDigest.getInstance("SHA-256").digest("pay 2".getBytes());
        assertFalse(wallet.verify(other, signature, 3, 44, 0, 0));

        // The wrong try comes after the good verify above, so 2 under "pinTimes" is the count left
        // after a single failed try.
        Map wrong = wallet.verifyPin(new byte[] {9, 9, 9, 9});
        assertEquals(0, wrong.get("verifyPin"));
        assertEquals(2, wrong.get("pinTimes"));
        byte[] newPin = {5, 6, 7, 8};
        // changePin needs the current PIN. After it, the new PIN must pass and the old one must
        // fail, checked in that order.
        assertTrue(wallet.changePin(pin, newPin));
        assertEquals(1, wallet.verifyPin(newPin).get("verifyPin"));
        assertEquals(0, wallet.verifyPin(pin).get("verifyPin"));
    }
}
