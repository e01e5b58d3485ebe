package com.valrevia.sim.crypto;

import com.valrevia.sim.security.BlockCipherApi;

// DES block cipher that works on one byte per bit, with a two-key triple-DES
// (encrypt-decrypt-encrypt) mode built on top of it.
public final class SdkBootstrap implements BlockCipherApi {

    // Round sub-keys: 16 rounds, 48 bits each.
    private byte[][] subKeys = new byte[16][48];

    // XORs the first length bytes of mask into target and returns target.
    private static byte[] xor(byte[] target, byte[] mask, int length) {
        for (int i = 0; i < length; i++) {
            target[i] ^= mask[i];
        }
        return target;
    }

    // Expand a packed bit buffer into one byte per bit (value 0/1).
    private static byte[] toBits(byte[] bits, int bitCount) {
        byte[] out = new byte[bitCount];
        if (bitCount == 4) {
            // S-box results keep their four bits in the low nibble
            for (int i = 0; i < bitCount; i++) {
                out[i] = (byte) (bits[i / 8] >> 3 - i % 8 & 1);
            }
        } else {
            for (int i = 0; i < bitCount; i++) {
                out[i] = (byte) (bits[i / 8] >> 7 - i % 8 & 1);
            }
        }
        return out;
    }

    // Apply a 1-based permutation table to a (one byte/bit) buffer and
    // return the first `outLen` resulting bits.
    private static byte[] permute(byte[] src, byte[] table, int outLen) {
        byte[] permuted = new byte[64];
        byte[] res = new byte[outLen];
        for (int i = 0; i < outLen; i++) {
            permuted[i] = src[table[i] - 1];
        }
        System.arraycopy(permuted, 0, res, 0, outLen);
        return res;
    }

    // DES round function: expansion, key mixing, S-boxes and P permutation.
    private byte[] feistel(byte[] right, byte[] roundKey) {
        byte[] expanded = xor(permute(right, EXPANSION_TABLE, 48), roundKey, 48);
        int groupOffset = 0;
        int off = 0;
        byte[] six = new byte[1];
        byte[] substituted = new byte[32];
        for (int box = 0; box < 8; box++) {
            int row = (expanded[groupOffset] << 1) + expanded[groupOffset + 5];
            int column = (expanded[groupOffset + 1] << 3) + (expanded[groupOffset + 2] << 2)
                    + (expanded[groupOffset + 3] << 1) + expanded[groupOffset + 4];
            six[0] = S_BOXES[box][row][column];
            System.arraycopy(toBits(six, 4), 0, substituted, off, 4);
            groupOffset += 6;
            off += 4;
        }
        return permute(substituted, P_BOX, 32);
    }

    // Runs the 16 rounds over one 8-byte block; direction 0 encrypts, 1 decrypts.
    private byte[] crypt(byte[] input, int direction) {
        byte[] out = new byte[32];
        byte[] packed = permute(toBits(input, 64), INITIAL_PERMUTATION, 64);
        byte[] left = new byte[32];
        byte[] right = new byte[32];
        System.arraycopy(packed, 0, left, 0, 32);
        System.arraycopy(packed, 32, right, 0, 32);
        if (direction == 0) {
            for (int i = 0; i < 16; i++) {
                System.arraycopy(right, 0, out, 0, 32);
                right = xor(feistel(right, this.subKeys[i]), left, 32);
                System.arraycopy(out, 0, left, 0, 32);
            }
        } else if (direction == 1) {
            for (int i = 15; i >= 0; i--) {
                System.arraycopy(right, 0, out, 0, 32);
                right = xor(feistel(right, this.subKeys[i]), left, 32);
                System.arraycopy(out, 0, left, 0, 32);
            }
        }
        System.arraycopy(left, 0, packed, 0, 32);
        System.arraycopy(right, 0, packed, 32, 32);
        // swap the two halves before the final permutation
        System.arraycopy(packed, 0, out, 0, 32);
        System.arraycopy(packed, 32, packed, 0, 32);
        System.arraycopy(out, 0, packed, 32, 32);
        byte[] permuted = permute(packed, FINAL_PERMUTATION, 64);
        byte[] dst = new byte[8];
        for (int i = 0; i < 64; i++) {
            dst[i / 8] |= permuted[i] << 7 - i % 8;
        }
        return dst;
    }

