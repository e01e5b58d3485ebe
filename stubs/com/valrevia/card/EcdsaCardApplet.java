/*
 * Stand-in for the card's ECDSA applet. The card's own curve is not in the JDK: this stand-in uses
 * EC P-256 (secp256r1) from the JDK instead. Keys are 65-byte uncompressed points (04 X Y).
 */
package com.valrevia.card;

import static com.valrevia.card.SimCard.concat;
import static com.valrevia.card.SimCard.sw;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

final class EcdsaCardApplet implements CardApplet {
    private KeyPair keyPair;
    private PublicKey imported;
    private byte[] held;

    @Override
    public byte[] process(byte[] apdu) {
        byte[] data = Arrays.copyOfRange(apdu, Math.min(5, apdu.length), apdu.length);
        try {
            switch (apdu[1]) {
                case (byte) 0xA1:
                    keyPair = generate(new SecureRandom());
                    return concat(encode(keyPair.getPublic()), sw(0x9000));
                case 0x59:
                    return keyPair == null ? sw(0x6985) : concat(encode(keyPair.getPublic()), sw(0x9000));
                case (byte) 0xA3:
                case 0x42:
                    if (keyPair == null) {
                        return sw(0x6985);
                    }
                    return concat(sign(algorithm(apdu[1] == 0x42), keyPair.getPrivate(), data), sw(0x9000));
                case (byte) 0xA5:
                    held = data;
                    return sw(0x9000);
                case (byte) 0xA6:
                case 0x43:
                    PublicKey key = imported != null ? imported : keyPair == null ? null : keyPair.getPublic();
                    if (key == null || held == null) {
                        return sw(0x6985);
                    }
                    boolean ok = verify(algorithm(apdu[1] == 0x43), key, held, data);
                    return new byte[] {(byte) (ok ? 1 : 0), (byte) 0x90, 0};
                case 0x58:
                    if (data.length != 65 || data[0] != 4) {
                        return sw(0x6A80);
                    }
                    imported = decode(data);
                    return sw(0x9000);
                default:
                    return sw(0x6D00);
            }
        } catch (Exception e) {
            return sw(0x6F00);
        }
    }

    private static String algorithm(boolean withoutHash) {
        return withoutHash ? "NONEwithECDSA" : "SHA256withECDSA";
    }

    static KeyPair generate(SecureRandom random) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"), random);
        return generator.generateKeyPair();
    }

    static byte[] sign(String algorithm, PrivateKey key, byte[] data) throws Exception {
        Signature signature = Signature.getInstance(algorithm);
        signature.initSign(key);
        signature.update(data);
        return signature.sign();
    }

    static boolean verify(String algorithm, PublicKey key, byte[] data, byte[] sig) throws Exception {
        Signature signature = Signature.getInstance(algorithm);
        signature.initVerify(key);
        signature.update(data);
        try {
            return signature.verify(sig);
        } catch (java.security.SignatureException e) {
            return false;
        }
    }

    /** 04 X Y, each coordinate 32 bytes. */
    static byte[] encode(PublicKey key) {
        ECPoint w = ((ECPublicKey) key).getW();
        return concat(new byte[] {4}, SimCard.unsigned(w.getAffineX(), 32), SimCard.unsigned(w.getAffineY(), 32));
    }

    static PublicKey decode(byte[] point) throws Exception {
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(point, 1, 33)),
                new BigInteger(1, Arrays.copyOfRange(point, 33, 65)));
        return KeyFactory.getInstance("EC").generatePublic(
                new ECPublicKeySpec(w, parameters.getParameterSpec(ECParameterSpec.class)));
    }
}
