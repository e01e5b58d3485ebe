/*
 * Stand-in for the card's CA applet: user PIN with a try counter, written keys, key slots by index,
 * certificate files, encryption and signatures, answered from its own state and JDK crypto. The
 * card's SM1, SM2 and ECC algorithms are not in the JDK: AES stands in for SM1 (0x42), and EC
 * P-256 stands in for SM2/ECC keys.
 */
package com.valrevia.card;

import static com.valrevia.card.SimCard.concat;
import static com.valrevia.card.SimCard.sw;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Cipher;

final class CaCardApplet implements CardApplet {
    private static final int TRIES = 3;
    private static final byte[] DEFAULT_KEY = SimCard.hex("404142434445464748494A4B4C4D4E4F");

    /** One key slot: a key pair, a public or private key alone, or a symmetric key. */
    private static final class Slot {
        PublicKey publicKey;
        PrivateKey privateKey;
        byte[] secret;
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, byte[]> writtenKeys = new HashMap<>();
    private final TreeMap<Integer, Slot> slots = new TreeMap<>();
    private final TreeMap<Integer, byte[]> headers = new TreeMap<>();
    private final Map<Integer, byte[]> files = new HashMap<>();
    private final Set<Integer> activeFiles = new HashSet<>();
    private final ByteArrayOutputStream chain = new ByteArrayOutputStream();
    private final ByteArrayOutputStream held = new ByteArrayOutputStream();
    private byte[] userPin;
    private int triesLeft = TRIES;
    private byte[] challenge;
    private byte[] privatePart;
    private int selectedFile = -1;
    private int nextIndex = 1;

    CaCardApplet(byte[] userPin) {
        this.userPin = userPin;
    }

    @Override
    public byte[] process(byte[] apdu) {
        byte[] data = Arrays.copyOfRange(apdu, Math.min(5, apdu.length), apdu.length);
        int p1 = apdu[2] & 0xFF;
        int p2 = apdu[3] & 0xFF;
        try {
            switch (apdu[1]) {
                case (byte) 0xD4:
                    writtenKeys.put(p1, data);
                    return sw(0x9000);
                case 0x73:
                    return concat(indexes(slots.keySet()), sw(0x9000));
                case 0x72:
                    ByteArrayOutputStream list = new ByteArrayOutputStream();
                    for (int id : headers.keySet()) {
                        if (activeFiles.contains(id) && (id >> 8) == 0xCA) {
                            list.write(new byte[] {(byte) 0xCA, (byte) id});
                        }
                    }
                    return concat(list.toByteArray(), sw(0x9000));
                case (byte) 0xE4:
                    if (p1 == 2) {
                        return slots.remove(data[0] & 0xFF) == null ? sw(0x6A88) : sw(0x9000);
                    }
                    int id = fileId(data, 0);
                    if (!headers.containsKey(id)) {
                        return sw(0x6A82);
                    }
                    if (p1 == 1) {
                        activeFiles.add(id);
                    } else {
                        activeFiles.remove(id);
                    }
                    return sw(0x9000);
                case 0x20:
                    return checkPin(data);
                case 0x2E:
                    if (apdu[0] == 4) {
                        return reload(data);
                    }
                    int sep = userPin.length;
                    if (data.length <= sep || data[sep] != (byte) 0xFF) {
                        return sw(0x6A80);
                    }
                    byte[] answer = checkPin(Arrays.copyOf(data, sep));
                    if (answer[0] == (byte) 0x90) {
                        userPin = Arrays.copyOfRange(data, sep + 1, data.length);
                    }
                    return answer;
                case (byte) 0x84:
                    challenge = new byte[8];
                    random.nextBytes(challenge);
                    return concat(challenge, sw(0x9000));
                case 0x58:
                    return importKey(p1, p2, data);
                case 0x59:
                    Slot slot = slots.get(p1);
                    return slot == null ? sw(0x6A88) : concat(info(p1, slot), sw(0x9000));
                case 0x40:
                    return generate(p1, p2);
                case (byte) 0xE0:
                    int newId = fileId(data, 0);
                    headers.put(newId, data);
                    files.put(newId, new byte[fileId(data, 5)]);
                    activeFiles.add(newId);
                    return sw(0x9000);
                case (byte) 0xA4:
                    selectedFile = fileId(data, 0);
                    if (!headers.containsKey(selectedFile)) {
                        selectedFile = -1;
                        return sw(0x6A82);
                    }
                    return concat(headers.get(selectedFile), sw(0x9000));
                case (byte) 0xD6:
                case (byte) 0xB0:
                    byte[] file = files.get(selectedFile);
                    if (file == null) {
                        return sw(0x6986);
                    }
                    int offset = p1 << 8 | p2;
                    int length = apdu[1] == (byte) 0xD6 ? data.length : (apdu[4] == 0 ? 256 : apdu[4] & 0xFF);
                    if (offset + length > file.length) {
                        return sw(0x6B00);
                    }
                    if (apdu[1] == (byte) 0xD6) {
                        System.arraycopy(data, 0, file, offset, length);
                        return sw(0x9000);
                    }
                    return concat(Arrays.copyOfRange(file, offset, offset + length), sw(0x9000));
                case 0x41:
                case 0x42:
                    return symmetric(apdu[1] == 0x42, p1 == 1, p2 == 1, data);
                case 0x5D:
                case 0x5A:
                    Slot keys = slots.get(p1);
                    if (keys == null) {
                        return sw(0x6A88);
                    }
                    chain.write(data);
                    boolean more = apdu[1] == 0x5A ? p2 == 1 : (p2 & 0x40) != 0;
                    if (more) {
                        return sw(0x9000);
                    }
                    byte[] input = chain.toByteArray();
                    chain.reset();
                    if (apdu[1] == 0x5A) {
                        Signature signer = Signature.getInstance(signatureAlgorithm(keys.privateKey));
                        signer.initSign(keys.privateKey);
                        signer.update(input);
                        return concat(signer.sign(), sw(0x9000));
                    }
                    boolean decrypt = (p2 & 1) == 1;
                    Key rsaKey = decrypt ? keys.privateKey : keys.publicKey;
                    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    rsa.init(decrypt ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE, rsaKey);
                    // data longer than one RSA block goes block by block
                    int size = (((RSAKey) rsaKey).getModulus().bitLength() + 7) / 8;
                    int block = decrypt ? size : size - 11;
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    for (int at = 0; at == 0 || at < input.length; at += block) {
                        out.write(rsa.doFinal(Arrays.copyOfRange(input, at, Math.min(input.length, at + block))));
                    }
                    return concat(out.toByteArray(), sw(0x9000));
                case 0x5C:
                    held.write(data);
                    return sw(0x9000);
                case 0x5B:
                    Slot verifier = slots.get(p1);
                    if (verifier == null || verifier.publicKey == null) {
                        return sw(0x6A88);
                    }
                    chain.write(data);
                    if (p2 == 1 || p2 == 2) {
                        return sw(0x9000);
                    }
                    byte[] signature = chain.toByteArray();
                    chain.reset();
                    boolean ok = EcdsaCardApplet.verify(signatureAlgorithm(verifier.publicKey),
                            verifier.publicKey, held.toByteArray(), signature);
                    held.reset();
                    return new byte[] {(byte) (ok ? 1 : 0), (byte) 0x90, 0};
                default:
                    return sw(0x6D00);
            }
        } catch (Exception e) {
            chain.reset();
            return sw(0x6F00);
        }
    }

