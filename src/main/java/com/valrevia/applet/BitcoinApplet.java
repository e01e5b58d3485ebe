/*
 * Builds ISO 7816-4 command APDUs for an applet on a BLE-connected SIM, sends each one with
 * ValreviaSim.wirteSync, and turns the status word at the end of the reply into a return value or
 * an exception. Each command method writes the header bytes CLA, INS, P1 and P2, then a one-byte
 * Lc, then its data. It checks the sim and its connection state only after the bytes are built,
 * and treats a reply ending in 90 00 as success. The static helpers handle hex conversion, status
 * checks, app metadata and BLE advertisement parsing, and EcdsaApplet reuses them. selectApplet is
 * a separate call, since none of the other command methods sends it.
 */
package com.valrevia.applet;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.valrevia.exception.AppletStateException;
import com.valrevia.exception.BleStateException;
import com.valrevia.sim.sdk.ValreviaSim;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends APDU commands to the applet through the given ValreviaSim. Each command method needs a
 * non-null sim and connection state 16, or it throws BleStateException. A null reply also throws
 * BleStateException. Any status word other than 9000 becomes an AppletStateException carrying the
 * two status bytes as hex.
 */
public class BitcoinApplet {
    /**
     * Hex text of the command that selectApplet sends; parseHexString converts it on every call,
     * so it must hold an even number of hex digits.
     */
    private String selectCommand = "00A404000ED196300077110010000000050101";

    /**
     * The sim every command is written to; it may be null, and a null sim only fails when a
     * command is sent, as a BleStateException, not in the constructor.
     */
    private ValreviaSim sim;

    public BitcoinApplet(ValreviaSim sim) {
        this.sim = sim;
    }

    /**
     * Returns true only for a 90 00 reply; any other status is copied from the last two bytes into
     * the message, so a reply of 6A 82 throws "Unable to access bitcoin applet:6A82".
     */
    public final boolean selectApplet() throws AppletStateException, BleStateException {
        if(sim == null || ValreviaSim.getConnectionState() != 16) {
            throw new BleStateException("ble sim is disconnected!");
        }
        byte[] cmd = parseHexString(selectCommand);
        byte[] resp = sim.wirteSync(cmd);
        if (resp == null) {
            throw new BleStateException("sim back is null");
        }
        if(isSuccessResponse(resp)) {
            return true;
        } else {
            byte[] retCode = new byte[2];
            System.arraycopy(resp, resp.length-2, retCode, 0, 2);
            throw new AppletStateException("Unable to access bitcoin applet:" +
                    bytesToHex(retCode));
        }
    }

    /**
     * Data layout: two zero bytes, a seed length byte, the seed, then a pin length byte and the
     * pin. dataLen reserves one byte more than the seed part uses, so with a null pin that last
     * byte stays 0. Example: a 16-byte seed and a 6-byte pin give dataLen 26 and a 31-byte
     * command, with the pin length at cmd[24] and the pin in cmd[25..30].
     */
    public final boolean setupApplet(byte[] seed, byte[] pin) throws AppletStateException, BleStateException {
        int dataLen;
        if (pin == null)
            dataLen = 2+2+seed.length;
        else
            dataLen = 2+2+seed.length+pin.length;

        byte[] cmd = new byte[5+dataLen];

        cmd[0] = (byte)0x00;
        cmd[1] = (byte)0x20;
        cmd[2] = (byte)0x00;
        cmd[3] = (byte)0x00;
        // Lc is a single byte, so the seed and pin together must keep dataLen under 256 for the
        // cast to carry the real length.
        cmd[4] = (byte)dataLen;

        cmd[5] = (byte)0x00;
        cmd[6] = (byte)0x00;
        cmd[7] = (byte)seed.length;
        System.arraycopy(seed, 0, cmd, 8, seed.length);

        if(pin != null) {
            cmd[8+seed.length] = (byte)pin.length;
            System.arraycopy(pin, 0, cmd, 9 + seed.length, pin.length);
        }
        if(sim == null || ValreviaSim.getConnectionState() != 16) {
            throw new BleStateException("ble sim is disconnected!");
        }
        byte[] resp = sim.wirteSync(cmd);
        if (resp == null) {
            throw new BleStateException("sim back is null");
        }

        if(isSuccessResponse(resp)) {
            return true;
        } else {
            byte[] retCode = new byte[2];
            System.arraycopy(resp, resp.length-2, retCode, 0, 2);
            throw new AppletStateException("Unable to setup bitcoin applet:" +
                    bytesToHex(retCode));
        }
    }

