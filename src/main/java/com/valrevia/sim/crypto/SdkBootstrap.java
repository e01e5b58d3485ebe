/*
 * Each single-DES step rebuilds the round sub-keys in the instance field subKeys from its key and
 * then runs crypt on one eight-byte block, so subKeys matches the key of the latest step. Bits
 * travel as arrays holding one 0 or 1 per byte: toBits unpacks them, permute reorders them through
 * the 1-based tables, feistel mixes one half per round, and crypt packs the result back into eight
 * bytes. The triple calls alternate the first and second eight bytes of key, which rebuilds
 * subKeys for every step.
 */
package com.valrevia.sim.crypto;

import com.valrevia.sim.security.BlockCipherApi;

// DES block cipher that works on one byte per bit, with a two-key triple-DES
// (encrypt-decrypt-encrypt) mode built on top of it.
public final class SdkBootstrap implements BlockCipherApi {

    // Standard DES tables (FIPS 46-3), 1-based bit positions.
    private static final byte[] INITIAL_PERMUTATION = {
            58, 50, 42, 34, 26, 18, 10, 2, 60, 52, 44, 36, 28, 20, 12, 4,
            62, 54, 46, 38, 30, 22, 14, 6, 64, 56, 48, 40, 32, 24, 16, 8,
            57, 49, 41, 33, 25, 17, 9, 1, 59, 51, 43, 35, 27, 19, 11, 3,
            61, 53, 45, 37, 29, 21, 13, 5, 63, 55, 47, 39, 31, 23, 15, 7
    };

    /**
     * This is the inverse of INITIAL_PERMUTATION and is applied after the halves are swapped.
     */
    private static final byte[] FINAL_PERMUTATION = {
            40, 8, 48, 16, 56, 24, 64, 32, 39, 7, 47, 15, 55, 23, 63, 31,
            38, 6, 46, 14, 54, 22, 62, 30, 37, 5, 45, 13, 53, 21, 61, 29,
            36, 4, 44, 12, 52, 20, 60, 28, 35, 3, 43, 11, 51, 19, 59, 27,
            34, 2, 42, 10, 50, 18, 58, 26, 33, 1, 41, 9, 49, 17, 57, 25
    };

    /**
     * Expands a 32-bit half to 48 bits by repeating the edge bits of each four-bit group, giving
     * eight six-bit groups for the S-boxes.
     */
    private static final byte[] EXPANSION_TABLE = {
            32, 1, 2, 3, 4, 5, 4, 5, 6, 7, 8, 9, 8, 9, 10, 11,
            12, 13, 12, 13, 14, 15, 16, 17, 16, 17, 18, 19, 20, 21, 20, 21,
            22, 23, 24, 25, 24, 25, 26, 27, 28, 29, 28, 29, 30, 31, 32, 1
    };

    /**
     * Reorders the 32 S-box output bits at the end of each round.
     */
    private static final byte[] P_BOX = {
            16, 7, 20, 21, 29, 12, 28, 17, 1, 15, 23, 26, 5, 18, 31, 10,
            2, 8, 24, 14, 32, 27, 3, 9, 19, 13, 30, 6, 22, 11, 4, 25
    };

    /**
     * Takes 56 of the 64 key bits; bits 8, 16, ..., 64 are never referenced, so they do not affect
     * the sub-keys.
     */
    private static final byte[] KEY_PERMUTATION = {
            57, 49, 41, 33, 25, 17, 9, 1, 58, 50, 42, 34, 26, 18,
            10, 2, 59, 51, 43, 35, 27, 19, 11, 3, 60, 52, 44, 36,
            63, 55, 47, 39, 31, 23, 15, 7, 62, 54, 46, 38, 30, 22,
            14, 6, 61, 53, 45, 37, 29, 21, 13, 5, 28, 20, 12, 4
    };

    /**
     * Picks 48 of the 56 rotated key bits for each round sub-key.
     */
    private static final byte[] COMPRESSION_PERMUTATION = {
            14, 17, 11, 24, 1, 5, 3, 28, 15, 6, 21, 10,
            23, 19, 12, 4, 26, 8, 16, 7, 27, 20, 13, 2,
            41, 52, 31, 37, 47, 55, 30, 40, 51, 45, 33, 48,
            44, 49, 39, 56, 34, 53, 46, 42, 50, 36, 29, 32
    };

