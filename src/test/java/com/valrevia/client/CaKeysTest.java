/*
 * Exercises the CA client's key store. It generates three key pairs by type and checks their
 * exported sizes, then lists and deletes indexes. It then imports keys built outside the card and
 * checks that getAllKeyIndex lists generated and imported keys in the order they were added. Sizes
 * come as hex strings: 256 characters of modulus are 128 bytes, 512 are 256 bytes, and 128
 * characters of public key are 64 bytes.
 */
package com.valrevia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valrevia.applet.BitcoinApplet;
import com.valrevia.sim.sdk.CardTestBase;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaKeysTest extends CardTestBase {

    @Test
    public void generateExportListDeleteAndImportKeys() throws Exception {
        ClientForCaApplet ca = new ClientForCaApplet(connected());
        assertTrue(ca.selectCaApplet());
        Map rsa1024 = ca.generateKeyPair(0);
        // Type 0 gives a 128-byte modulus (256 hex digits), and an exponent of 00010001, which is
        // 65537.
        assertEquals(256, ((String) rsa1024.get("n")).length());
        assertEquals("00010001", rsa1024.get("e"));
        Map rsa2048 = ca.generateKeyPair(1);
        assertEquals(512, ((String) rsa2048.get("n")).length());
        Map ecc = ca.generateKeyPair(2);
        assertEquals(128, ((String) ecc.get("publicKey")).length());
        int first = (Integer) rsa1024.get("index");
        int second = (Integer) rsa2048.get("index");
        int third = (Integer) ecc.get("index");

        Map exported = ca.exportPublicKey(second);
        assertEquals(rsa2048.get("n"), exported.get("n"));
        assertEquals(1, exported.get("keyType"));
        assertEquals(Arrays.asList(first, second, third), ca.getAllKeyIndex());
        assertTrue(ca.deleteKey(first));
        assertEquals(Arrays.asList(second, third), ca.getAllKeyIndex());

        int symmetric = ca.importSM2PrivateKey(new byte[32]);
        // The public key exported from the generated type 2 pair is fed back in as bytes.
        // Exporting the new index must give the same hex, so import and export use one format.
        int sm2 = ca.importSM2PublicKey(BitcoinApplet.parseHexString((String) ecc.get("publicKey")), 0);
        assertEquals(ecc.get("publicKey"), ca.exportPublicKey(sm2).get("publicKey"));

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        java.security.KeyPair outside = generator.generateKeyPair();
        BigInteger n = ((RSAPublicKey) outside.getPublic()).getModulus();
        // BigInteger.toByteArray adds a leading sign byte when the top bit is set, giving 129
        // bytes for a 1024-bit modulus. Keeping the last 128 bytes drops that byte.
        byte[] modulus = Arrays.copyOfRange(n.toByteArray(), n.toByteArray().length - 128, n.toByteArray().length);
        int publicIndex = ca.importRsa1024PublicKeyWithoutPrivateKey(modulus);
        assertEquals(BitcoinApplet.bytesToHex(modulus), ca.exportPublicKey(publicIndex).get("n"));
        BigInteger d = ((RSAPrivateKey) outside.getPrivate()).getPrivateExponent();
        byte[] exponent = new byte[128];
        byte[] raw = d.toByteArray();
        // Right-aligns the private exponent into 128 bytes. With 127 raw bytes all 127 are copied
        // to offset 1; with 129 the first byte is skipped and 128 are copied to offset 0.
        System.arraycopy(raw, Math.max(0, raw.length - 128), exponent, Math.max(0, 128 - raw.length),
                Math.min(128, raw.length));
        // The private-key import takes 256 bytes: the 128-byte modulus followed by the 128-byte
        // exponent.
        byte[] privateKey = new byte[256];
        System.arraycopy(modulus, 0, privateKey, 0, 128);
        System.arraycopy(exponent, 0, privateKey, 128, 128);
        int privateIndex = ca.importRsa1024PrivateKey(privateKey);
        // The deleted first index is gone, and the rest follow insertion order across generated
        // and imported keys.
        assertEquals(Arrays.asList(second, third, symmetric, sm2, publicIndex, privateIndex), ca.getAllKeyIndex());
    }
}