    /**
     * Returns a map: "verifyPin" 1 on 90 00. On a 63 xx status it returns "verifyPin" 0 and puts
     * the low byte under "pinTimes". Any other status throws. Example: a reply of 63 02 gives
     * {verifyPin=0, pinTimes=2}.
     */
    public final Map verifyPin(byte[] pin) throws AppletStateException, BleStateException {
        byte[] cmd = new byte[5+pin.length];
        cmd[0] = (byte)0x00;
        cmd[1] = (byte)0x22;
        cmd[2] = (byte)0x00;
        cmd[3] = (byte)0x00;
        cmd[4] = (byte)pin.length;
        System.arraycopy(pin, 0, cmd, 5, pin.length);
        if(sim == null || ValreviaSim.getConnectionState() != 16) {
            throw new BleStateException("ble sim is disconnected!");
        }
        byte[] resp = sim.wirteSync(cmd);
        if (resp == null) {
            throw new BleStateException("sim back is null");
        }
        Map ret = new HashMap();
        if (isSuccessResponse(resp))
        {
            ret.put("verifyPin",1);
            return  ret;
        } else {
            ret.put("verifyPin",0);
            // 0x63 status: wrong PIN, the low byte carries the remaining tries
            if((resp[resp.length - 2] == 0x63)) {
                ret.put("pinTimes",(int) resp[resp.length - 1]);

                return ret;
            }else {
                byte[] retCode = new byte[2];
                System.arraycopy(resp, resp.length - 2, retCode, 0, 2);
                throw new AppletStateException("Unable to verifyPin bitcoin applet:" +
                        bytesToHex(retCode));
            }
        }
    }

    /**
     * Data is the old pin, one 0xFF separator byte, then the new pin, and Lc counts both pins plus
     * the separator. Example: a 4-byte old pin and a 6-byte new pin give len 11, the separator at
     * cmd[9], the new pin in cmd[10..15] and a 16-byte command.
     */
    public final boolean changePin(byte[] oldPin, byte[] newPin) throws AppletStateException, BleStateException {
        int len = oldPin.length+newPin.length+1;
        byte[] cmd = new byte[5+len];
        cmd[0] = (byte)0x00;
        cmd[1] = (byte)0x2e;
        cmd[2] = (byte)0x00;
        cmd[3] = (byte)0x00;
        cmd[4] = (byte)len;

        System.arraycopy(oldPin, 0, cmd, 5, oldPin.length);

        cmd[5+oldPin.length] = (byte)0xff;

        System.arraycopy(newPin, 0, cmd, 6+oldPin.length, newPin.length);
        if(sim == null || ValreviaSim.getConnectionState() != 16) {
            throw new BleStateException("ble sim is disconnected!");
        }
        byte[] resp = sim.wirteSync(cmd);
        if (resp == null) {
            throw new BleStateException("sim back is null");
            }

        if (isSuccessResponse(resp)) {
            return true;
        } else {
            byte[] retCode = new byte[2];
            System.arraycopy(resp, resp.length-2, retCode, 0, 2);
            throw new AppletStateException("Unable to changePin bitcoin applet:" +
                    bytesToHex(retCode));
        }
    }