    /**
     * These are the left rotations per round; they sum to 28, so each key half is back at its
     * start after round 16.
     */
    private static final byte[] SHIFT_COUNTS = {
            1, 1, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 1
    };

    /**
     * Eight boxes of 4 rows by 16 columns, each entry a value from 0 to 15.
     */
    private static final byte[][][] S_BOXES = {
            {
                    {14, 4, 13, 1, 2, 15, 11, 8, 3, 10, 6, 12, 5, 9, 0, 7},
                    {0, 15, 7, 4, 14, 2, 13, 1, 10, 6, 12, 11, 9, 5, 3, 8},
                    {4, 1, 14, 8, 13, 6, 2, 11, 15, 12, 9, 7, 3, 10, 5, 0},
                    {15, 12, 8, 2, 4, 9, 1, 7, 5, 11, 3, 14, 10, 0, 6, 13}
            },
            {
                    {15, 1, 8, 14, 6, 11, 3, 4, 9, 7, 2, 13, 12, 0, 5, 10},
                    {3, 13, 4, 7, 15, 2, 8, 14, 12, 0, 1, 10, 6, 9, 11, 5},
                    {0, 14, 7, 11, 10, 4, 13, 1, 5, 8, 12, 6, 9, 3, 2, 15},
                    {13, 8, 10, 1, 3, 15, 4, 2, 11, 6, 7, 12, 0, 5, 14, 9}
            },
            {
                    {10, 0, 9, 14, 6, 3, 15, 5, 1, 13, 12, 7, 11, 4, 2, 8},
                    {13, 7, 0, 9, 3, 4, 6, 10, 2, 8, 5, 14, 12, 11, 15, 1},
                    {13, 6, 4, 9, 8, 15, 3, 0, 11, 1, 2, 12, 5, 10, 14, 7},
                    {1, 10, 13, 0, 6, 9, 8, 7, 4, 15, 14, 3, 11, 5, 2, 12}
            },
            {
                    {7, 13, 14, 3, 0, 6, 9, 10, 1, 2, 8, 5, 11, 12, 4, 15},
                    {13, 8, 11, 5, 6, 15, 0, 3, 4, 7, 2, 12, 1, 10, 14, 9},
                    {10, 6, 9, 0, 12, 11, 7, 13, 15, 1, 3, 14, 5, 2, 8, 4},
                    {3, 15, 0, 6, 10, 1, 13, 8, 9, 4, 5, 11, 12, 7, 2, 14}
            },
            {
                    {2, 12, 4, 1, 7, 10, 11, 6, 8, 5, 3, 15, 13, 0, 14, 9},
                    {14, 11, 2, 12, 4, 7, 13, 1, 5, 0, 15, 10, 3, 9, 8, 6},
                    {4, 2, 1, 11, 10, 13, 7, 8, 15, 9, 12, 5, 6, 3, 0, 14},
                    {11, 8, 12, 7, 1, 14, 2, 13, 6, 15, 0, 9, 10, 4, 5, 3}
            },
            {
                    {12, 1, 10, 15, 9, 2, 6, 8, 0, 13, 3, 4, 14, 7, 5, 11},
                    {10, 15, 4, 2, 7, 12, 9, 5, 6, 1, 13, 14, 0, 11, 3, 8},
                    {9, 14, 15, 5, 2, 8, 12, 3, 7, 0, 4, 10, 1, 13, 11, 6},
                    {4, 3, 2, 12, 9, 5, 15, 10, 11, 14, 1, 7, 6, 0, 8, 13}
            },
            {
                    {4, 11, 2, 14, 15, 0, 8, 13, 3, 12, 9, 7, 5, 10, 6, 1},
                    {13, 0, 11, 7, 4, 9, 1, 10, 14, 3, 5, 12, 2, 15, 8, 6},
                    {1, 4, 11, 13, 12, 3, 7, 14, 10, 15, 6, 8, 0, 5, 9, 2},
                    {6, 11, 13, 8, 1, 4, 10, 7, 9, 5, 0, 15, 14, 2, 3, 12}
            },
            {
                    {13, 2, 8, 4, 6, 15, 11, 1, 10, 9, 3, 14, 5, 0, 12, 7},
                    {1, 15, 13, 8, 10, 3, 7, 4, 12, 5, 6, 11, 0, 14, 9, 2},
                    {7, 11, 4, 1, 9, 12, 14, 2, 0, 6, 10, 13, 15, 3, 5, 8},
                    {2, 1, 14, 7, 4, 10, 8, 13, 15, 12, 9, 0, 3, 5, 6, 11}
            }
    };