    // Derives the 16 round sub-keys from the first 8 bytes of key.
    private void makeSubKeys(byte[] key) {
        byte[] permutedKey = permute(toBits(key, 64), KEY_PERMUTATION, 56);
        byte[] c = new byte[28];
        byte[] d = new byte[28];
        System.arraycopy(permutedKey, 0, c, 0, 28);
        System.arraycopy(permutedKey, 28, d, 0, 28);
        for (int i = 0; i < 16; i++) {
            c = rotateLeft(c, 28, SHIFT_COUNTS[i]);
            d = rotateLeft(d, 28, SHIFT_COUNTS[i]);
            System.arraycopy(c, 0, permutedKey, 0, 28);
            System.arraycopy(d, 0, permutedKey, 28, 28);
            this.subKeys[i] = permute(permutedKey, COMPRESSION_PERMUTATION, 48);
        }
    }

    // Rotates a 28-bit key half left by count positions, in place.
    private static byte[] rotateLeft(byte[] data, int size, int count) {
        byte[] temp = new byte[28];
        System.arraycopy(data, 0, temp, 0, 28);
        System.arraycopy(data, count, data, 0, 28 - count);
        System.arraycopy(temp, 0, data, 28 - count, count);
        return data;
    }

    /**
     * Encrypts the first 8 bytes of {@code data} with single DES under {@code key}.
     */
    @Override
    public final byte[] encryptBlock(byte[] data, int length, byte[] key, int keyOffset, byte[] iv) {
        byte[] chain = new byte[8];
        byte[] block = new byte[8];
        byte[] out = new byte[8];
        if (iv != null) {
            System.arraycopy(iv, 0, chain, 0, 8);
        }
        for (int offset = 0; offset < 8; offset += 8) {
            System.arraycopy(data, 0, block, 0, 8);
            makeSubKeys(key);
            System.arraycopy(crypt(block, 0), 0, out, 0, 8);
            System.arraycopy(out, 0, chain, 0, 8);
        }
        return out;
    }

    // Decrypts the first 8 bytes of data with single DES under key.
    private byte[] decryptBlock(byte[] data, int length, byte[] key, int keyOffset, byte[] iv) {
        byte[] chain = new byte[8];
        byte[] out = new byte[8];
        if (iv != null) {
            System.arraycopy(iv, 0, chain, 0, 8);
        }
        for (int offset = 0; offset < 8; offset += 8) {
            makeSubKeys(key);
            byte[] block = new byte[8];
            System.arraycopy(data, 0, block, 0, 8);
            System.arraycopy(crypt(block, 1), 0, out, 0, 8);
            System.arraycopy(data, 0, chain, 0, 8);
        }
        return out;
    }

    /**
     * Encrypts {@code length} bytes of {@code data} block by block with two-key
     * triple DES (encrypt, decrypt, encrypt); {@code key} holds both 8-byte keys.
     */
    @Override
    public final byte[] encryptTriple(byte[] data, int length, byte[] key, int keyOffset,
                                      int mode, byte[] iv) {
        byte[][] c = new byte[2][8];
        byte[] previous = new byte[8];
        byte[] block = new byte[8];
        byte[] encrypted = new byte[length];
        for (int offset = 0; offset < length; offset += 8) {
            System.arraycopy(data, offset, block, 0, 8);
            c[0] = encryptBlock(block, 8, key, 0, null);
            byte[] secondKey = new byte[8];
            System.arraycopy(key, 8, secondKey, 0, 8);
            c[1] = decryptBlock(c[0], 8, secondKey, 0, null);
            System.arraycopy(encryptBlock(c[1], 8, key, 0, null), 0, encrypted, offset, 8);
            System.arraycopy(encrypted, offset, previous, 0, 8);
        }
        return encrypted;
    }

    /**
     * Decrypts the first 16 bytes of {@code data} with two-key triple DES
     * (decrypt, encrypt, decrypt); {@code key} holds both 8-byte keys.
     */
    @Override
    public final byte[] decryptTriple(byte[] data, int length, byte[] key, int keyOffset,
                                      int mode, byte[] iv) {
        byte[][] c = new byte[2][8];
        byte[] previous = new byte[8];
        byte[] out = new byte[16];
        for (int offset = 0; offset < 16; offset += 8) {
            byte[] block = new byte[16 - offset];
            System.arraycopy(data, offset, block, 0, 16 - offset);
            c[0] = decryptBlock(block, 8, key, 0, null);
            byte[] secondKey = new byte[8];
            System.arraycopy(key, 8, secondKey, 0, 8);
            c[1] = encryptBlock(c[0], 8, secondKey, 0, null);
            System.arraycopy(out, offset, new byte[16 - offset], 0, 16 - offset);
            System.arraycopy(decryptBlock(c[1], 8, key, 0, null), 0, out, offset, 8);
            System.arraycopy(data, offset, previous, 0, 8);
        }
        return out;
    }
}
