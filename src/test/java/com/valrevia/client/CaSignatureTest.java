/*
 * Signs 600 bytes with a card RSA key and with an ECC key through signMessageBySm2. It checks both
 * signatures with the same verifyMessage call, given only the key index, data and signature.
 */
package com.valrevia.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valrevia.sim.sdk.CardTestBase;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaSignatureTest extends CardTestBase {

    @Test
    public void signLongDataInBlocksAndVerify() throws Exception {
        ClientForCaApplet ca = new ClientForCaApplet(connected());
        assertTrue(ca.selectCaApplet());
        byte[] data = new byte[600];
        new Random(6).nextBytes(data);
        int rsa = (Integer) ca.generateKeyPair(1).get("index");
        byte[] signature = ca.signMessage(rsa, data);
        assertTrue(ca.verifyMessage(rsa, data, signature));
        // Flipping the lowest bit of the last byte must break the signature, so the final part of
        // long data is covered by the signature too.
        data[599] ^= 1;
        assertFalse(ca.verifyMessage(rsa, data, signature));

        int ecc = (Integer) ca.generateKeyPair(2).get("index");
        byte[] eccSignature = ca.signMessageBySm2(ecc, data);
        assertTrue(ca.verifyMessage(ecc, data, eccSignature));
    }
}