    /**
     * Sends the path bytes as they are, with their length as Lc. A successful reply is read at
     * fixed offsets: byte 0 is skipped, the 65-byte public key starts at index 1, the address
     * length sits at index 66 and the address bytes start at index 67. Example: an address length
     * of 34 puts the address in indexes 67..100, so the reply is at least 103 bytes including the
     * status word.
     */
    public final Map getWalletPublicKey(byte[] path) throws AppletStateException, BleStateException {
        byte[] cmd = new byte[5+path.length];
        cmd[0] = (byte)0x00;
        cmd[1] = (byte)0x40;
        cmd[2] = (byte)0x00;
        cmd[3] = (byte)0x00;
        cmd[4] = (byte)path.length;

        System.arraycopy(path, 0, cmd, 5, path.length);
        if(sim == null || ValreviaSim.getConnectionState() != 16) {
            throw new BleStateException("ble sim is disconnected!");
        }
        byte[] resp = sim.wirteSync(cmd);

        if (resp == null) {
            throw new BleStateException("sim back is null");
        }
        Map ret = new HashMap();
        if (isSuccessResponse(resp)) {
            byte[] publicKey = new byte[65];
            byte[] address = new byte[resp[66]];
            System.arraycopy(resp, 1, publicKey, 0, 65);
            System.arraycopy(resp, 67, address, 0, resp[66]);
            ret.put("publickey",publicKey);
            // The address is stored as a String built char by char, while the key stays a raw byte
            // array.
            ret.put("address",bytesToString(address));
            return ret;

        } else {
            byte[] retCode = new byte[2];
            System.arraycopy(resp, resp.length-2, retCode, 0, 2);
            throw new AppletStateException("Unable to getWalletPublicKey bitcoin applet:" +
                    bytesToHex(retCode));
        }
    }

    /**
     * Casts each byte straight to a char with no charset decoding, so ASCII bytes come out as the
     * same characters.
     */
    private  static String bytesToString(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder();
        for(int i=0; i<bytes.length; i++) {
            stringBuilder.append((char)bytes[i]);
        }
        return stringBuilder.toString();
    }

    /**
     * Data is the path with no length prefix, a one-byte message length, then the message. Returns
     * the whole reply minus the two status bytes. Example: a 20-byte path and a 32-byte message
     * give len 53, with the length byte at cmd[25] and the message starting at cmd[26].
     */
    public final byte[] signMessage(byte[] path, byte[] message) throws AppletStateException, BleStateException {
        int len = path.length+message.length+1;
        byte[] cmd = new byte[5+len];

        cmd[0] = (byte)0x00;
        cmd[1] = (byte)0x4e;
        cmd[2] = (byte)0x00;
        cmd[3] = (byte)0x00;
        cmd[4] = (byte)len;

        System.arraycopy(path, 0, cmd, 5, path.length);
        cmd[5+path.length] = (byte)message.length;
        System.arraycopy(message, 0, cmd, 6+path.length, message.length);
        if(sim == null || ValreviaSim.getConnectionState() != 16) {
            throw new BleStateException("ble sim is disconnected!");
        }
        byte[] resp = sim.wirteSync(cmd);

        if (resp == null) {
            throw new BleStateException("sim back is null");
        }

        if(isSuccessResponse(resp)) {
            byte[] signature = new byte[resp.length-2];
            System.arraycopy(resp, 0, signature, 0, signature.length);
            return signature;
        } else {
            byte[] retCode = new byte[2];
            System.arraycopy(resp, resp.length-2, retCode, 0, 2);
            throw new AppletStateException("Unable to signMessage bitcoin applet:" +
                    bytesToHex(retCode));
        }
    }