    private static int fileId(byte[] data, int at) {
        return (data[at] & 0xFF) << 8 | (data[at + 1] & 0xFF);
    }

    private static byte[] indexes(Set<Integer> ids) {
        byte[] out = new byte[ids.size()];
        int i = 0;
        for (int id : ids) {
            out[i++] = (byte) id;
        }
        return out;
    }

    private static String signatureAlgorithm(Key key) {
        return "RSA".equals(key.getAlgorithm()) ? "SHA256withRSA" : "SHA256withECDSA";
    }

    private byte[] checkPin(byte[] given) {
        if (triesLeft == 0) {
            return sw(0x6983);
        }
        if (Arrays.equals(userPin, given)) {
            triesLeft = TRIES;
            return sw(0x9000);
        }
        triesLeft--;
        return triesLeft == 0 ? sw(0x6983) : sw(0x63C0 | triesLeft);
    }

    /** 04 2E 01 00: the first four bytes of 042E010004800000 under DES with the session key. */
    private byte[] reload(byte[] data) throws Exception {
        if (challenge == null) {
            return sw(0x6985);
        }
        byte[] key = concat(DEFAULT_KEY, Arrays.copyOf(DEFAULT_KEY, 8));
        byte[] session = SimCard.crypt("DESede/ECB/NoPadding", "DESede", key, Cipher.ENCRYPT_MODE, null, challenge);
        challenge = null;
        byte[] expected = SimCard.crypt("DES/ECB/NoPadding", "DES", session, Cipher.ENCRYPT_MODE, null,
                SimCard.hex("042E010004800000"));
        if (!Arrays.equals(Arrays.copyOf(expected, 4), data)) {
            return sw(0x6982);
        }
        triesLeft = TRIES;
        return sw(0x9000);
    }

