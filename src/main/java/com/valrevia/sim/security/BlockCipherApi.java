package com.valrevia.sim.security;

/**
 * Block cipher used for the link handshake and the PIN reload: single DES on one block and
 * two-key triple DES.
 */
public interface BlockCipherApi {

    byte[] encryptBlock(byte[] data, int length, byte[] key, int keyOffset, byte[] iv);

    byte[] encryptTriple(byte[] data, int length, byte[] key, int keyOffset, int mode, byte[] iv);

    byte[] decryptTriple(byte[] data, int length, byte[] key, int keyOffset, int mode, byte[] iv);
}
