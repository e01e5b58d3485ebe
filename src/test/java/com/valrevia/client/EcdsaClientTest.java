/*
 * Tests the ECDSA client in an order that matters. It reads the public key before and after
 * generating a pair, then signs and verifies both with the client hashing the data and with a
 * ready SHA-256 digest. It then imports an outside secp256r1 public key, after which verify
 * accepts signatures from that key and rejects the card's earlier one. Public keys come back as
 * hex strings of 130 characters.
 */
package com.valrevia.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.valrevia.applet.BitcoinApplet;
import com.valrevia.sim.sdk.CardTestBase;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EcdsaClientTest extends CardTestBase {

    @Test
    public void keysSignaturesAndImportedKey() throws Exception {
        ClientForEcdsaApplet ecdsa = new ClientForEcdsaApplet(connected());
        assertTrue(ecdsa.selectEcdsaApplet());
        // no key pair yet: 0x59 answers 6985 and the client falls back to 0xA1
        String fallback = (String) ecdsa.getPublicKey().get("publickey");
        // 130 hex characters are 65 bytes, the same length point() builds: one prefix byte plus 32
        // bytes each for x and y.
        assertEquals(130, fallback.length());
        String generated = (String) ecdsa.generateKeyPair("256").get("publickey");
        assertNotEquals(fallback, generated);
        assertEquals(generated, ecdsa.getPublicKey().get("publickey"));

        byte[] data = "transfer 10".getBytes();
        byte[] changed = "transfer 99".getBytes();
        byte[] signature = ecdsa.sign(data);
        assertTrue(ecdsa.verify(data, signature));
        assertFalse(ecdsa.verify(changed, signature));
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
        // signWithoutHash is given the digest itself. The digest of the changed data must then
        // fail verifyWithoutHash.
        byte[] raw = ecdsa.signWithoutHash(hash);
        assertTrue(ecdsa.verifyWithoutHash(hash, raw));
        assertFalse(ecdsa.verifyWithoutHash(MessageDigest.getInstance("SHA-256").digest(changed), raw));

        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair outside = generator.generateKeyPair();
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(outside.getPrivate());
        signer.update(data);
        byte[] outsideSignature = signer.sign();
        assertTrue(ecdsa.importPublicKey(point((ECPublicKey) outside.getPublic())));
        assertTrue(ecdsa.verify(data, outsideSignature));
        assertFalse(ecdsa.verify(data, signature));

        // A 64-byte array, one byte shorter than what point() builds, is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ecdsa.importPublicKey(new byte[64]));
    }

    /**
     * Writes "04" and then x and y as 64 hex digits each; %064x pads with leading zeros so short
     * coordinates keep 32 bytes, giving 65 bytes in all.
     */
    private static byte[] point(ECPublicKey key) {
        String x = String.format("%064x", key.getW().getAffineX());
        String y = String.format("%064x", key.getW().getAffineY());
        return BitcoinApplet.parseHexString("04" + x + y);
    }
}
