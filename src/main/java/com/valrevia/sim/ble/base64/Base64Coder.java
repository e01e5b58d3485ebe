/*
 * Encodes bytes with a 64-symbol alphabet, four symbols for every three input bytes, with padChar
 * filling a short final group, and decodes such text back. Decoding looks each character up in
 * decodeTable, where -1 marks anything outside the alphabet; the constructor must fill alphabet
 * before initDecodeTable builds that table.
 */
package com.valrevia.sim.ble.base64;

import java.io.IOException;
import java.io.OutputStream;

public class Base64Coder {
    protected final byte[] alphabet;
    protected byte padChar;
    protected final byte[] decodeTable;

    public int encode(byte[] in, int inOff, int inLen, OutputStream out) throws IOException {
        // Full three-byte groups go through the loop, and the 0, 1 or 2 leftover bytes are padded
        // afterwards; e.g. inLen 5 gives blockLen 3 and splitLen 2, and the return is 4 + 4 = 8
        // symbols.
        int splitLen = inLen % 3;
        int blockLen = inLen - splitLen;
        int i = inOff;
        while (i < inOff + blockLen) {
            // Packs three bytes into 24 bits cut into four 6-bit indexes, e.g. 0x01 0x02 0x03 give
            // 0x010203 and indexes 0, 16, 8, 3.
            int triple = (((in[i] & 255) << 16) | ((in[i + 1] & 255) << 8)) | (in[i + 2] & 255);
            out.write(this.alphabet[(triple >>> 18) & 63]);
            out.write(this.alphabet[(triple >>> 12) & 63]);
            out.write(this.alphabet[(triple >>> 6) & 63]);
            out.write(this.alphabet[triple & 63]);
            i += 3;
        }
        switch (splitLen) {
            case 1:
                // One leftover byte gives its top six bits, then its low two bits moved to the top
                // of a six-bit index, then two pad symbols.
                out.write(this.alphabet[(in[inOff + blockLen] & 255) >>> 2]);
                out.write(this.alphabet[((in[inOff + blockLen] & 255) << 4) & 63]);
                out.write(this.padChar);
                out.write(this.padChar);
                break;
            case 2:
                out.write(this.alphabet[(in[inOff + blockLen] & 255) >>> 2]);
                out.write(this.alphabet[(((in[inOff + blockLen] & 255) << 4) | ((in[(inOff + blockLen) + 1] & 255) >>> 4)) & 63]);
                out.write(this.alphabet[((in[(inOff + blockLen) + 1] & 255) << 2) & 63]);
                out.write(this.padChar);
                break;
        }
        return (splitLen != 0 ? 4 : 0) + (blockLen / 3 * 4);
    }

    public int decode(String base64Str, OutputStream out) throws IOException {
        int outLen = 0;
        int end = base64Str.length();
        // Trailing whitespace is dropped so the final quartet is the last four real characters; if
        // fewer than four remain, charAt throws.
        while (end > 0 && isWhitespace(base64Str.charAt(end - 1))) {
            end--;
        }
        // the last four characters may carry padding and are decoded separately
        int finish = end - 4;
        int next;
        // Whitespace between characters of a group is skipped only before finish, so the final
        // quartet is read as four raw characters.
        for (int pos = skipWhitespace(base64Str, 0, finish); pos < finish; pos = skipWhitespace(base64Str, next, finish)) {
            // Characters at 128 or above index past the 128-entry table and throw.
            byte b1 = this.decodeTable[base64Str.charAt(pos++)];
            next = skipWhitespace(base64Str, pos, finish);
            byte b2 = this.decodeTable[base64Str.charAt(next++)];
            next = skipWhitespace(base64Str, next, finish);
            byte b3 = this.decodeTable[base64Str.charAt(next++)];
            next = skipWhitespace(base64Str, next, finish);
            byte b4 = this.decodeTable[base64Str.charAt(next++)];
            // Valid table entries are 0 to 63, so any -1 makes the OR negative; a pad symbol
            // inside the loop fails here as well.
            if ((b1 | b2 | b3 | b4) < 0) {
                throw new IOException("invalid characters encountered in base64 data");
            }
            // write keeps only the low eight bits, so indexes 0, 16, 8, 3 give 1, 258 and 515,
            // stored as 0x01, 0x02, 0x03.
            out.write((b1 << 2) | (b2 >> 4));
            out.write((b2 << 4) | (b3 >> 2));
            out.write((b3 << 6) | b4);
            outLen += 3;
        }
        char first = base64Str.charAt(end - 4);
        char second = base64Str.charAt(end - 3);
        char third = base64Str.charAt(end - 2);
        char fourth = base64Str.charAt(end - 1);
        // A pad in the third position means one output byte, and the fourth character is not
        // checked; a pad only in the fourth means two bytes.
        if (third == this.padChar) {
            byte b1 = this.decodeTable[first];
            byte b2 = this.decodeTable[second];
            if ((b1 | b2) < 0) {
                throw new IOException("invalid characters encountered at end of base64 data");
            }
            out.write((b1 << 2) | (b2 >> 4));
            return outLen + 1;
        } else if (fourth == this.padChar) {
            byte b1 = this.decodeTable[first];
            byte b2 = this.decodeTable[second];
            byte b3 = this.decodeTable[third];
            if ((b1 | b2 | b3) < 0) {
                throw new IOException("invalid characters encountered at end of base64 data");
            }
            out.write((b1 << 2) | (b2 >> 4));
            out.write((b2 << 4) | (b3 >> 2));
            return outLen + 2;
        } else {
            byte b1 = this.decodeTable[first];
            byte b2 = this.decodeTable[second];
            byte b3 = this.decodeTable[third];
            byte b4 = this.decodeTable[fourth];
            if ((b1 | b2 | b3 | b4) < 0) {
                throw new IOException("invalid characters encountered at end of base64 data");
            }
            out.write((b1 << 2) | (b2 >> 4));
            out.write((b2 << 4) | (b3 >> 2));
            out.write((b3 << 6) | b4);
            return outLen + 3;
        }
    }

    protected void initDecodeTable() {
        for (int i = 0; i < this.decodeTable.length; i++) {
            this.decodeTable[i] = -1;
        }
        for (int i = 0; i < this.alphabet.length; i++) {
            // Maps each alphabet byte back to its index; every other entry keeps -1 as the invalid
            // marker.
            this.decodeTable[this.alphabet[i]] = (byte) i;
        }
    }

    public Base64Coder() {
        this.alphabet = new byte[]{65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 43, 47};
        this.padChar = 61;
        this.decodeTable = new byte[128];
        initDecodeTable();
    }

    private static boolean isWhitespace(char c) {
        return c == '\n' || c == '\r' || c == '\t' || c == ' ';
    }

    private int skipWhitespace(String data, int pos, int len) {
        while (pos < len && isWhitespace(data.charAt(pos))) {
            pos++;
        }
        return pos;
    }
}
