/*
 * Checks SdkBootstrap against JCE in ECB without padding. encryptBlock must equal single DES on
 * one 8-byte block. encryptTriple with a 16-byte key must equal DESede with that key stretched to
 * 24 bytes, and decryptTriple must undo it.
 */
package com.valrevia.sim.crypto;

import static org.junit.Assert.assertArrayEquals;

import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class SdkBootstrapTest {
    private final Random random = new Random(7);

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    /**
     * NoPadding requires input lengths that are multiples of 8, which the 8- and 16-byte inputs
     * here meet.
     */
    private static byte[] jce(String algorithm, int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(algorithm + "/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, algorithm));
        return cipher.doFinal(data);
    }

    @Test
    public void encryptBlockIsSingleDes() throws Exception {
        byte[] key = bytes(8);
        byte[] block = bytes(8);
        assertArrayEquals(jce("DES", Cipher.ENCRYPT_MODE, key, block),
                new SdkBootstrap().encryptBlock(block, 8, key, 0, null));
    }

    @Test
    public void tripleIsTwoKeyDesedeAndDecryptUndoesIt() throws Exception {
        byte[] key = bytes(16);
        byte[] data = bytes(16);
        byte[] key24 = new byte[24];
        System.arraycopy(key, 0, key24, 0, 16);
        // The first 8 bytes are repeated at the end, so a 16-byte key K1 K2 becomes K1 K2 K1, the
        // 24-byte form DESede takes.
        System.arraycopy(key, 0, key24, 16, 8);
        SdkBootstrap cipher = new SdkBootstrap();
        byte[] encrypted = cipher.encryptTriple(data, 16, key, 16, 0, null);
        assertArrayEquals(jce("DESede", Cipher.ENCRYPT_MODE, key24, data), encrypted);
        assertArrayEquals(data, cipher.decryptTriple(encrypted, 16, key, 16, 0, null));
    }
}