    /**
     * Data is the signature with no prefix, then a message length byte and the message, then a key
     * length byte and the key; the +2 in len counts those two length bytes. Only a one-byte
     * payload of 00 or 01 returns a value, false or true. Any other reply falls through to the
     * throw, so a 90 00 reply with a two-byte payload throws a message ending ":9000".
     */
    public final boolean verifyMessage(byte[] signature, byte[] message, byte[] publickey) throws AppletStateException, BleStateException {
        int len = signature.length+message.length+publickey.length+2;
        byte[] cmd = new byte[5+len];

        cmd[0] = (byte)0x00;
        cmd[1] = (byte)0x4f;
        cmd[2] = (byte)0x00;
        cmd[3] = (byte)0x00;
        cmd[4] = (byte)len;

        System.arraycopy(signature, 0, cmd, 5, signature.length);
        cmd[5+signature.length] = (byte)message.length;
        System.arraycopy(message, 0, cmd, 6+signature.length, message.length);
        cmd[6+signature.length+message.length] = (byte)publickey.length;
        System.arraycopy(publickey, 0, cmd, 7+signature.length+message.length, publickey.length);
        if(sim == null || ValreviaSim.getConnectionState() != 16) {
            throw new BleStateException("ble sim is disconnected!");
        }
        byte[] resp = sim.wirteSync(cmd);
        if (resp == null) {
            throw new BleStateException("sim back is null");
        }

        if(isSuccessResponse(resp)) {
            byte[] result = new byte[resp.length-2];
            System.arraycopy(resp, 0, result, 0, result.length);
            if((result.length == 1) && (result[0] == 0x00))
                return false;
            else if((result.length == 1) && (result[0] == 0x01))
                return true;
        }
        byte[] retCode = new byte[2];
        System.arraycopy(resp, resp.length-2, retCode, 0, 2);
        throw new AppletStateException("Unable to verifyMessage bitcoin applet:" +
                    bytesToHex(retCode));

    }