    // Round sub-keys: 16 rounds, 48 bits each.
    private byte[][] subKeys = new byte[16][48];

    // XORs the first length bytes of mask into target and returns target.
    private static byte[] xor(byte[] target, byte[] mask, int length) {
        // Changes target in place; both callers pass freshly built arrays as target.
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
                // Reads bits 3 down to 0 of bits[0], e.g. 6 gives 0, 1, 1, 0.
                out[i] = (byte) (bits[i / 8] >> 3 - i % 8 & 1);
            }
        } else {
            for (int i = 0; i < bitCount; i++) {
                // Shift binds tighter than &, so this is (bits[i/8] >> (7 - i%8)) & 1; e.g. 0xA0
                // gives 1, 0, 1, 0, 0, 0, 0, 0.
                out[i] = (byte) (bits[i / 8] >> 7 - i % 8 & 1);
            }
        }
        return out;
    }

    // Apply a 1-based permutation table to a (one byte/bit) buffer and
    // return the first `outLen` resulting bits.
    private static byte[] permute(byte[] src, byte[] table, int outLen) {
        byte[] res = new byte[outLen];
        for (int i = 0; i < outLen; i++) {
            // The tables are 1-based, so entry n selects src[n - 1].
            res[i] = src[table[i] - 1];
        }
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
            // The outer bits pick the row and the middle four pick the column, e.g. group 1 0 1 1
            // 0 1 gives row 3 and column 6, and S_BOXES[0][3][6] = 1 becomes bits 0 0 0 1.
            int row = (expanded[groupOffset] << 1) + expanded[groupOffset + 5];
            int column = (expanded[groupOffset + 1] << 3) + (expanded[groupOffset + 2] << 2)
                    + (expanded[groupOffset + 3] << 1) + expanded[groupOffset + 4];
            // six is reused across boxes; each value is unpacked to four bits in the next slot of
            // substituted.
            six[0] = S_BOXES[box][row][column];
            System.arraycopy(toBits(six, 4), 0, substituted, off, 4);
            groupOffset += 6;
            off += 4;
        }
        return permute(substituted, P_BOX, 32);
    }

    // Runs the 16 rounds over one 8-byte block; direction 0 encrypts, 1 decrypts.
    private byte[] crypt(byte[] input, int direction) {
        // out is scratch space for the previous right half during the rounds and the swap, not the
        // result.
        byte[] out = new byte[32];
        byte[] packed = permute(toBits(input, 64), INITIAL_PERMUTATION, 64);
        byte[] left = new byte[32];
        byte[] right = new byte[32];
        System.arraycopy(packed, 0, left, 0, 32);
        System.arraycopy(packed, 32, right, 0, 32);
        // Values other than 0 and 1 skip the rounds entirely.
        if (direction == 0) {
            // Each round makes the new left the old right, and the new right f(right, key) XOR the
            // old left; decryption runs the same rounds with the keys in reverse order.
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
            // Repacks bits most significant first; the subtraction binds tighter than the shift,
            // so bit i lands at 1 << (7 - i % 8) in byte i / 8.
            dst[i / 8] |= permuted[i] << 7 - i % 8;
        }
        return dst;
    }

    // Derives the 16 round sub-keys from the first 8 bytes of key.
    private void makeSubKeys(byte[] key) {
        // key must hold at least 8 bytes; the 56 chosen bits split into halves C and D of 28.
        byte[] permutedKey = permute(toBits(key, 64), KEY_PERMUTATION, 56);
        byte[] c = new byte[28];
        byte[] d = new byte[28];
        System.arraycopy(permutedKey, 0, c, 0, 28);
        System.arraycopy(permutedKey, 28, d, 0, 28);
        for (int i = 0; i < 16; i++) {
            // Rotations accumulate across rounds, since c and d are rotated in place and carried
            // to the next iteration.
            c = rotateLeft(c, 28, SHIFT_COUNTS[i]);
            d = rotateLeft(d, 28, SHIFT_COUNTS[i]);
            System.arraycopy(c, 0, permutedKey, 0, 28);
            System.arraycopy(d, 0, permutedKey, 28, 28);
            // Each round stores a new 48-byte array in subKeys, replacing those from any earlier
            // key.
            this.subKeys[i] = permute(permutedKey, COMPRESSION_PERMUTATION, 48);
        }
    }

    // Rotates a 28-bit key half left by count positions, in place.
    private static byte[] rotateLeft(byte[] data, int size, int count) {
        byte[] temp = new byte[28];
        System.arraycopy(data, 0, temp, 0, 28);
        // An overlapping System.arraycopy within one array behaves as if it went through a
        // temporary copy, so count 2 turns b0..b27 into b2..b27 b0 b1.
        System.arraycopy(data, count, data, 0, 28 - count);
        System.arraycopy(temp, 0, data, 28 - count, count);
        return data;
    }

    /**
     * Encrypts the first 8 bytes of {@code data} with single DES under {@code key}.
     */
    @Override
    public final byte[] encryptBlock(byte[] data, int length, byte[] key, int keyOffset, byte[] iv) {
        byte[] block = new byte[8];
        byte[] out = new byte[8];
        for (int offset = 0; offset < 8; offset += 8) {
            System.arraycopy(data, 0, block, 0, 8);
            // Rebuilds subKeys from the first 8 bytes of key on each call, overwriting those of
            // any earlier call on this instance.
            makeSubKeys(key);
            System.arraycopy(crypt(block, 0), 0, out, 0, 8);
        }
        return out;
    }

    // Decrypts the first 8 bytes of data with single DES under key.
    private byte[] decryptBlock(byte[] data, int length, byte[] key, int keyOffset, byte[] iv) {
        byte[] out = new byte[8];
        for (int offset = 0; offset < 8; offset += 8) {
            makeSubKeys(key);
            byte[] block = new byte[8];
            System.arraycopy(data, 0, block, 0, 8);
            // crypt direction 1 walks the sub-keys from 15 down to 0, undoing encryptBlock for the
            // same key.
            System.arraycopy(crypt(block, 1), 0, out, 0, 8);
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
        byte[] block = new byte[8];
        byte[] encrypted = new byte[length];
        // length must be a multiple of 8 and at most data.length, or the copy of the last block
        // throws; e.g. length 16 runs blocks at offsets 0 and 8, each on its own with no chaining,
        // and length 0 gives an empty array.
        for (int offset = 0; offset < length; offset += 8) {
            System.arraycopy(data, offset, block, 0, 8);
            // encryptBlock and decryptBlock read only bytes 0 to 7 of key, so the middle step
            // needs the second key copied out; each of the three steps rebuilds subKeys.
            c[0] = encryptBlock(block, 8, key, 0, null);
            byte[] secondKey = new byte[8];
            System.arraycopy(key, 8, secondKey, 0, 8);
            c[1] = decryptBlock(c[0], 8, secondKey, 0, null);
            System.arraycopy(encryptBlock(c[1], 8, key, 0, null), 0, encrypted, offset, 8);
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
        byte[] out = new byte[16];
        // Returns 16 bytes whatever length is, undoing encryptTriple block by block for 16 bytes
        // of input.
        for (int offset = 0; offset < 16; offset += 8) {
            // The block copy shrinks from 16 to 8 bytes as offset grows, but decryptBlock reads
            // only its first 8.
            byte[] block = new byte[16 - offset];
            System.arraycopy(data, offset, block, 0, 16 - offset);
            c[0] = decryptBlock(block, 8, key, 0, null);
            byte[] secondKey = new byte[8];
            System.arraycopy(key, 8, secondKey, 0, 8);
            c[1] = encryptBlock(c[0], 8, secondKey, 0, null);
            System.arraycopy(decryptBlock(c[1], 8, key, 0, null), 0, out, offset, 8);
        }
        return out;
    }
}