    /** 0x41 with key 3 as DES or two-key DESede; 0x42 with key 3 under AES. IV first for CBC. */
    private byte[] symmetric(boolean sm1, boolean decrypt, boolean cbc, byte[] data) throws Exception {
        byte[] key = writtenKeys.get(3);
        if (key == null) {
            return sw(0x6A88);
        }
        String algorithm = sm1 ? "AES" : key.length == 8 ? "DES" : "DESede";
        if ("DESede".equals(algorithm) && key.length == 16) {
            key = concat(key, Arrays.copyOf(key, 8));
        }
        int ivLength = sm1 ? 16 : 8;
        byte[] iv = cbc ? Arrays.copyOf(data, ivLength) : null;
        byte[] body = cbc ? Arrays.copyOfRange(data, ivLength, data.length) : data;
        if (body.length % ivLength != 0) {
            return sw(0x6700);
        }
        byte[] out = SimCard.crypt(algorithm + (cbc ? "/CBC/NoPadding" : "/ECB/NoPadding"), algorithm, key,
                decrypt ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE, iv, body);
        return concat(out, sw(0x9000));
    }

    private byte[] generate(int p1, int p2) throws Exception {
        KeyPair pair;
        if (p2 == 1) {
            pair = EcdsaCardApplet.generate(random);
        } else {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(p1 == 2 ? 2048 : 1024, random);
            pair = generator.generateKeyPair();
        }
        int index = store(pair.getPublic(), pair.getPrivate(), null)[0] & 0xFF;
        return concat(info(index, slots.get(index)), sw(0x9000));
    }

    /** 00 58: symmetric (FF 02), EC public (xx 03), RSA private in two parts (FF 10, FF 30), public (xx 01). */
    private byte[] importKey(int p1, int p2, byte[] data) throws Exception {
        KeyFactory rsa = KeyFactory.getInstance("RSA");
        switch (p2) {
            case 0x02:
                return store(null, null, data);
            case 0x03:
                return store(EcdsaCardApplet.decode(concat(new byte[] {4}, data)), null, null);
            case 0x10:
                privatePart = data;
                return sw(0x9000);
            case 0x30:
                if (privatePart == null) {
                    return sw(0x6985);
                }
                byte[] key = concat(privatePart, data);
                privatePart = null;
                return store(null, rsa.generatePrivate(new RSAPrivateKeySpec(
                        new BigInteger(1, Arrays.copyOf(key, 128)),
                        new BigInteger(1, Arrays.copyOfRange(key, 128, key.length)))), null);
            case 0x01:
                if (data.length == 64 || data.length == 65) {
                    return store(EcdsaCardApplet.decode(data.length == 65 ? data : concat(new byte[] {4}, data)),
                            null, null);
                }
                BigInteger e = data.length > 128 ? new BigInteger(1, Arrays.copyOfRange(data, 128, data.length))
                        : BigInteger.valueOf(65537);
                return store(rsa.generatePublic(new RSAPublicKeySpec(
                        new BigInteger(1, Arrays.copyOf(data, 128)), e)), null, null);
            default:
                return sw(0x6A86);
        }
    }

    /** Puts the keys in a new slot and answers with its index. */
    private byte[] store(PublicKey publicKey, PrivateKey privateKey, byte[] secret) {
        Slot slot = new Slot();
        slot.publicKey = publicKey;
        slot.privateKey = privateKey;
        slot.secret = secret;
        slots.put(nextIndex, slot);
        return new byte[] {(byte) nextIndex++, (byte) 0x90, 0};
    }

    /** C0 01 index, then C1 (RSA modulus) and C2 (exponent), or C3 40 (EC point X Y). */
    private static byte[] info(int index, Slot slot) {
        byte[] head = {(byte) 0xC0, 1, (byte) index};
        if (slot.publicKey instanceof ECPublicKey) {
            byte[] point = EcdsaCardApplet.encode(slot.publicKey);
            return concat(head, new byte[] {(byte) 0xC3, 0x40}, Arrays.copyOfRange(point, 1, 65));
        }
        BigInteger modulus = slot.publicKey instanceof RSAPublicKey
                ? ((RSAPublicKey) slot.publicKey).getModulus()
                : slot.privateKey instanceof RSAPrivateKey ? ((RSAPrivateKey) slot.privateKey).getModulus() : null;
        if (modulus == null) {
            return head;
        }
        byte[] n = SimCard.unsigned(modulus, modulus.bitLength() > 1024 ? 256 : 128);
        byte[] tag = n.length == 256 ? new byte[] {(byte) 0xC1, (byte) 0x82, 1, 0}
                : new byte[] {(byte) 0xC1, (byte) 0x81, (byte) 0x80};
        byte[] out = concat(head, tag, n);
        if (slot.publicKey instanceof RSAPublicKey) {
            out = concat(out, new byte[] {(byte) 0xC2, 4},
                    SimCard.unsigned(((RSAPublicKey) slot.publicKey).getPublicExponent(), 4));
        }
        return out;
    }
}
