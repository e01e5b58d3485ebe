/*
 * Stand-in for the card's Bitcoin wallet applet. The wallet's curve, secp256k1, is not in the JDK:
 * this stand-in uses EC P-256 (secp256r1) instead. Each derivation path gets its own key pair,
 * made on first use and kept with the seed until the next setup.
 */
package com.valrevia.card;

import static com.valrevia.card.SimCard.concat;
import static com.valrevia.card.SimCard.sw;

import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

final class BitcoinCardApplet implements CardApplet {
    private static final int TRIES = 3;

    private final Map<String, KeyPair> keys = new HashMap<>();
    private byte[] seed;
    private byte[] pin;
    private int triesLeft = TRIES;
    private boolean verified;

    @Override
    public byte[] process(byte[] apdu) {
        byte[] data = Arrays.copyOfRange(apdu, Math.min(5, apdu.length), apdu.length);
        try {
            switch (apdu[1]) {
                case 0x20:
                    seed = Arrays.copyOfRange(data, 3, 3 + (data[2] & 0xFF));
                    int at = 3 + seed.length;
                    pin = Arrays.copyOfRange(data, at + 1, at + 1 + (data[at] & 0xFF));
                    triesLeft = TRIES;
                    verified = false;
                    keys.clear();
                    return sw(0x9000);
                case 0x22:
                    return checkPin(data);
                case 0x2E:
                    if (pin == null || data.length <= pin.length || data[pin.length] != (byte) 0xFF) {
                        return sw(0x6A80);
                    }
                    byte[] answer = checkPin(Arrays.copyOf(data, pin.length));
                    if (verified) {
                        pin = Arrays.copyOfRange(data, pin.length + 1, data.length);
                    }
                    return answer;
                case 0x40:
                case 0x4E:
                case 0x4F:
                    if (!verified) {
                        return sw(0x6982);
                    }
                    int pathLen = 1 + 4 * (data[0] & 0xFF);
                    byte[] path = Arrays.copyOf(data, pathLen);
                    KeyPair pair = keysFor(path);
                    if (apdu[1] == 0x40) {
                        byte[] point = EcdsaCardApplet.encode(pair.getPublic());
                        // The address here is the hex of SHA-256 over the point, cut to 20 bytes;
                        // a Bitcoin address instead hashes the key with SHA-256 then RIPEMD-160
                        // and encodes it in Base58Check or Bech32.
                        byte[] address = HexFormat.of().formatHex(
                                MessageDigest.getInstance("SHA-256").digest(point), 0, 20).getBytes();
                        return concat(new byte[] {(byte) point.length}, point,
                                new byte[] {(byte) address.length}, address, sw(0x9000));
                    }
                    byte[] hash = Arrays.copyOfRange(data, pathLen + 1, pathLen + 1 + (data[pathLen] & 0xFF));
                    if (apdu[1] == 0x4E) {
                        return concat(EcdsaCardApplet.sign("NONEwithECDSA", pair.getPrivate(), hash), sw(0x9000));
                    }
                    int at2 = pathLen + 1 + hash.length;
                    byte[] sig = Arrays.copyOfRange(data, at2 + 1, at2 + 1 + (data[at2] & 0xFF));
                    boolean ok = EcdsaCardApplet.verify("NONEwithECDSA", pair.getPublic(), hash, sig);
                    return new byte[] {(byte) (ok ? 1 : 0), (byte) 0x90, 0};
                default:
                    return sw(0x6D00);
            }
        } catch (Exception e) {
            return sw(0x6F00);
        }
    }

    private byte[] checkPin(byte[] given) {
        if (pin == null) {
            return sw(0x6985);
        }
        verified = triesLeft > 0 && Arrays.equals(pin, given);
        if (verified) {
            triesLeft = TRIES;
            return sw(0x9000);
        }
        triesLeft = Math.max(0, triesLeft - 1);
        return sw(0x6300 | triesLeft);
    }

    private KeyPair keysFor(byte[] path) throws Exception {
        String key = HexFormat.of().formatHex(path);
        if (!keys.containsKey(key)) {
            // Keys here are random and unrelated to the seed, so setting up the same seed again
            // gives new keys, whereas a Bitcoin wallet derives them from the seed.
            keys.put(key, EcdsaCardApplet.generate(new SecureRandom()));
        }
        return keys.get(key);
    }
}