    /**
     * Resolves the application's label through PackageManager and returns it as a String.
     */
    public static String getAppName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }

    /**
     * Reads the NZ_APPKEY value from the application's manifest meta-data.
     *
     * @param context the application context
     * @return the app key, or <code>null</code> if it is missing or cannot be read
     */
    public static String getAppKey(Context context) {
        try {

            // GET_META_DATA is what fills ApplicationInfo.metaData; without that flag metaData is
            // null and ret stays null.
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String ret = null;
            if (applicationInfo != null && applicationInfo.metaData != null) {
                ret = applicationInfo.metaData.getString("NZ_APPKEY");
            }
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Walks BLE advertising data, where each field is a length byte (counting the type byte plus
     * the data), a type byte, then the data. Returns the first complete (0x09) or shortened (0x08)
     * local name, decoded as UTF-8. A zero length stops the scan, and no name gives null. Example:
     * 02 01 06 05 09 41 42 43 44 skips the type 01 field, then reads the 4 bytes after type 09.
     */
    public static String parseLocalName(byte[] responseData) {
        String localName = null;

        // Parse the advertisement packet
        final int responseDataLength = responseData.length;
        int currentPos = 0;
        while (currentPos < responseDataLength) {
            int fieldLen = responseData[currentPos++];

            // Zero means we are done with parsing
            if (fieldLen == 0) {
                break;
            }

            // Parse field type
            final byte fieldType = responseData[currentPos++];
            final boolean isCompleteLocalName = fieldType == 0x9;
            final boolean isShortenedLocalName = fieldType == 0x8;

            if (isCompleteLocalName || isShortenedLocalName) {
                // Parse the bytes of the name
                final int bytesToConvert = fieldLen - 1;
                // A length that runs past the end of the array is caught inside toUtf8String and
                // gives null rather than an exception.
                localName = toUtf8String(responseData, currentPos, bytesToConvert);
                break;
            }

            // Jump to the next field
            currentPos += fieldLen - 1;
        }

        return localName;
    }

    /**
     * Converts some bytes to a string and logs an error if the conversion fails.
     *
     * @param data   the bytes to translate
     * @param offset the offset of the first byte to transform
     * @param count  the number of bytes to transform to complete the String
     * @return the <code>String</code> of the given bytes, or <code>null</code> if the conversion
     * fails.
     */
    public static String toUtf8String(byte[] data, int offset, int count) {
        // Both catch branches log and leave value null, so callers get the same null for bad bytes
        // as for an absent name.
        String value = null;
        try {
            value = new String(data, offset, count, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("ScannerServiceParser", "Unable to convert the complete local name to UTF-8", e);
        } catch (IndexOutOfBoundsException e) {
            Log.e("ScannerServiceParser", "Error when reading complete local name", e);
        }
        return value;
    }

    /**
     * Reads the characters in pairs, and length / 2 rounds down, so a trailing odd character is
     * ignored: "0aF" gives the single byte 0x0A.
     */
    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        // An invalid hex digit leaves the previous nibble value in place
        int high = 0;
        int low = 0;
        for (int n = 0; n < bytes.length; n++) {
            char nibble = hex.charAt(n << 1);
            if (nibble >= '0' && nibble <= '9') {
                high = nibble - '0';
            } else if (nibble >= 'a' && nibble <= 'f') {
                high = (nibble - 'a') + 10;
            } else if (nibble >= 'A' && nibble <= 'F') {
                high = (nibble - 'A') + 10;
            }
            nibble = hex.charAt((n << 1) + 1);
            if (nibble >= '0' && nibble <= '9') {
                low = nibble - '0';
            } else if (nibble >= 'a' && nibble <= 'f') {
                low = (nibble - 'a') + 10;
            } else if (nibble >= 'A' && nibble <= 'F') {
                low = (nibble - 'A') + 10;
            }
            // Example: "7f" gives high 7 and low 15, so (7 << 4) + 15 = 127.
            bytes[n] = (byte) ((high << 4) + low);
        }
        return bytes;
    }

    public static synchronized void logHex(byte[] bytes) {
        if (bytes == null) {
            return;
        }
        String snd = "";
        try {
            for (int i = 0; i < bytes.length; i++) {
                snd += String.format("%02X ", bytes[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Masking with 0xff stops negative bytes from widening to ffffff.., and single digits get a
     * leading zero, so {0x90, 0x00} becomes "9000". Null or empty input returns null, not "".
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }

        String hex = "";
        for (int i = 0; i < bytes.length; i++) {
            String temp = Integer.toHexString(bytes[i] & 0xff);
            if (temp.length() == 1) {
                temp = '0' + temp;
            }
            hex += temp.toUpperCase();
        }
        return hex;
    }

    /**
     * Uppercases first because hexCharToNibble only finds uppercase digits. Example: "a4" becomes
     * "A4", then (10 << 4) | 4 = 0xA4. Null or empty returns null, and an odd trailing character
     * is dropped.
     */
    public static byte[] parseHexString(String hexStr) {
        if (hexStr == null || hexStr.equals("")) return null;
        hexStr = hexStr.toUpperCase();
        int len = hexStr.length() / 2;
        char[] hexArray = hexStr.toCharArray();
        byte[] ret = new byte[len];

        int i;
        for (i = 0; i < len; ++i) {
            ret[i] = (byte) (hexCharToNibble(hexArray[(i << 1)]) << 4 | hexCharToNibble(hexArray[(i << 1) + 1]));
        }

        return ret;
    }

    /**
     * Returns the digit's position in the uppercase table, and -1 for any character outside 0-9
     * and A-F.
     */
    public static byte hexCharToNibble(char x) {
        return (byte) "0123456789ABCDEF".indexOf(x);
    }

    /**
     * True only when the last two bytes are 90 00, so 01 90 00 passes and 63 02 does not; null
     * returns false.
     */
    public static boolean isSuccessResponse(byte[] responseData) {
        boolean isSuccess = false;
        if (responseData == null) {
            return false;
        }

        int responseDataLength = responseData.length;
        if (responseData[responseDataLength - 1] == (byte)0x00 &&
                responseData[responseDataLength - 2] == (byte)0x90) {
            isSuccess = true;
        }

        return isSuccess;
    }

    /**
     * Writes the low 16 bits big-endian and drops any higher bits: 1000 (0x03E8) gives {0x03,
     * 0xE8}.
     */
    public static byte[] shortToBytes(int kdfIter) {
        byte[] info = new byte[2];
        info[0] = (byte)(kdfIter >> 8);
        info[1] = (byte)(kdfIter);
        return info;
    }

}
