/*
 * Round-trips a 48-byte message through each cipher call the CA client offers: symmetricEncry with
 * 8- and 16-byte keys, the SM1 calls in two modes, and a card-generated key pair. Each encryption
 * is checked by decrypting back to the original bytes. Each mode change is checked by the output
 * differing. IVs are 8 bytes for the symmetricEncry calls and 16 bytes for SM1, and are passed
 * only with mode 1.
 */
package com.valrevia.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valrevia.sim.sdk.CardTestBase;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaEncryptionTest extends CardTestBase {

    @Test
    public void symmetricAndAsymmetricRoundTrips() throws Exception {
        ClientForCaApplet ca = new ClientForCaApplet(connected());
        assertTrue(ca.selectCaApplet());
        Random random = new Random(4);
        byte[] message = new byte[48];
        random.nextBytes(message);
        byte[] desKey = new byte[8];
        byte[] key = new byte[16];
        byte[] iv8 = new byte[8];
        byte[] iv16 = new byte[16];
        random.nextBytes(desKey);
        random.nextBytes(key);
        random.nextBytes(iv8);
        random.nextBytes(iv16);

        byte[] des = ca.symmetricEncry(message, desKey, 0, null);
        assertFalse(Arrays.equals(message, des));
        assertArrayEquals(message, ca.symmetricDecry(des, desKey, 0, null));
        byte[] tripleCbc = ca.symmetricEncry(message, key, 1, iv8);
        // If mode 1 with an IV gave the same bytes as mode 0 on the same key, the mode and IV
        // would have no effect, so the test demands a difference.
        assertFalse(Arrays.equals(tripleCbc, ca.symmetricEncry(message, key, 0, null)));
        assertArrayEquals(message, ca.symmetricDecry(tripleCbc, key, 1, iv8));

        byte[] sm1 = ca.encryptBySm1(message, key, 0, null);
        assertArrayEquals(message, ca.decryptBySm1(sm1, key, 0, null));
        byte[] sm1Cbc = ca.encryptBySm1(message, key, 1, iv16);
        assertFalse(Arrays.equals(sm1, sm1Cbc));
        assertArrayEquals(message, ca.decryptBySm1(sm1Cbc, key, 1, iv16));

        // Type 1 is the pair that CaKeysTest finds with a 512-hex-digit modulus, which is 256
        // bytes, matching the 256-byte ciphertext expected for the 48-byte message.
        int index = (Integer) ca.generateKeyPair(1).get("index");
        byte[] encrypted = ca.encryptMessage(index, message);
        assertEquals(256, encrypted.length);
        assertArrayEquals(message, ca.decryptMessage(index, encrypted));
        // three full blocks and no tail: all reach the card, only the last marked last
        byte[] blocks = new byte[765];
        // Per the comment above, 765 bytes fill three blocks exactly, so each block takes 255
        // bytes of input.
        random.nextBytes(blocks);
        assertArrayEquals(blocks, ca.decryptMessage(index, ca.encryptMessage(index, blocks)));
    }
}
