/*
 * Drives a smart-card style applet over a ValreviaSim link by building ISO 7816 command APDUs
 * (CLA, INS, P1, P2, Lc, data) and sending each one through sim.wirteSync. Most public methods
 * first require a non-null sim and ValreviaSim.getConnectionState() equal to 16, throwing
 * BleStateException otherwise or when the response is null. A failed status word (the last two
 * response bytes) becomes an AppletStateException, or a PinException for PIN retry outcomes.
 * Payloads over 255 bytes are cut into 255-byte blocks whose P1/P2 flags mark their position, and
 * 61xx responses are completed with GET RESPONSE and concatenated. The only mutable state is the
 * challenge field written by reloadPin.
 */
package com.valrevia.applet;

import com.valrevia.exception.AppletStateException;
import com.valrevia.exception.BleStateException;
import com.valrevia.exception.PinException;
import com.valrevia.sim.crypto.SdkBootstrap;
import com.valrevia.sim.security.BlockCipherApi;
import com.valrevia.sim.sdk.ValreviaSim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SimApduClient {
    /**
     * Hex key that reloadPin parses and passes to cipher.encryptTriple to turn the card challenge
     * into a session key; nothing else reads it.
     */
    private String defaultKeyHex = "404142434445464748494A4B4C4D4E4F";
    /**
     * Transport for every command; the connection guards treat null the same as a dropped link and
     * throw BleStateException.
     */
    private ValreviaSim sim;
    /**
     * Block cipher used only inside reloadPin, first to derive the session key and then to encrypt
     * the PIN block under it.
     */
    private BlockCipherApi cipher = new SdkBootstrap();
    /**
     * Hex text of the 8 challenge bytes from the most recent reloadPin call; each call overwrites
     * it, and only reloadPin reads it.
     */
    private String challenge;

    /**
     * Stores the connection without sending anything, so the first command goes out on the first
     * method call.
     */
    public SimApduClient(ValreviaSim sim) {
        this.sim = sim;
    }

    /**
     * Sends one fixed SELECT-by-name command (header 00 A4 04 00) and returns true only when
     * BitcoinApplet.isSuccessResponse accepts the reply; any other status is thrown with its
     * status word, so the method never returns false.
     */
    public final boolean selectCaApplet()
            throws AppletStateException, BleStateException {
        if ((sim == null)
                || (ValreviaSim.getConnectionState() != 16)) {
            throw new BleStateException("ble sim is disconnected!");
        }
        byte[] cmd = BitcoinApplet.parseHexString("00A404000ED196300077110010000000020101");
        // wirteSync returns the raw response including the trailing status word; a null return
        // means no reply came back and is reported as a link fault rather than an applet error.
        byte[] sback = sim.wirteSync(cmd);
        if (sback == null) {
            throw new BleStateException("sim back is null");
        }

        if (BitcoinApplet.isSuccessResponse(sback)) {
            return true;
        }
        throw buildStateException("selectCaApplet Unable to access ca applet", sback);
    }

    /**
     * Writes a key with command 80 D4, where P1 is the key id and the key bytes are the data.
     * Returns normally on success and otherwise throws an AppletStateException built from the
     * status word.
     */
    public final void writeKey(int id, byte[] key) throws AppletStateException {
        byte[] cmd = new byte[5 + key.length];
        cmd[0] = ((byte) 128);
        cmd[1] = ((byte) 212);
        // The int id is narrowed to one byte, so only ids 0 to 255 are distinct; 256 would be sent
        // as 0.
        cmd[2] = ((byte) id);
        cmd[3] = ((byte) 0);
        // Lc is one byte, so the key must be at most 255 bytes; a 256-byte key would be announced
        // as length 0.
        cmd[4] = ((byte) key.length);
        System.arraycopy(key, 0, cmd, 5, key.length);

        byte[] sback = sim.wirteSync(cmd);

        if (BitcoinApplet.isSuccessResponse(sback))
            return;
        throw buildStateException("writeKey", sback);
    }

    /**
     * Lists key ids with command 00 73 00 00 and Le 0. Each data byte before the status word is
     * one id, read as unsigned; a reply of 01 05 FF 90 00 gives [1, 5, 255]. Returns a raw List of
     * Integer.
     */
    public final List getKeyList() throws BleStateException, AppletStateException {
        byte[] cmd = new byte[5];
        cmd[0] = 0;
        cmd[1] = 115;
        cmd[2] = 0;
        cmd[3] = 0;
        cmd[4] = 0;

        // The command is built before the guard, but nothing is sent until the connection is
        // confirmed.
        if ((sim == null) || (ValreviaSim.getConnectionState() != 16)) {
            throw new BleStateException("ble sim is disconnected!");
        }

        byte[] sback = sim.wirteSync(cmd);
        if (sback == null) {
            throw new BleStateException("sim back is null");
        }
        if (BitcoinApplet.isSuccessResponse(sback)) {
            // Drops the two status-word bytes; a reply holding only a status word gives an empty
            // list.
            byte[] ids = new byte[sback.length - 2];
            System.arraycopy(sback, 0, ids, 0, ids.length);

            List idlist = new ArrayList<>();
            for (int i = 0; i < ids.length; i++) {
                // Masking with 0xFF turns signed bytes into 0–255, so byte -1 becomes 255 instead
                // of -1.
                idlist.add(Integer.valueOf(0xFF & ids[i]));
            }
            return idlist;
        }

        // The error text carries only the two status bytes in hex; this path does not fill the
        // exception's stateCode fields.
        byte[] stateCode = new byte[2];
        System.arraycopy(sback, sback.length - 2, stateCode, 0, stateCode.length);

        throw new AppletStateException("sim back is:" + BitcoinApplet.bytesToHex(stateCode));
    }

    /**
     * Reads key states with command 00 72 00 00 and Le 0. The data is taken as two-byte pairs and
     * only the second byte of each pair is kept. Data 01 00 02 01 gives [0, 1]; an odd final byte
     * is dropped because ids.length / 2 rounds down.
     */
    public final List getKeyStates()
            throws BleStateException, AppletStateException {
        byte[] cmd = new byte[5];
        cmd[0] = 0;
        cmd[1] = 114;
        cmd[2] = 0;
        cmd[3] = 0;
        cmd[4] = 0;

        if ((sim == null) || (ValreviaSim.getConnectionState() != 16)) {
            throw new BleStateException("ble sim is disconnected!");
        }

        byte[] sback = sim.wirteSync(cmd);
        if (sback == null) {
            throw new BleStateException("sim back is null");
        }
        if (BitcoinApplet.isSuccessResponse(sback)) {
            byte[] ids = new byte[sback.length - 2];
            System.arraycopy(sback, 0, ids, 0, ids.length);
            List idlist = new ArrayList<>();
            for (int i = 0; i < ids.length / 2; i++) {
                // Index 1 + 2i picks the second byte of pair i: 1, 3, 5 and so on.
                idlist.add(Integer.valueOf(0xFF & ids[(1 + (i << 1))]));
            }
            return idlist;
        }

        byte[] stateCode = new byte[2];
        System.arraycopy(sback, sback.length - 2, stateCode, 0, stateCode.length);

        throw new AppletStateException("sim back is:" + BitcoinApplet.bytesToHex(stateCode));
    }

    /**
     * Deletes one key with command 80 E4, P1 2 and a single data byte holding the id. This shares
     * INS 0xE4 with setKeyActive, and P1 tells the two apart. Returns true on success and throws
     * otherwise.
     */
    public final boolean deleteKey(int id) throws AppletStateException, BleStateException {
        byte[] cmd = new byte[6];
        cmd[0] = ((byte) 128);
        cmd[1] = ((byte) 228);
        cmd[2] = ((byte) 2);
        cmd[3] = ((byte) 0);
        cmd[4] = ((byte) 1);
        cmd[5] = ((byte) id);

        if ((sim == null) || (ValreviaSim.getConnectionState() != 16)) {
            throw new BleStateException("ble sim is disconnected!");
        }
        byte[] sback = sim.wirteSync(cmd);
        if (sback == null) {
            throw new BleStateException("sim back is null");
        }
        if (BitcoinApplet.isSuccessResponse(sback)) {
            return true;
        }
        byte[] stateCode = new byte[2];
        System.arraycopy(sback, sback.length - 2, stateCode, 0, stateCode.length);

        throw new AppletStateException("sim back is:" + BitcoinApplet.bytesToHex(stateCode));

    }

    /**
     * Enables or disables a key with command 80 E4, P1 1 for active or 0 for inactive, and a
     * two-byte id. Only id[0] and id[1] are sent; a shorter array makes arraycopy throw
     * IndexOutOfBoundsException before anything is sent.
     */
    public final boolean setKeyActive(byte[] id, boolean active) throws AppletStateException, BleStateException {
        byte[] cmd = new byte[7];
        cmd[0] = ((byte) 128);
        cmd[1] = ((byte) 228);
        if (active)
            cmd[2] = 1;
        else {
            cmd[2] = 0;
        }
        cmd[3] = 0;
        cmd[4] = 2;
        System.arraycopy(id, 0, cmd, 5, 2);

        if ((sim == null) || (ValreviaSim.getConnectionState() != 16)) {
            throw new BleStateException("ble sim is disconnected!");
        }
        byte[] sback = sim.wirteSync(cmd);
        if (sback == null) {
            throw new BleStateException("sim back is null");
        }
        if (BitcoinApplet.isSuccessResponse(sback)) {
            return true;
        }
        byte[] stateCode = new byte[2];
        System.arraycopy(sback, sback.length - 2, stateCode, 0, stateCode.length);

        throw new AppletStateException("sim back is:" + BitcoinApplet.bytesToHex(stateCode));

    }

    /**
     * Presents a PIN with VERIFY (00 20 00 00) and the PIN bytes as data. Success returns true.
     * Status 6983 gives a PinException with zero tries left, SW1 0x63 gives a PinException
     * carrying the remaining tries, and any other status gives an AppletStateException holding the
     * raw and hex status word.
     */
    public final boolean verifyPin(byte[] pin)
            throws BleStateException, PinException, AppletStateException {
        byte[] cmd = new byte[5 + pin.length];
        cmd[0] = ((byte) 0);
        cmd[1] = ((byte) 32);
        cmd[2] = ((byte) 0);
        cmd[3] = ((byte) 0);
        // Lc is the PIN length, so a PIN longer than 255 bytes would be announced with a wrapped
        // length byte.
        cmd[4] = ((byte) pin.length);
        System.arraycopy(pin, 0, cmd, 5, pin.length);

        if ((sim == null) || (ValreviaSim.getConnectionState() != 16)) {
            throw new BleStateException("ble sim is disconnected!");
        }
        byte[] sback = sim.wirteSync(cmd);
        if (sback == null) {
            throw new BleStateException("sim back is null");
        }
        if (BitcoinApplet.isSuccessResponse(sback)) {
            return true;
        }
        // The status word sits at back_len-2 and back_len-1; a reply shorter than two bytes would
        // make these reads throw ArrayIndexOutOfBoundsException.
        int back_len = sback.length;
        // 6983: PIN blocked
        if ((sback[(back_len - 2)] == 105) && (sback[(back_len - 1)] == -125)) {
            // A blocked PIN is reported with setCanTryTimes(0), so callers can use the retry count
            // alone to tell it is blocked.
            byte[] stateCode = new byte[2];
            System.arraycopy(sback, sback.length - 2, stateCode, 0, stateCode.length);

            PinException pinex = new PinException("verifyPin sim back is:" + BitcoinApplet.bytesToHex(stateCode));
            pinex.setCanTryTimes(0);
            throw pinex;
        }
        // Byte 99 is SW1 0x63. The low nibble of SW2 is taken as the retry count, so 63 C2 gives
        // 0xC2 & 0xF = 2 tries left.
        if (sback[(back_len - 2)] == 99) {
            int canTryTimes = sback[(back_len - 1)] & 0xF;
            byte[] stateCode = new byte[2];
            System.arraycopy(sback, sback.length - 2, stateCode, 0, stateCode.length);

            PinException pinex = new PinException("verifyPin sim back is:" + BitcoinApplet.bytesToHex(stateCode));
            pinex.setCanTryTimes(canTryTimes);
            throw pinex;
        }
        // Every status that is neither success nor a PIN outcome ends here, with both raw and hex
        // codes set on the exception.
        byte[] stateCode = new byte[2];
        System.arraycopy(sback, sback.length - 2, stateCode, 0, stateCode.length);

        AppletStateException astex = new AppletStateException("verifyPin sim back is:" + BitcoinApplet.bytesToHex(stateCode));
        astex.setStateCode(stateCode);
        astex.setStateCodeHex(BitcoinApplet.bytesToHex(stateCode));
        throw astex;
    }

    /**
     * Changes the PIN with INS 0x2E, sending the old PIN, one 0xFF separator byte and then the new
     * PIN as a single data field. It maps status words exactly as verifyPin does: success returns
     * true, 6983 or 63xx gives a PinException, and anything else gives an AppletStateException.
     */
    public final boolean changePin(byte[] oldPin, byte[] newPin)
            throws BleStateException, PinException, AppletStateException {
        // Old PIN 31 32 33 34 and new PIN 35 36 37 38 give the 9-byte field 31 32 33 34 FF 35 36
        // 37 38, so Lc is 9.
        byte[] pindata = new byte[oldPin.length + newPin.length + 1];
        System.arraycopy(oldPin, 0, pindata, 0, oldPin.length);
        // -1 is 0xFF; it is placed right after the old PIN so the two PINs can be told apart.
        pindata[oldPin.length] = -1;
        System.arraycopy(newPin, 0, pindata, oldPin.length + 1, newPin.length);

        byte[] cmd = new byte[5 + pindata.length];
        cmd[0] = ((byte) 0);
        cmd[1] = ((byte) 46);
        cmd[2] = ((byte) 0);
        cmd[3] = ((byte) 0);
        cmd[4] = ((byte) pindata.length);
        System.arraycopy(pindata, 0, cmd, 5, pindata.length);

        if ((sim == null) || (ValreviaSim.getConnectionState() != 16)) {
            throw new BleStateException("ble sim is disconnected!");
        }

        byte[] sback = sim.wirteSync(cmd);
        if (sback == null) {
            throw new BleStateException("sim back is null");
        }
        if (BitcoinApplet.isSuccessResponse(sback)) {
            return true;
        }
        int back_len = sback.length;
        // 6983: PIN blocked
        if ((sback[(back_len - 2)] == 105) && (sback[(back_len - 1)] == -125)) {
            byte[] stateCode = new byte[2];
            System.arraycopy(sback, sback.length - 2, stateCode, 0, stateCode.length);

            PinException pinex = new PinException("changePin sim back is:" + BitcoinApplet.bytesToHex(stateCode));
            pinex.setCanTryTimes(0);
            throw pinex;
        }
        if (sback[(back_len - 2)] == 99) {
            int canTryTimes = sback[(back_len - 1)] & 0xF;
            byte[] stateCode = new byte[2];
            System.arraycopy(sback, sback.length - 2, stateCode, 0, stateCode.length);

            PinException pinex = new PinException("changePin sim back is:" + BitcoinApplet.bytesToHex(stateCode));
            pinex.setCanTryTimes(canTryTimes);
            throw pinex;
        }
        byte[] stateCode = new byte[2];
        System.arraycopy(sback, sback.length - 2, stateCode, 0, stateCode.length);

        AppletStateException astex = new AppletStateException("verifyPin sim back is:" + BitcoinApplet.bytesToHex(stateCode));
        astex.setStateCode(stateCode);
        astex.setStateCodeHex(BitcoinApplet.bytesToHex(stateCode));
        throw astex;
    }

    /**
     * Runs a two-command exchange. It first asks the card for 8 challenge bytes with 00 84 00 00
     * 08. The challenge is then encrypted with defaultKeyHex to get a session key, and that key
     * encrypts a fixed 8-byte block. Finally a command is sent made of the five-byte PusData
     * header and the first 4 encrypted bytes. Returns true only if that second command succeeds.
     */
    public final boolean reloadPin()
            throws AppletStateException, BleStateException {
        if ((sim == null) || (ValreviaSim.getConnectionState() != 16)) {
            throw new BleStateException("ble sim is disconnected!");
        }
        byte[] cmd = BitcoinApplet.parseHexString("0084000008");
        byte[] sback = sim.wirteSync(cmd);
        if (sback == null) {
            throw new BleStateException("sim back is null!");
        }
        // If the challenge request fails, no session key is derived and the second command is
        // never sent.
        if (!BitcoinApplet.isSuccessResponse(sback)) {

            byte[] stateCode = new byte[2];
            System.arraycopy(sback, sback.length - 2, stateCode, 0, stateCode.length);
            AppletStateException astex = new AppletStateException("reloadPin getChallenge fail, sim back is:" + BitcoinApplet.bytesToHex(stateCode));
            astex.setStateCode(stateCode);
            astex.setStateCodeHex(BitcoinApplet.bytesToHex(stateCode));
            throw astex;
        }
        byte[] challengeArray = new byte[8];
        // Only the first 8 reply bytes are kept; a reply with fewer than 8 data bytes makes
        // arraycopy throw.
        System.arraycopy(sback, 0, challengeArray, 0, 8);
        // The challenge is stored as hex in the field and parsed back into bytes just below, so
        // challengeBin holds the same 8 bytes that came from the card.
        challenge = BitcoinApplet.bytesToHex(challengeArray);

        // session key = challenge encrypted with the default key
        byte[] challengeBin = BitcoinApplet.parseHexString(challenge);
        byte[] keyBin = BitcoinApplet.parseHexString(defaultKeyHex);
        // The session key depends on both the fresh challenge and the fixed key, so it differs on
        // every call and the encrypted bytes from one call cannot be reused in the next.
        byte[] sessionKey = cipher.encryptTriple(challengeBin,
                challengeBin.length, keyBin, keyBin.length, 0, null);
        BitcoinApplet.logHex(sessionKey);

        String PusData = "042E010004";
        String PusPin = "800000";

        // The plaintext is PusData followed by PusPin: 5 plus 3 bytes, one 8-byte block.
        byte[] puspindata = BitcoinApplet.parseHexString(PusData + PusPin);
        // Encrypted under the session key from this call; a sessionKey from any earlier challenge
        // would give bytes that do not match this challenge.
        byte[] encrypt_pin = cipher.encryptBlock(puspindata, puspindata.length, sessionKey, 0, null);
        BitcoinApplet.logHex(encrypt_pin);
        // command header followed by the first 4 bytes of the encrypted block
        byte[] cmd2 = new byte[PusData.length() / 2 + 4];
        System.arraycopy(BitcoinApplet.parseHexString(PusData), 0, cmd2, 0, PusData.length() / 2);
        // PusData.length() / 2 is 5, so cmd2 is 9 bytes. The last header byte, 04, matches the 4
        // encrypted bytes appended at indexes 5 to 8.
        System.arraycopy(encrypt_pin, 0, cmd2, PusData.length() / 2, 4);

        byte[] sback2 = sim.wirteSync(cmd2);
        if (sback2 == null) {
            throw new BleStateException("sim back is null!");
        }
        if (BitcoinApplet.isSuccessResponse(sback2)) {
            return true;
        }
        // This failure branch reports the status word of the second command, not of the challenge
        // request.
        byte[] stateCode = new byte[2];
        System.arraycopy(sback2, sback2.length - 2, stateCode, 0, stateCode.length);

        AppletStateException astex = new AppletStateException("verifyPin sim back is:" + BitcoinApplet.bytesToHex(stateCode));
        astex.setStateCode(stateCode);
        astex.setStateCodeHex(BitcoinApplet.bytesToHex(stateCode));
        throw astex;
    }

    /**
     * Imports a symmetric key with INS 0x58, P1 0xFF (DOWNLOAD_MODE_SYMKEY) and P2 2
     * (KEY_ALG_SM4_CBC). Lc is fixed at 32 and does not follow keyVal.length. On success the first
     * response byte, read unsigned, is returned as the key id the applet assigned.
     */
    public final int importSymmetricKey(byte[] keyVal)
            throws AppletStateException, BleStateException {
        byte DOWNLOAD_MODE_SYMKEY = -1;
        byte KEY_ALG_SM4_CBC = 2;

        byte[] cmd = new byte[5 + keyVal.length];
        cmd[0] = ((byte) 0);
        cmd[1] = ((byte) 88);
        cmd[2] = DOWNLOAD_MODE_SYMKEY;
        cmd[3] = KEY_ALG_SM4_CBC;
        cmd[4] = ((byte) 32);
        System.arraycopy(keyVal, 0, cmd, 5, keyVal.length);

        if ((sim == null) || (ValreviaSim.getConnectionState() != 16)) {
            throw new BleStateException("ble sim is disconnected!");
        }
        byte[] sback = sim.wirteSync(cmd);
        if (sback == null) {
            throw new BleStateException("sim back is null");
        }
        if (BitcoinApplet.isSuccessResponse(sback)) {
            // The id is masked to 0–255, so an id byte of 0x80 comes back as 128, not -128.
            int id = 0xFF & sback[0];
            return id;
        }
        byte[] stateCode = new byte[2];
        System.arraycopy(sback, sback.length - 2, stateCode, 0, stateCode.length);

        AppletStateException astex = new AppletStateException("sim back is:" + BitcoinApplet.bytesToHex(stateCode));
        astex.setStateCode(stateCode);
        astex.setStateCodeHex(BitcoinApplet.bytesToHex(stateCode));
        throw astex;
    }

    /**
     * Asks the applet to generate a key with INS 0x58. P1 is the caller's keyAlg, P2 is
     * DOWNLOAD_MODE_GENAS (3), the iv bytes are the data, and Lc is fixed at 64. Returns the
     * unsigned first response byte as the new key id.
     */
    public final int generateKey(byte[] iv, byte keyAlg)
            throws AppletStateException, BleStateException {
        byte DOWNLOAD_MODE_GENAS = 3;

        byte[] cmd = new byte[5 + iv.length];
        cmd[0] = ((byte) 0);
        cmd[1] = ((byte) 88);
        cmd[2] = keyAlg;
        cmd[3] = DOWNLOAD_MODE_GENAS;
        cmd[4] = ((byte) 64);
        System.arraycopy(iv, 0, cmd, 5, iv.length);

        if ((sim == null) || (ValreviaSim.getConnectionState() != 16)) {
            throw new BleStateException("ble sim is disconnected!");
        }
        byte[] sback = sim.wirteSync(cmd);
        if (sback == null) {
            throw new BleStateException("sim back is null");
        }
        if (BitcoinApplet.isSuccessResponse(sback)) {
            int id = 0xFF & sback[0];
            return id;
        }
        byte[] stateCode = new byte[2];
        System.arraycopy(sback, sback.length - 2, stateCode, 0, stateCode.length);

        AppletStateException astex = new AppletStateException("sim back is:" + BitcoinApplet.bytesToHex(stateCode));
        astex.setStateCode(stateCode);
        astex.setStateCodeHex(BitcoinApplet.bytesToHex(stateCode));
        throw astex;
    }

    /**
     * Loads a private key in two INS 0x58 commands, because one command holds at most 255 data
     * bytes. The first 251 bytes go with P2 16 (DOWNLOAD_MODE_ASYM_PRIK) and the next 5 with P2 48
     * (DOWNLOAD_MODE_RESET), both with P1 0xFF. key must hold at least 256 bytes, and bytes after
     * index 255 are ignored.
     */
    public final int importRsa1024PrivateKey(byte[] key)
            throws AppletStateException, BleStateException {
        byte DOWNLOAD_MODE_ASYM_PRIK = 16;
        byte KEY_ALG_SM2 = -1;

        byte[] data1 = new byte[251];
        byte[] data2 = new byte[5];
        // 251 + 5 = 256 bytes in total; with fewer than 256 bytes in key, one of these copies
        // throws before any command is built.
        System.arraycopy(key, 0, data1, 0, 251);
        System.arraycopy(key, 251, data2, 0, 5);

        byte[] cmd = new byte[5 + data1.length];
        cmd[0] = ((byte) 0);
        cmd[1] = ((byte) 88);
        cmd[2] = KEY_ALG_SM2;
        cmd[3] = DOWNLOAD_MODE_ASYM_PRIK;
        cmd[4] = ((byte) data1.length);
        System.arraycopy(data1, 0, cmd, 5, data1.length);

        if ((sim == null) || (ValreviaSim.getConnectionState() != 16)) {
            throw new BleStateException("ble sim is disconnected!");
        }
        byte[] sback = sim.wirteSync(cmd);
        if (sback == null) {
            throw new BleStateException("sim back is null");
        }
        // The second part is sent only after the first is accepted, so a rejected first part never
        // leaves the tail half sent on its own.
        if (BitcoinApplet.isSuccessResponse(sback)) {
            byte DOWNLOAD_MODE_RESET = 48;
            byte[] cmd2 = new byte[5 + data2.length];
            cmd2[0] = ((byte) 0);
            cmd2[1] = ((byte) 88);
            cmd2[2] = KEY_ALG_SM2;
            cmd2[3] = DOWNLOAD_MODE_RESET;
            cmd2[4] = ((byte) data2.length);
            System.arraycopy(data2, 0, cmd2, 5, data2.length);

            byte[] sback2 = sim.wirteSync(cmd2);
            if (sback2 == null) {
                throw new BleStateException("importRsa1024PrivateKey sim back is null");
            }
            if (BitcoinApplet.isSuccessResponse(sback2)) {
                // The key id comes from the second response, the one that completes the load.
                int id = 0xFF & sback2[0];
                return id;
            }
            byte[] stateCode = new byte[2];
            System.arraycopy(sback2, sback2.length - 2, stateCode, 0, stateCode.length);

            // A failure of the second part reports that command's status word, separate from a
            // rejection of the first part below.
            throw new AppletStateException("importRsa1024PrivateKey sim back is:" + BitcoinApplet.bytesToHex(stateCode));
        }

        byte[] stateCode = new byte[2];
        System.arraycopy(sback, sback.length - 2, stateCode, 0, stateCode.length);

        throw new AppletStateException("importRsa1024PrivateKey sim back is:" + BitcoinApplet.bytesToHex(stateCode));
    }

    /**
     * Loads a public key in one INS 0x58 command with P1 keyAlg and P2 1
     * (DOWNLOAD_MODE_ASYM_PUBK). Returns the unsigned first response byte as the key id; a key
     * over 255 bytes would wrap the Lc byte.
     */
    public final int importRsa1024PublicKey(byte[] key, byte keyAlg)
            throws AppletStateException, BleStateException {
        byte DOWNLOAD_MODE_ASYM_PUBK = 1;
        byte[] cmd = new byte[5 + key.length];
        cmd[0] = ((byte) 0);
        cmd[1] = ((byte) 88);
        cmd[2] = keyAlg;
        cmd[3] = DOWNLOAD_MODE_ASYM_PUBK;
        cmd[4] = ((byte) key.length);
        System.arraycopy(key, 0, cmd, 5, key.length);

        if ((sim == null) || (ValreviaSim.getConnectionState() != 16)) {
            throw new BleStateException("ble sim is disconnected!");
        }
        byte[] sback = sim.wirteSync(cmd);
        if (sback == null) {
            throw new BleStateException("importRsa1024PublicKey sim back is null");
        }
        if (BitcoinApplet.isSuccessResponse(sback)) {
            int id = 0xFF & sback[0];
            return id;
        }
        byte[] stateCode = new byte[2];
        System.arraycopy(sback, sback.length - 2, stateCode, 0, stateCode.length);

        throw new AppletStateException("importRsa1024PublicKey sim back is:" + BitcoinApplet.bytesToHex(stateCode));
    }

    /**
     * Same single-command public key import as importRsa1024PublicKey, but P1 is fixed to 0xFF
     * (KEY_ALG_SM2) instead of taken from the caller.
     */
    public final int importPublicKey(byte[] sm2pub)
            throws AppletStateException, BleStateException {
        byte DOWNLOAD_MODE_ASYM_PUBK = 1;
        byte KEY_ALG_SM2 = -1;

        byte[] cmd = new byte[5 + sm2pub.length];
        cmd[0] = ((byte) 0);
        cmd[1] = ((byte) 88);
        cmd[2] = KEY_ALG_SM2;
        cmd[3] = DOWNLOAD_MODE_ASYM_PUBK;
        cmd[4] = ((byte) sm2pub.length);
        System.arraycopy(sm2pub, 0, cmd, 5, sm2pub.length);

        if ((sim == null) || (ValreviaSim.getConnectionState() != 16)) {
            throw new BleStateException("ble sim is disconnected!");
        }
        byte[] sback = sim.wirteSync(cmd);
        if (sback == null) {
            throw new BleStateException("importRsa1024PublicKey sim back is null");
        }
        if (BitcoinApplet.isSuccessResponse(sback)) {
            int id = 0xFF & sback[0];
            return id;
        }
        byte[] stateCode = new byte[2];
        System.arraycopy(sback, sback.length - 2, stateCode, 0, stateCode.length);

        throw new AppletStateException("importRsa1024PublicKey sim back is:" + BitcoinApplet.bytesToHex(stateCode));
    }

    /**
     * Reads one key's details with INS 0x59, P1 keyId and Le 0. It picks a parser from tag bytes
     * in the first response: C0 at byte 0 with C1 81 at bytes 3–4 means RSA 1024, C1 82 means RSA
     * 2048, and C3 40 means an ECC public key. The returned map always has ret = 0 on success;
     * when no pattern matches, it holds only ret.
     */
    public final Map getKeyInfo(byte keyId)
            throws AppletStateException, BleStateException {
        byte[] cmd = new byte[5];
        cmd[0] = 0;
        cmd[1] = 89;
        cmd[2] = keyId;
        cmd[3] = 0;
        cmd[4] = 0;

        // The map is created before the guard, but it is only returned on a success path.
        Map resp = new HashMap();
        if ((sim == null) || (ValreviaSim.getConnectionState() != 16)) {
            throw new BleStateException("ble sim is disconnected!");
        }
        byte[] sback = sim.wirteSync(cmd);
        if (sback == null) {
            throw new BleStateException("sim back is null");
        }
        int back_len = sback.length;

        // 61xx: more response data available, fetch it with GET RESPONSE
        if (sback[back_len - 2] == 97) {
            byte[] cmd2 = new byte[5];

            cmd2[0] = 0;
            cmd2[1] = -64;
            cmd2[2] = 0;
            cmd2[3] = 0;
            // Le for GET RESPONSE is SW2 of the 61xx reply, so 61 10 asks for exactly 0x10 more
            // bytes.
            cmd2[4] = sback[(back_len - 1)];

            byte[] lastBack = sim.wirteSync(cmd2);
            if (lastBack == null) {
                throw new BleStateException("sim back is null");
            }
            if (BitcoinApplet.isSuccessResponse(lastBack)) {
                // Both status words are dropped: a 200-byte first reply (198 data bytes) plus an
                // 18-byte second reply (16 data bytes) give 214 bytes.
                byte[] fullBack = new byte[sback.length + lastBack.length - 4];
                System.arraycopy(sback, 0, fullBack, 0, sback.length - 2);
                System.arraycopy(lastBack, 0, fullBack, sback.length - 2, lastBack.length - 2);

                resp.put("ret", Integer.valueOf(0));
                // The tags are checked on sback rather than fullBack; this is equivalent because
                // fullBack starts with sback's data bytes.
                if ((sback[0] == -64) && (sback[3] == -63) && (sback[4] == -127)) {
                    Map keyinfo = parseRsa1024Key(fullBack);
                    resp.put("index", keyinfo.get("index"));
                    resp.put("n", keyinfo.get("n"));
                    resp.put("e", keyinfo.get("e"));
                    resp.put("keyType", keyinfo.get("keyType"));
                }
                if ((sback[0] == -64) && (sback[3] == -63) && (sback[4] == -126)) {
                    Map keyinfo = parseRsa2048Key(fullBack);
                    resp.put("index", keyinfo.get("index"));
                    resp.put("n", keyinfo.get("n"));
                    resp.put("e", keyinfo.get("e"));
                    resp.put("keyType", keyinfo.get("keyType"));
                }
                if ((sback[0] == -64) && (sback[3] == -61) && (sback[4] == 64)) {
                    Map keyinfo = parseEccPublicKey(fullBack);
                    resp.put("index", keyinfo.get("index"));
                    resp.put("publicKey", keyinfo.get("publicKey"));
                    resp.put("keyType", keyinfo.get("keyType"));
                }
                // If GET RESPONSE does not succeed, control falls through to the checks on the
                // first reply below.
                return resp;
            }
        }

        if (BitcoinApplet.isSuccessResponse(sback)) {
            resp.put("ret", Integer.valueOf(0));
            if ((sback[0] == -64) && (sback[3] == -63) && (sback[4] == -127)) {
                Map keyinfo = parseRsa1024Key(sback);
                resp.put("index", keyinfo.get("index"));
                resp.put("n", keyinfo.get("n"));
                resp.put("e", keyinfo.get("e"));
                resp.put("keyType", keyinfo.get("keyType"));
            }
            if ((sback[0] == -64) && (sback[3] == -63) && (sback[4] == -126)) {
                Map keyinfo = parseRsa2048Key(sback);
                resp.put("index", keyinfo.get("index"));
                resp.put("n", keyinfo.get("n"));
                resp.put("e", keyinfo.get("e"));
                resp.put("keyType", keyinfo.get("keyType"));
            }
            if ((sback[0] == -64) && (sback[3] == -61) && (sback[4] == 64)) {
                Map keyinfo = parseEccPublicKey(sback);
                resp.put("index", keyinfo.get("index"));
                resp.put("publicKey", keyinfo.get("publicKey"));
                resp.put("keyType", keyinfo.get("keyType"));
            }
            return resp;
        }
        byte[] stateCode = new byte[2];
        System.arraycopy(sback, sback.length - 2, stateCode, 0, stateCode.length);

        throw new AppletStateException("sim back is:" + BitcoinApplet.bytesToHex(stateCode));
    }

    /**
     * Reads the RSA 1024 key with 00 40 00 00 and Le 0; the other getters use P1/P2 02/00 for RSA
     * 2048 and 00/01 for ECC. This variant has no 61xx branch, so the whole key must fit in the
     * first reply.
     */
    public final Map getRsa1024KeyInfo()
            throws AppletStateException, BleStateException {
        byte[] cmd = new byte[5];
        cmd[0] = 0;
        cmd[1] = 64;
        cmd[2] = 0;
        cmd[3] = 0;
        cmd[4] = 0;

        Map resp = new HashMap();
        if ((sim == null) || (ValreviaSim.getConnectionState() != 16)) {
            throw new BleStateException("ble sim is disconnected!");
        }
        byte[] sback = sim.wirteSync(cmd);
        if (sback == null) {
            throw new BleStateException("sim back is null");
        }
        if (BitcoinApplet.isSuccessResponse(sback)) {
            Map keyinfo = parseRsa1024Key(sback);
            resp.put("ret", Integer.valueOf(0));
            resp.put("index", keyinfo.get("index"));
            resp.put("n", keyinfo.get("n"));
            resp.put("e", keyinfo.get("e"));
            resp.put("keyType", keyinfo.get("keyType"));
            return resp;
        }
        byte[] stateCode = new byte[2];
        System.arraycopy(sback, sback.length - 2, stateCode, 0, stateCode.length);

        throw new AppletStateException("sim back is:" + BitcoinApplet.bytesToHex(stateCode));
    }

    /**
     * Walks the tags at fixed offsets. C0 at byte 0: the index is byte 2 and parsing moves to
     * offset 3. C1: 3 bytes are skipped and 128 modulus bytes read. C2: 2 bytes are skipped and 4
     * exponent bytes read. For C0 ?? 05 C1 81 80 …, the index is 5, the modulus is bytes 6–133 and
     * C2 is expected at 134, giving the exponent at 136–139. A missing tag leaves its key out of
     * the map.
     */
    private static Map parseRsa1024Key(byte[] data) {
        Map resp = new HashMap();
        int offset = 0;
        if (data[0] == -64) {
            offset += 2;
            int index = data[2] & 0xFF;
            resp.put("index", Integer.valueOf(index));
            offset++;
        }
        if (data[offset] == -63) {
            offset += 3;
            byte[] n = new byte[128];
            System.arraycopy(data, offset, n, 0, n.length);
            resp.put("n", BitcoinApplet.bytesToHex(n));
            offset += n.length;
        }
        if (data[offset] == -62) {
            offset += 2;
            byte[] e = new byte[4];
            System.arraycopy(data, offset, e, 0, e.length);
            resp.put("e", BitcoinApplet.bytesToHex(e));
        }
        // keyType 0 marks RSA 1024; parseRsa2048Key uses 1 and parseEccPublicKey 2.
        resp.put("keyType", Integer.valueOf(0));
        return resp;
    }

    /**
     * Reads the RSA 2048 key with 00 40 02 00 and Le 0. A 61xx reply is completed with GET
     * RESPONSE and the two data parts are joined before parsing; otherwise the single reply is
     * parsed directly.
     */
    public final Map getRsa2048KeyInfo()
            throws AppletStateException, BleStateException {
        byte[] cmd = new byte[5];
        cmd[0] = 0;
        cmd[1] = 64;
        cmd[2] = 2;
        cmd[3] = 0;
        cmd[4] = 0;

        Map resp = new HashMap();
        if ((sim == null) || (ValreviaSim.getConnectionState() != 16)) {
            throw new BleStateException("ble sim is disconnected!");
        }
        byte[] sback = sim.wirteSync(cmd);
        if (sback == null) {
            throw new BleStateException("sim back is null");
        }
        int back_len = sback.length;

        if (sback[back_len - 2] == 97) {
            byte[] cmd2 = new byte[5];

            cmd2[0] = 0;
            cmd2[1] = -64;
            cmd2[2] = 0;
            cmd2[3] = 0;
            cmd2[4] = sback[(back_len - 1)];

            byte[] lastBack = sim.wirteSync(cmd2);
            // lastBack goes straight to isSuccessResponse here, without the null check the other
            // GET RESPONSE paths make.
            if (BitcoinApplet.isSuccessResponse(lastBack)) {
                byte[] fullBack = new byte[sback.length + lastBack.length - 4];
                System.arraycopy(sback, 0, fullBack, 0, sback.length - 2);
                System.arraycopy(lastBack, 0, fullBack, sback.length - 2, lastBack.length - 2);

                Map keyinfo = parseRsa2048Key(fullBack);
                resp.put("ret", Integer.valueOf(0));
                resp.put("index", keyinfo.get("index"));
                resp.put("n", keyinfo.get("n"));
                resp.put("e", keyinfo.get("e"));
                resp.put("keyType", keyinfo.get("keyType"));
                return resp;
            }
        }

        if (BitcoinApplet.isSuccessResponse(sback)) {
            Map keyinfo = parseRsa2048Key(sback);
            resp.put("ret", Integer.valueOf(0));
            resp.put("index", keyinfo.get("index"));
            resp.put("n", keyinfo.get("n"));
            resp.put("e", keyinfo.get("e"));
            resp.put("keyType", keyinfo.get("keyType"));
            return resp;
        }
        byte[] stateCode = new byte[2];
        System.arraycopy(sback, sback.length - 2, stateCode, 0, stateCode.length);

        throw new AppletStateException("sim back is:" + BitcoinApplet.bytesToHex(stateCode));
    }

    /**
     * Same tag walk as parseRsa1024Key, but 4 bytes are skipped after C1 and 256 modulus bytes
     * read. With C0 at byte 0 and C1 at byte 3, the modulus is bytes 7–262, C2 is expected at 263
     * and the exponent is bytes 265–268.
     */
    private static Map parseRsa2048Key(byte[] data) {
        Map resp = new HashMap();
        int offset = 0;
        if (data[0] == -64) {
            offset += 2;
            int index = data[2] & 0xFF;
            resp.put("index", Integer.valueOf(index));
            offset++;
        }
        if (data[offset] == -63) {
            offset += 4;
            byte[] n = new byte[256];
            System.arraycopy(data, offset, n, 0, n.length);
            resp.put("n", BitcoinApplet.bytesToHex(n));
            offset += n.length;
        }
        if (data[offset] == -62) {
            offset += 2;
            byte[] e = new byte[4];
            System.arraycopy(data, offset, e, 0, e.length);
            resp.put("e", BitcoinApplet.bytesToHex(e));
        }
        resp.put("keyType", Integer.valueOf(1));
        return resp;
    }

    /**
     * Reads the ECC public key with 00 40 00 01 and Le 0; like getRsa1024KeyInfo, it has no 61xx
     * branch.
     */
    public final Map getEccKeyInfo()
            throws AppletStateException, BleStateException {
        byte[] cmd = new byte[5];
        cmd[0] = 0;
        cmd[1] = 64;
        cmd[2] = 0;
        cmd[3] = 1;
        cmd[4] = 0;

        Map resp = new HashMap();
        if ((sim == null) || (ValreviaSim.getConnectionState() != 16)) {
            throw new BleStateException("ble sim is disconnected!");
        }
        byte[] sback = sim.wirteSync(cmd);
        if (sback == null) {
            throw new BleStateException("sim back is null");
        }
        if (BitcoinApplet.isSuccessResponse(sback)) {
            Map keyinfo = parseEccPublicKey(sback);
            resp.put("ret", Integer.valueOf(0));
            resp.put("index", keyinfo.get("index"));
            resp.put("publicKey", keyinfo.get("publicKey"));
            resp.put("keyType", keyinfo.get("keyType"));
            return resp;
        }
        byte[] stateCode = new byte[2];
        System.arraycopy(sback, sback.length - 2, stateCode, 0, stateCode.length);

        throw new AppletStateException("sim back is:" + BitcoinApplet.bytesToHex(stateCode));
    }

    /**
     * After an optional C0 header (index at byte 2), a C3 tag is followed by 2 skipped bytes and a
     * 64-byte public key. With C0 present, the key is bytes 5–68 and is returned as hex.
     */
    private static Map parseEccPublicKey(byte[] data) {
        Map resp = new HashMap();
        int offset = 0;
        if (data[0] == -64) {
            offset += 2;
            int index = data[2] & 0xFF;
            resp.put("index", Integer.valueOf(index));
            offset++;
        }
        if (data[offset] == -61) {
            offset += 2;
            byte[] publicKey = new byte[64];
            System.arraycopy(data, offset, publicKey, 0, publicKey.length);
            resp.put("publicKey", BitcoinApplet.bytesToHex(publicKey));
        }
        resp.put("keyType", Integer.valueOf(2));
        return resp;
    }

    /**
     * Creates a file with 80 E0 00 00 and an 8-byte body. The template bytes are partly
     * overwritten: bytes 0–1 become fileId, bytes 5–6 become shortToBytes(fileSize), and byte 7
     * repeats fileId[1]; bytes 2–4 keep 02 00 01. For fileId 00 0A the body is 00 0A 02 00 01 s s
     * 0A.
     */
    public final boolean createFile(byte[] fileId, int fileSize)
            throws AppletStateException, BleStateException {
        byte[] cmdHead = new byte[5];
        cmdHead[0] = -128;
        cmdHead[1] = -32;
        cmdHead[2] = 0;
        cmdHead[3] = 0;
        cmdHead[4] = 8;

        byte[] cmdData = new byte[8];

        cmdData[0] = -54;
        cmdData[1] = 1;
        cmdData[2] = 2;
        cmdData[3] = 0;
        cmdData[4] = 1;
        cmdData[5] = 0;
        cmdData[6] = 0;
        cmdData[7] = -1;

        // Replaces the template's first two bytes, so the initial -54 and 1 are never sent.
        System.arraycopy(fileId, 0, cmdData, 0, 2);
        byte[] bflen = BitcoinApplet.shortToBytes(fileSize);
        System.arraycopy(bflen, 0, cmdData, 5, 2);
        // The 0xFF placed in byte 7 is always replaced by the file id's low byte.
        cmdData[7] = fileId[1];

        byte[] cmd = new byte[cmdHead.length + cmdData.length];
        System.arraycopy(cmdHead, 0, cmd, 0, cmdHead.length);
        System.arraycopy(cmdData, 0, cmd, cmdHead.length, cmdData.length);

        if ((sim == null) || (ValreviaSim.getConnectionState() != 16)) {
            throw new BleStateException("ble sim is disconnected!");
        }
        byte[] sback = sim.wirteSync(cmd);
        if (sback == null) {
            throw new BleStateException("sim back is null");
        }
        if (BitcoinApplet.isSuccessResponse(sback)) {
            return true;
        }
        byte[] stateCode = new byte[2];
        System.arraycopy(sback, sback.length - 2, stateCode, 0, stateCode.length);

        throw new AppletStateException("createFile, sim back is:" + BitcoinApplet.bytesToHex(stateCode));
    }

    /**
     * Selects a file by its two-byte id with SELECT 00 A4 00 00 02 and reads the file size from
     * response bytes 5–6 as a big-endian unsigned number: 01 F4 gives 500. The reply must hold at
     * least 7 bytes, or the copy throws.
     */
    public final Map selectFile(byte[] fileId)
            throws AppletStateException, BleStateException {
        byte[] cmd = new byte[5 + 2];
        cmd[0] = 0;
        cmd[1] = -92;
        cmd[2] = 0;
        cmd[3] = 0;
        cmd[4] = 2;
        System.arraycopy(fileId, 0, cmd, 5, 2);

        Map resp = new HashMap();
        if ((sim == null) || (ValreviaSim.getConnectionState() != 16)) {
            throw new BleStateException("ble sim is disconnected!");
        }
        byte[] sback = sim.wirteSync(cmd);
        if (sback == null) {
            throw new BleStateException("sim back is null");
        }
        if (BitcoinApplet.isSuccessResponse(sback)) {
            byte[] fileSzBt = new byte[2];
            System.arraycopy(sback, 5, fileSzBt, 0, 2);

            resp.put("ret", Integer.valueOf(0));
            // Both bytes are masked before shifting, so 0x80 0x00 gives 32768 rather than a
            // negative value.
            int filelen = ((fileSzBt[0] & 0xFF) << 8) + (fileSzBt[1] & 0xFF);
            resp.put("fileLength", Integer.valueOf(filelen));
            return resp;
        }
        byte[] stateCode = new byte[2];
        System.arraycopy(sback, sback.length - 2, stateCode, 0, stateCode.length);

        throw new AppletStateException("selectFile, sim back is:" + BitcoinApplet.bytesToHex(stateCode));
    }

    /**
     * Writes data with UPDATE BINARY (00 D6), putting the file offset in P1–P2 through
     * shortToBytes. A single call holds at most 255 bytes because Lc is one byte, so larger writes
     * need several calls with advancing offsets.
     */
    public final boolean updateBinary(byte[] data, int offset)
            throws AppletStateException, BleStateException {
        byte[] cmd = new byte[5 + data.length];
        cmd[0] = 0;
        cmd[1] = -42;
        byte[] fileSz = BitcoinApplet.shortToBytes(offset);
        System.arraycopy(fileSz, 0, cmd, 2, 2);
        cmd[4] = ((byte) data.length);
        System.arraycopy(data, 0, cmd, 5, data.length);

        if ((sim == null) || (ValreviaSim.getConnectionState() != 16)) {
            throw new BleStateException("ble sim is disconnected!");
        }
        byte[] sback = sim.wirteSync(cmd);
        if (sback == null) {
            throw new BleStateException("sim back is null");
        }
        if (BitcoinApplet.isSuccessResponse(sback)) {
            return true;
        }

        byte[] stateCode = new byte[2];
        System.arraycopy(sback, sback.length - 2, stateCode, 0, stateCode.length);

        throw new AppletStateException("updateBinary, sim back is:" + BitcoinApplet.bytesToHex(stateCode));
    }

    /**
     * Reads with READ BINARY (00 B0), with the offset in P1–P2 and Le as the low byte of length,
     * so a length of 256 is sent as 0. The reply data without its status word is returned under
     * output, next to ret = 0.
     */
    public final Map readBinary(int offset, int length)
            throws AppletStateException, BleStateException {
        byte[] cmd = new byte[5];
        cmd[0] = 0;
        cmd[1] = -80;
        byte[] fileSz = BitcoinApplet.shortToBytes(offset);
        System.arraycopy(fileSz, 0, cmd, 2, 2);
        cmd[4] = ((byte) length);

        Map resp = new HashMap();
        if ((sim == null) || (ValreviaSim.getConnectionState() != 16)) {
            throw new BleStateException("ble sim is disconnected!");
        }
        byte[] sback = sim.wirteSync(cmd);
        if (sback == null) {
            throw new BleStateException("sim back is null");
        }
        if (BitcoinApplet.isSuccessResponse(sback)) {
            byte[] filedata = new byte[sback.length - 2];
            System.arraycopy(sback, 0, filedata, 0, filedata.length);

            resp.put("ret", Integer.valueOf(0));
            resp.put("output", filedata);
            return resp;
        }
        byte[] stateCode = new byte[2];
        System.arraycopy(sback, sback.length - 2, stateCode, 0, stateCode.length);

        throw new AppletStateException("readBinary, sim back is:" + BitcoinApplet.bytesToHex(stateCode));
    }

    /**
     * Signs data with INS 0x5A and P1 keyId, sending 255-byte blocks. P2 is 1 while more data
     * follows and 0 on the final block, and the signature comes from the final reply. For 600
     * bytes, two full blocks go with P2 1, then the 90-byte tail with P2 0. For 510 bytes, the
     * second full block carries P2 0 and its reply is returned.
     */
    public final byte[] signData(byte keyId, byte[] data)
            throws AppletStateException, BleStateException {
        byte[] cmd = new byte[5];
        cmd[0] = 0;
        cmd[1] = 90;
        cmd[2] = keyId;
        cmd[3] = 1;
        cmd[4] = 0;

        if ((sim == null) || (ValreviaSim.getConnectionState() != 16)) {
            throw new BleStateException("ble sim is disconnected!");
        }

        int datalen = data.length;
        // signTime counts full 255-byte blocks and signTail the leftover bytes; 600 gives 2 and
        // 90.
        int signTime = datalen / 255;
        int signTail = datalen % 255;

        int offset = 0;
        for (int i = 0; i < signTime; i++) {
            // When the data ends exactly on a block boundary, the last full block is the final one
            // and must carry P2 0.
            if ((i == signTime - 1) && (signTail == 0)) {
                cmd[3] = 0;
            }

            // 260 bytes: a 5-byte header plus 255 data bytes, with Lc set to 0xFF just below.
            byte[] senddata = new byte[260];
            cmd[4] = -1;
            System.arraycopy(cmd, 0, senddata, 0, cmd.length);
            System.arraycopy(data, offset, senddata, 5, 255);

            byte[] sback = sim.wirteSync(senddata);
            // Moves offset to the start of the next block: 255 after block 0, 510 after block 1.
            offset = i * 255 + 255;
            // Replies to intermediate blocks are only checked for success; their data is ignored.
            if (BitcoinApplet.isSuccessResponse(sback)) {
                if ((i == signTime - 1) && (signTail == 0)) {
                    byte[] signresult = new byte[sback.length - 2];
                    System.arraycopy(sback, 0, signresult, 0, signresult.length);
                    return signresult;
                }
            } else {
                if (sback == null) {
                    throw new BleStateException("sim back is null");
                }
                byte[] stateCode = new byte[2];
                System.arraycopy(sback, sback.length - 2, stateCode, 0, stateCode.length);

                throw new AppletStateException("signData, sim back is:" + BitcoinApplet.bytesToHex(stateCode));
            }
        }

        // The tail always closes the sequence, so P2 is reset to 0 whatever the loop left in it.
        if (signTail != 0) {
            byte[] senddata = new byte[cmd.length + signTail];
            cmd[3] = 0;
            cmd[4] = ((byte) signTail);
            System.arraycopy(cmd, 0, senddata, 0, cmd.length);
            System.arraycopy(data, offset, senddata, 5, signTail);

            byte[] sback = sim.wirteSync(senddata);
            if (sback == null) {
                throw new BleStateException("sim back is null");
            }
            if (BitcoinApplet.isSuccessResponse(sback)) {
                byte[] signresult = new byte[sback.length - 2];
                System.arraycopy(sback, 0, signresult, 0, signresult.length);
                return signresult;
            }
            byte[] stateCode = new byte[2];
            System.arraycopy(sback, sback.length - 2, stateCode, 0, stateCode.length);

            throw new AppletStateException("signData, sim back is:" + BitcoinApplet.bytesToHex(stateCode));
        }
        // Reached only for empty data, where both signTime and signTail are 0 and nothing is sent.
        throw new BleStateException("signData have no this type!");
    }

    /**
     * Verifies a signature in two phases. The data is streamed first through inputVerifyData (INS
     * 0x5C) in 255-byte pieces, then the signature is sent with INS 0x5B and P1 keyId. The first
     * byte of the deciding reply is 0 for false and 1 for true. Any other value, or a failed
     * status, raises AppletStateException. With empty data, only the signature command is sent.
     */
    public final boolean verifyData(byte keyId, byte[] data, byte[] signature)
            throws AppletStateException, BleStateException {
        byte[] cmd = new byte[5];
        cmd[0] = 0;
        cmd[1] = 91;
        cmd[2] = keyId;
        cmd[3] = 0;
        cmd[4] = 0;

        int datalen = data.length;
        int signTime = datalen / 255;
        int signTail = datalen % 255;

        int offset = 0;

        for (int i = 0; i < signTime; i++) {
            byte[] senddata = new byte[255];
            System.arraycopy(data, offset, senddata, 0, 255);
            inputVerifyData(keyId, senddata);
            // Stops without advancing offset after the last full block when there is no tail,
            // because no more data follows.
            if ((i == signTime - 1) && (signTail == 0))
                break;
            offset += 255;
        }

        // For 600 bytes, the pieces start at 0 and 255, then this sends the 90-byte tail starting
        // at 510.
        if (signTail != 0) {
            byte[] senddata = new byte[signTail];
            System.arraycopy(data, offset, senddata, 0, signTail);
            inputVerifyData(keyId, senddata);
        }

        int sigTime = signature.length / 255;
        int sigTail = signature.length % 255;
        // A signature of at most 255 bytes goes in one command with P2 0.
        if (signature.length <= 255) {
            byte[] senddata = new byte[cmd.length + signature.length];
            cmd[4] = ((byte) signature.length);
            System.arraycopy(cmd, 0, senddata, 0, cmd.length);
            System.arraycopy(signature, 0, senddata, 5, signature.length);

            byte[] verify_back = sim.wirteSync(senddata);
            if (verify_back == null) {
                throw new BleStateException("sim back is null");
            }
            if (BitcoinApplet.isSuccessResponse(verify_back)) {
                int verifyResult = verify_back[0] & 0xFF;
                if (verifyResult == 0)
                    return false;
                // A successful reply whose first byte is neither 0 nor 1 falls through and is
                // reported as an AppletStateException with its status word.
                if (verifyResult == 1) {
                    return true;
                }
            }
            byte[] stateCode = new byte[2];
            System.arraycopy(verify_back, verify_back.length - 2, stateCode, 0, stateCode.length);

            throw new AppletStateException("verifyData, sim back is:" + BitcoinApplet.bytesToHex(stateCode));
        }

        // The data-phase offset is no longer needed, so offset is reset and reused for the
        // signature blocks.
        offset = 0;
        for (int i = 0; i < sigTime; i++) {
            // P2 is 1 on the first block, 2 on a middle block, and 3 on a block that ends the
            // signature. For 300 bytes: block 0 gets 1 and the 45-byte tail gets 3. For 510 bytes:
            // block 0 gets 1 and block 1 gets 3.
            if (i == 0)
                cmd[3] = 1;
            else if ((i < sigTime - 1) || (sigTail != 0))
                cmd[3] = 2;
            else {
                cmd[3] = 3;
            }

            cmd[4] = -1;
            byte[] senddata = new byte[cmd.length + 255];
            System.arraycopy(cmd, 0, senddata, 0, cmd.length);
            System.arraycopy(signature, offset, senddata, 5, 255);

            byte[] verify_back = sim.wirteSync(senddata);
            offset = i * 255 + 255;
            // Only the block that ends the signature with no tail is checked for a result; earlier
            // successful replies are passed over.
            if (BitcoinApplet.isSuccessResponse(verify_back)) {
                if ((i == sigTime - 1) && (sigTail == 0)) {
                    int verifyResult = verify_back[0] & 0xFF;
                    if (verifyResult == 0)
                        return false;
                    if (verifyResult == 1)
                        return true;
                }
            } else {
                if (verify_back == null) {
                    throw new BleStateException("sim back is null");
                }
                byte[] stateCode = new byte[2];
                System.arraycopy(verify_back, verify_back.length - 2, stateCode, 0, stateCode.length);

                throw new AppletStateException("verifyData, sim back is:" + BitcoinApplet.bytesToHex(stateCode));
            }
        }

        // The tail always ends the signature, so P2 is 3 here.
        if (sigTail != 0) {
            cmd[3] = 3;
            cmd[4] = ((byte) sigTail);
            byte[] senddata = new byte[cmd.length + sigTail];
            System.arraycopy(cmd, 0, senddata, 0, cmd.length);
            System.arraycopy(signature, offset, senddata, 5, sigTail);

            byte[] verify_back = sim.wirteSync(senddata);
            if (verify_back == null) {
                throw new BleStateException("sim back is null");
            }
            if (BitcoinApplet.isSuccessResponse(verify_back)) {
                int verifyResult = verify_back[0] & 0xFF;
                if (verifyResult == 0)
                    return false;
                if (verifyResult == 1) {
                    return true;
                }
            }
            byte[] stateCode = new byte[2];
            System.arraycopy(verify_back, verify_back.length - 2, stateCode, 0, stateCode.length);

            throw new AppletStateException("sim back is:" + BitcoinApplet.bytesToHex(stateCode));
        }
        // Reached only when the signature is longer than 255 bytes with no tail, and the last
        // block succeeded with a first byte other than 0 or 1.
        throw new BleStateException("signData have no this type!");
    }

    /**
     * Sends one piece of data to be verified, with INS 0x5C, P1 keyId, P2 0 and Lc the piece
     * length, which verifyData keeps at 255 or less. Each piece repeats the connection check. The
     * method returns nothing on success and throws on any other status.
     */
    private void inputVerifyData(byte keyId, byte[] data)
            throws AppletStateException, BleStateException {
        byte[] cmd = new byte[5 + data.length];
        cmd[0] = 0;
        cmd[1] = 92;
        cmd[2] = keyId;
        cmd[3] = 0;
        cmd[4] = ((byte) data.length);
        System.arraycopy(data, 0, cmd, 5, data.length);

        if ((sim == null) || (ValreviaSim.getConnectionState() != 16)) {
            throw new BleStateException("ble sim is disconnected!");
        }
        byte[] sback = sim.wirteSync(cmd);
        if (sback == null) {
            throw new BleStateException("sim back is null");
        }
        if (BitcoinApplet.isSuccessResponse(sback)) {
            return;
        }

        byte[] stateCode = new byte[2];
        System.arraycopy(sback, sback.length - 2, stateCode, 0, stateCode.length);

        throw new AppletStateException("inputVerifyData, sim back is:" + BitcoinApplet.bytesToHex(stateCode));
    }

    /**
     * Encrypts with an asymmetric key using INS 0x5D and P1 keyId. Bit 0 of P2 is 0 when clean is
     * true and 1 otherwise. Up to 255 bytes go in one command; larger inputs are sent as 255-byte
     * blocks plus a tail, with P2 flags marking first and last. A 61xx reply is completed with GET
     * RESPONSE, and the joined data is returned at once.
     */
    public final byte[] asymmetricEncrypt(byte keyId, byte[] data, boolean clean)
            throws AppletStateException, BleStateException {
        byte[] cmd = new byte[5];
        cmd[0] = 0;
        cmd[1] = 93;
        cmd[2] = keyId;
        if (clean)
            cmd[3] = 0;
        else
            cmd[3] = 1;
        cmd[4] = 0;

        if ((sim == null) || (ValreviaSim.getConnectionState() != 16)) {
            throw new BleStateException("ble sim is disconnected!");
        }
        int datalen = data.length;
        int enTimes = datalen / 255;
        int enTail = datalen % 255;


        if (datalen <= 255) {
            // For a single command, only the clean bit is kept, so P2 is exactly 0 or 1.
            cmd[3] = ((byte)(cmd[3] & 0x1));
            cmd[3] = ((byte) cmd[3]);
            cmd[4] = ((byte) datalen);
            byte[] cmddata = new byte[5 + datalen];
            System.arraycopy(cmd, 0, cmddata, 0, cmd.length);
            System.arraycopy(data, 0, cmddata, 5, datalen);

            byte[] sback = sim.wirteSync(cmddata);
            if (sback == null) {
                throw new BleStateException("sim back is null");
            }
            // Byte 97 is SW1 0x61, meaning more output is waiting; SW2 is reused as the GET
            // RESPONSE length.
            if (sback[(sback.length - 2)] == 97) {
                byte[] cmd2 = new byte[5];

                cmd2[0] = 0;
                cmd2[1] = -64;
                cmd2[2] = 0;
                cmd2[3] = 0;
                cmd2[4] = sback[(sback.length - 1)];

                byte[] lastBack = sim.wirteSync(cmd2);
                if (lastBack == null) {
                    throw new BleStateException("sim back is null");
                }
                if (BitcoinApplet.isSuccessResponse(lastBack)) {
                    // Joins both replies without their status words, so the caller gets one
                    // continuous output buffer.
                    byte[] fullBack = new byte[sback.length + lastBack.length - 4];
                    System.arraycopy(sback, 0, fullBack, 0, sback.length - 2);
                    System.arraycopy(lastBack, 0, fullBack, sback.length - 2, lastBack.length - 2);

                    return fullBack;
                }
            }

            // Also reached when GET RESPONSE fails, in which case the 61xx first reply is checked
            // again here.
            if (BitcoinApplet.isSuccessResponse(sback)) {
                byte[] signResult = new byte[sback.length - 2];

                System.arraycopy(sback, 0, signResult, 0, signResult.length);
                return signResult;
            }
            byte[] stateCode = new byte[2];
            System.arraycopy(sback, sback.length - 2, stateCode, 0, stateCode.length);

            throw new AppletStateException("sim back is:" + BitcoinApplet.bytesToHex(stateCode));
        }

        int offset = 0;
        // Full 255-byte blocks. P2 keeps the clean bit (bit 0); the first block also sets 0x40.
        // Later blocks keep the 0x40 left by the first block, and only the last block gets 0x80:
        // the tail, or the last full block when there is no tail.
        // For 600 bytes with clean=false, P2 runs 0x41, 0x41, then 0x81 on the 90-byte tail.
        for (int i = 0; i < enTimes; i++) {
            if (i == 0) {
                cmd[3] = ((byte)(cmd[3] & 0x1));
                cmd[3] |= 0x40;
            } else if (enTail == 0 && i == enTimes - 1) {
                cmd[3] = ((byte)(cmd[3] & 0x1));
                // 0xFFFFFF80 is ORed into the byte promoted to int and then narrowed back, so only
                // 0x80 survives. With the clean bit set, 0x01 becomes 0x81.
                cmd[3] |= 0xFFFFFF80;
            }

            // -1 is Lc 0xFF, the full 255 bytes of each block.
            cmd[4] = -1;

            byte[] cmddata = new byte[cmd.length + 255];
            System.arraycopy(cmd, 0, cmddata, 0, cmd.length);
            System.arraycopy(data, offset, cmddata, 5, 255);
            // The offset moves before sending, so a later failure still leaves it pointing past
            // the block just sent.
            offset += 255;

            byte[] sback = sim.wirteSync(cmddata);
            if (sback == null) {
                throw new BleStateException("sim back is null");
            }
            // Any block answered with 61xx ends the method once GET RESPONSE succeeds, returning
            // that block's joined output.
            if (sback[(sback.length - 2)] == 97) {
                byte[] cmd2 = new byte[5];

                cmd2[0] = 0;
                cmd2[1] = -64;
                cmd2[2] = 0;
                cmd2[3] = 0;
                cmd2[4] = sback[(sback.length - 1)];

                byte[] lastBack = sim.wirteSync(cmd2);
                if (lastBack == null) {
                    throw new BleStateException("sim back is null");
                }
                if (BitcoinApplet.isSuccessResponse(lastBack)) {
                    byte[] fullBack = new byte[sback.length + lastBack.length - 4];
                    System.arraycopy(sback, 0, fullBack, 0, sback.length - 2);
                    System.arraycopy(lastBack, 0, fullBack, sback.length - 2, lastBack.length - 2);

                    return fullBack;
                }
            }
            // An intermediate success has no output to keep, so the loop goes on to the next
            // block.
            if (BitcoinApplet.isSuccessResponse(sback)) {
                if (enTail == 0 && i == enTimes - 1) {
                    byte[] signResult = new byte[sback.length - 2];
                    System.arraycopy(sback, 0, signResult, 0, signResult.length);
                    return signResult;
                }
            } else {
                byte[] stateCode = new byte[2];
                System.arraycopy(sback, sback.length - 2, stateCode, 0, stateCode.length);

                throw new AppletStateException("sim back is:" + BitcoinApplet.bytesToHex(stateCode));
            }
        }

        if (enTail != 0) {
            // The tail is the last block, so P2 becomes 0x80 plus the clean bit, and the 0x40 from
            // the first block is cleared.
            cmd[3] = ((byte)(cmd[3] & 0x1));
            cmd[3] |= 0xFFFFFF80;
            cmd[4] = ((byte) enTail);
            byte[] cmddata = new byte[cmd.length + enTail];
            System.arraycopy(cmd, 0, cmddata, 0, cmd.length);
            System.arraycopy(data, offset, cmddata, 5, enTail);

            byte[] lastBack = sim.wirteSync(cmddata);
            if (lastBack == null) {
                throw new BleStateException("sim back is null");
            }

            if (lastBack[(lastBack.length - 2)] == 97) {
                byte[] cmd2 = new byte[5];

                cmd2[0] = 0;
                cmd2[1] = -64;
                cmd2[2] = 0;
                cmd2[3] = 0;
                cmd2[4] = lastBack[(lastBack.length - 1)];

                byte[] lastBack2 = sim.wirteSync(cmd2);
                if (lastBack2 == null) {
                    throw new BleStateException("sim back is null");
                }
                if (BitcoinApplet.isSuccessResponse(lastBack2)) {
                    // Joins only the tail's replies; output from earlier blocks is not part of the
                    // result.
                    byte[] fullBack = new byte[lastBack.length + lastBack2.length - 4];
                    System.arraycopy(lastBack, 0, fullBack, 0, lastBack.length - 2);
                    System.arraycopy(lastBack2, 0, fullBack, lastBack.length - 2, lastBack2.length - 2);

                    return fullBack;
                }
            }
            if (BitcoinApplet.isSuccessResponse(lastBack)) {
                byte[] signResult = new byte[lastBack.length - 2];
                System.arraycopy(lastBack, 0, signResult, 0, signResult.length);
                return signResult;
            }
            // Here the status word is taken from the tail reply, and the exception carries both
            // raw and hex codes.
            throw buildStateException("asymmetricEncrypt", lastBack);
        }

        throw new BleStateException("signData have no this type!");
    }

    /**
     * Encrypts in a single command with INS 0x41. P1 is 0 for clean and 1 otherwise. P2 is 0 when
     * cbc is 0, with data alone, and 1 when cbc is 1, with an 8-byte iv placed before the data.
     * cbc must be 0 or 1; other values leave cmd null, and the first arraycopy throws
     * NullPointerException. Returns the reply data without the status word.
     */
    public final byte[] encrypt(byte[] data, boolean clean,
                                int cbc, byte[] iv)
            throws AppletStateException, BleStateException {
        String claIns = "0041";
        byte[] cmd = null;
        if (cbc == 0)
            cmd = new byte[5 + data.length];
        else if (cbc == 1) {
            cmd = new byte[5 + data.length + 8];
        }

        // The parsed claIns bytes land in the first two positions, and the two assignments below
        // write the same values 00 41.
        System.arraycopy(BitcoinApplet.parseHexString(claIns), 0, cmd, 0, 2);
        cmd[0] = 0;
        cmd[1] = 65;
        if (clean) {
            cmd[2] = 0;
        } else {
            cmd[2] = 1;
        }

        if (cbc == 0) {
            cmd[3] = 0;
            cmd[4] = ((byte) data.length);
            System.arraycopy(data, 0, cmd, 5, data.length);
        }
        if (cbc == 1) {
            cmd[3] = 1;
            // Lc counts the iv too: 16 data bytes with cbc 1 give Lc 24 and a 29-byte command, so
            // data must stay at or below 247 bytes.
            cmd[4] = ((byte)(data.length + 8));
            System.arraycopy(iv, 0, cmd, 5, 8);
            // Data starts at 13, right after the 5-byte header and the 8-byte iv.
            System.arraycopy(data, 0, cmd, 13, data.length);
        }

        if ((sim == null) || (ValreviaSim.getConnectionState() != 16)) {
            throw new BleStateException("ble sim is disconnected!");
        }
        byte[] sback = sim.wirteSync(cmd);
        if (sback == null) {
            throw new BleStateException("sim back is null");
        }
        if (BitcoinApplet.isSuccessResponse(sback)) {
            byte[] ret = new byte[sback.length - 2];
            System.arraycopy(sback, 0, ret, 0, ret.length);
            return ret;
        }

        throw buildStateException("encrypt", sback);
    }

    /**
     * Same single-command layout as encrypt, but with INS 0x42 and a 16-byte iv when cbc is 1, so
     * data starts at offset 21. With cbc 1, 32 data bytes give Lc 48 and a 53-byte command; data
     * must stay at or below 239 bytes to fit the one-byte Lc.
     */
    public final byte[] encryptBySm1(byte[] data, boolean clean,
                                     int cbc, byte[] iv)
            throws AppletStateException, BleStateException {
        String claIns = "0042";
        byte[] cmd = null;
        if (cbc == 0)
            cmd = new byte[5 + data.length];
        else if (cbc == 1) {
            cmd = new byte[5 + data.length + 16];
        }

        System.arraycopy(BitcoinApplet.parseHexString(claIns), 0, cmd, 0, 2);
        cmd[0] = 0;
        cmd[1] = 66;
        if (clean) {
            cmd[2] = 0;
        } else {
            cmd[2] = 1;
        }

        if (cbc == 0) {
            cmd[3] = 0;
            cmd[4] = ((byte) data.length);
            System.arraycopy(data, 0, cmd, 5, data.length);
        }
        if (cbc == 1) {
            cmd[3] = 1;
            cmd[4] = ((byte)(data.length + 16));
            System.arraycopy(iv, 0, cmd, 5, 16);
            System.arraycopy(data, 0, cmd, 21, data.length);
        }

        if ((sim == null) || (ValreviaSim.getConnectionState() != 16)) {
            throw new BleStateException("ble sim is disconnected!");
        }
        byte[] sback = sim.wirteSync(cmd);
        if (sback == null) {
            throw new BleStateException("sim back is null");
        }
        if (BitcoinApplet.isSuccessResponse(sback)) {
            byte[] ret = new byte[sback.length - 2];
            System.arraycopy(sback, 0, ret, 0, ret.length);
            return ret;
        }

        throw buildStateException("encryptBySm1", sback);
    }

    /**
     * Takes the status word from the last two bytes of sback and builds an exception whose message
     * is the prefix, " sim back is:" and the hex code, with both raw and hex codes set on it. It
     * returns the exception rather than throwing it, so callers write throw
     * buildStateException(...). A reply shorter than two bytes makes the copy throw instead.
     */
    private static AppletStateException buildStateException(String prefix, byte[] sback) {
        byte[] stateCode = new byte[2];
        System.arraycopy(sback, sback.length - 2, stateCode, 0, stateCode.length);

        AppletStateException astex = new AppletStateException(prefix + " sim back is:" + BitcoinApplet.bytesToHex(stateCode));
        astex.setStateCode(stateCode);
        astex.setStateCodeHex(BitcoinApplet.bytesToHex(stateCode));
        return astex;
    }
}
