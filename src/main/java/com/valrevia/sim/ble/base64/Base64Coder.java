package com.valrevia.sim.ble.base64;

import java.io.IOException;
import java.io.OutputStream;

public class Base64Coder {
    protected final byte[] alphabet;
    protected byte padChar;
    protected final byte[] decodeTable;

    public int encode(byte[] in, int inOff, int inLen, OutputStream out) throws IOException {
        int splitLen = inLen % 3;
        int blockLen = inLen - splitLen;
        int i = inOff;
        while (i < inOff + blockLen) {
            int i1 = (((in[i] & 255) << 16) | ((in[i + 1] & 255) << 8)) | (in[i + 2] & 255);
            out.write(this.alphabet[(i1 >>> 18) & 63]);
            out.write(this.alphabet[(i1 >>> 12) & 63]);
            out.write(this.alphabet[(i1 >>> 6) & 63]);
            out.write(this.alphabet[i1 & 63]);
            i += 3;
        }
        switch (splitLen) {
            case 1:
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
        while (end > 0 && isWhitespace(base64Str.charAt(end - 1))) {
            end--;
        }
        // the last four characters may carry padding and are decoded separately
        int finish = end - 4;
        int next;
        for (int pos = skipWhitespace(base64Str, 0, finish); pos < finish; pos = skipWhitespace(base64Str, next, finish)) {
            byte decBase64 = this.decodeTable[base64Str.charAt(pos++)];
            next = skipWhitespace(base64Str, pos, finish);
            byte decBase642 = this.decodeTable[base64Str.charAt(next++)];
            next = skipWhitespace(base64Str, next, finish);
            byte decBase643 = this.decodeTable[base64Str.charAt(next++)];
            next = skipWhitespace(base64Str, next, finish);
            byte decBase644 = this.decodeTable[base64Str.charAt(next++)];
            if ((decBase64 | decBase642 | decBase643 | decBase644) < 0) {
                throw new IOException("invalid characters encountered in base64 data");
            }
            out.write((decBase64 << 2) | (decBase642 >> 4));
            out.write((decBase642 << 4) | (decBase643 >> 2));
            out.write((decBase643 << 6) | decBase644);
            outLen += 3;
        }
        char first = base64Str.charAt(end - 4);
        char second = base64Str.charAt(end - 3);
        char third = base64Str.charAt(end - 2);
        char fourth = base64Str.charAt(end - 1);
        if (third == this.padChar) {
            byte decBase645 = this.decodeTable[first];
            byte decBase646 = this.decodeTable[second];
            if ((decBase645 | decBase646) < 0) {
                throw new IOException("invalid characters encountered at end of base64 data");
            }
            out.write((decBase645 << 2) | (decBase646 >> 4));
            return outLen + 1;
        } else if (fourth == this.padChar) {
            byte decBase647 = this.decodeTable[first];
            byte decBase648 = this.decodeTable[second];
            byte decBase649 = this.decodeTable[third];
            if ((decBase647 | decBase648 | decBase649) < 0) {
                throw new IOException("invalid characters encountered at end of base64 data");
            }
            out.write((decBase647 << 2) | (decBase648 >> 4));
            out.write((decBase648 << 4) | (decBase649 >> 2));
            return outLen + 2;
        } else {
            byte decBase6410 = this.decodeTable[first];
            byte decBase6411 = this.decodeTable[second];
            byte decBase6412 = this.decodeTable[third];
            byte decBase6413 = this.decodeTable[fourth];
            if ((decBase6410 | decBase6411 | decBase6412 | decBase6413) < 0) {
                throw new IOException("invalid characters encountered at end of base64 data");
            }
            out.write((decBase6410 << 2) | (decBase6411 >> 4));
            out.write((decBase6411 << 4) | (decBase6412 >> 2));
            out.write((decBase6412 << 6) | decBase6413);
            return outLen + 3;
        }
    }

    protected void initDecodeTable() {
        for (int i = 0; i < this.decodeTable.length; i++) {
            this.decodeTable[i] = -1;
        }
        for (int i2 = 0; i2 < this.alphabet.length; i2++) {
            this.decodeTable[this.alphabet[i2]] = (byte) i2;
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
