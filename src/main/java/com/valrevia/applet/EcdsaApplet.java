/*
 * Drives a second applet on the same sim with the same APDU pattern as BitcoinApplet, using its
 * static helpers: parseHexString for the select command, isSuccessResponse for the 90 00 check and
 * bytesToHex for results and error codes. Each command is a fixed header with a distinct
 * instruction byte, followed by the caller's bytes or by no data. Results come back as maps
 * holding "ret" 0 and hex strings, or as booleans, and any other status throws
 * AppletStateException with the status word. getPublicKeyWithFallback chains into getPublicKey
 * when its own command answers 69 85.
 */
package com.valrevia.applet;

import com.valrevia.exception.AppletStateException;
import com.valrevia.exception.BleStateException;
import com.valrevia.sim.sdk.ValreviaSim;

import java.util.HashMap;
import java.util.Map;

public final class EcdsaApplet {
    /**
     * Hex text of this applet's select command, converted by BitcoinApplet.parseHexString on each
     * select.
     */
    private String selectCommand = "00A4040008A000000401010101";

    private ValreviaSim sim;

    public EcdsaApplet(ValreviaSim sim) {
        this.sim = sim;
    }

    /**
     * Same check, send and status handling as BitcoinApplet.selectApplet; a reply of 6A 82 throws
     * "Unable to access ecdsa applet:6A82".
     */
    public final boolean selectApplet() throws AppletStateException, BleStateException {
        if(sim == null || ValreviaSim.getConnectionState() != 16) {
            throw new BleStateException("ble sim is disconnected!");
        }
        byte[] cmd = BitcoinApplet.parseHexString(selectCommand);
        byte[] resp = sim.wirteSync(cmd);

        if (resp == null) {
            throw new BleStateException("sim back is null");
        }

        if(BitcoinApplet.isSuccessResponse(resp)) {
            return true;
        } else {
            byte[] retCode = new byte[2];
            System.arraycopy(resp, resp.length-2, retCode, 0, 2);
            throw new AppletStateException("Unable to access ecdsa applet:" +
                    BitcoinApplet.bytesToHex(retCode));
        }
    }

    /**
     * Sends a header-only command with a zero fifth byte. On success, the whole reply minus the
     * status word goes under "publickey" as uppercase hex, with "ret" 0. Example: a 67-byte reply
     * gives a 65-byte key as 130 hex characters; a bare 90 00 reply gives a null "publickey",
     * because bytesToHex returns null for empty input.
     */
    public final Map getPublicKey() throws AppletStateException, BleStateException {
        byte[] cmd = new byte[5];

        cmd[0] = (byte)0x00;
        cmd[1] = (byte)0xA1;
        cmd[2] = (byte)0x00;
        cmd[3] = (byte)0x00;

        cmd[4] = (byte)0x00;
        Map ret = new HashMap();
        if (sim == null || ValreviaSim.getConnectionState() != 16) {
            throw new BleStateException("ble sim is disconnected!");
        }
        byte[] resp = sim.wirteSync(cmd);
        if (resp == null) {
            throw new BleStateException("sim back is null");
        }

        if (BitcoinApplet.isSuccessResponse(resp)) {
            byte[] publicKey = new byte[resp.length-2];
            System.arraycopy(resp, 0, publicKey, 0, publicKey.length);
            ret.put("ret",0);
            ret.put("publickey",BitcoinApplet.bytesToHex(publicKey));
            return ret;
        } else {
            byte[] retCode = new byte[2];
            System.arraycopy(resp, resp.length - 2, retCode, 0, 2);
            throw new AppletStateException("sim back is:" +
                    BitcoinApplet.bytesToHex(retCode));
        }
    }

    /**
     * Tries instruction 0x59 first. On any other failure status it throws. On 69 85 it makes a
     * second round trip through getPublicKey and returns that call's map or exception as is, so
     * one call can cost two exchanges with the sim.
     */
    public final Map getPublicKeyWithFallback() throws AppletStateException, BleStateException {
        byte[] cmd = new byte[5];

        cmd[0] = (byte)0x00;
        cmd[1] = (byte)0x59;
        cmd[2] = (byte)0x00;
        cmd[3] = (byte)0x00;

        cmd[4] = (byte)0x00;
        Map ret = new HashMap();
        if (sim == null || ValreviaSim.getConnectionState() != 16) {
            throw new BleStateException("ble sim is disconnected!");
        }
        byte[] resp = sim.wirteSync(cmd);
        if (resp == null) {
            throw new BleStateException("sim back is null");
        }

        if (BitcoinApplet.isSuccessResponse(resp)) {
            byte[] publicKey = new byte[resp.length - 2];
            System.arraycopy(resp, 0, publicKey, 0, publicKey.length);
            ret.put("ret", 0);
            ret.put("publickey", BitcoinApplet.bytesToHex(publicKey));
            return ret;
        } else {
            // Status 0x6985 falls back to the 0xA1 public key command
            boolean noKey = false;
            if (resp != null) {
                int len = resp.length;
                if (resp[len - 1] == (byte) 0x85 && resp[len - 2] == (byte) 0x69)
                    noKey = true;
            }
            if(noKey) {
                return getPublicKey();
            } else {
                byte[] retCode = new byte[2];
                System.arraycopy(resp, resp.length - 2, retCode, 0, 2);
                throw new AppletStateException("sim back is:" +
                        BitcoinApplet.bytesToHex(retCode));
            }
        }
    }

    /**
     * Sends indata as is, with its length as Lc, and returns the reply minus the status word as
     * hex under "sign", with "ret" 0. Example: 32 bytes of indata give a 37-byte command with
     * cmd[4] = 0x20.
     */
    public final Map sign(byte[] indata) throws AppletStateException, BleStateException {
        byte[] cmd = new byte[5+indata.length];

        cmd[0] = (byte)0x00;
        cmd[1] = (byte)0xA3;
        cmd[2] = (byte)0x00;
        cmd[3] = (byte)0x00;

        // Lc is one byte, so indata must stay at or below 255 bytes for its length to fit.
        cmd[4] = (byte)indata.length;
        System.arraycopy(indata, 0, cmd, 5, indata.length);

        Map ret = new HashMap();
        if(sim == null || ValreviaSim.getConnectionState() != 16) {
            throw new BleStateException("ble sim is disconnected!");
        }
        byte[] resp = sim.wirteSync(cmd);
        if (resp == null) {
            throw new BleStateException("sim back is null");
        }


        if (BitcoinApplet.isSuccessResponse(resp)) {
            byte[] signdata = new byte[resp.length-2];
            System.arraycopy(resp, 0, signdata, 0, signdata.length);
            ret.put("ret",0);
            ret.put("sign",BitcoinApplet.bytesToHex(signdata));
            return ret;
        } else {
            byte[] retCode = new byte[2];
            System.arraycopy(resp, resp.length - 2, retCode, 0, 2);
            throw new AppletStateException("sign sim back is:" +
                    BitcoinApplet.bytesToHex(retCode));
        }
    }

    /**
     * Same layout and result map as sign, but with instruction 0x42 and its own error prefix.
     */
    public final Map signWithoutHash(byte[] indata) throws AppletStateException, BleStateException {
        byte[] cmd = new byte[5+indata.length];

        cmd[0] = (byte)0x00;
        cmd[1] = (byte)0x42;
        cmd[2] = (byte)0x00;
        cmd[3] = (byte)0x00;

        cmd[4] = (byte)indata.length;
        System.arraycopy(indata, 0, cmd, 5, indata.length);

        Map ret = new HashMap();
        if (sim == null || ValreviaSim.getConnectionState() != 16) {
            throw new BleStateException("ble sim is disconnected!");
        }
        byte[] resp = sim.wirteSync(cmd);

        if (resp == null) {
            throw new BleStateException("sim back is null");
        }
        if (BitcoinApplet.isSuccessResponse(resp)) {
            byte[] signdata = new byte[resp.length-2];
            System.arraycopy(resp, 0, signdata, 0, signdata.length);
            ret.put("ret",0);
            ret.put("sign",BitcoinApplet.bytesToHex(signdata));
            return ret;
        } else {
            byte[] retCode = new byte[2];
            System.arraycopy(resp, resp.length - 2, retCode, 0, 2);
            throw new AppletStateException("signWithoutHash sim back is:" +
                    BitcoinApplet.bytesToHex(retCode));
        }
    }

    /**
     * Sends the given bytes under instruction 0xA5 and returns true on 90 00; any data in the
     * reply is not read.
     */
    public final boolean inputSignOrigin(byte[] orgin) throws AppletStateException, BleStateException {
        byte[] cmd = new byte[5+orgin.length];

        cmd[0] = (byte)0x00;
        cmd[1] = (byte)0xA5;
        cmd[2] = (byte)0x00;
        cmd[3] = (byte)0x00;

        cmd[4] = (byte)orgin.length;
        System.arraycopy(orgin, 0, cmd, 5, orgin.length);
        if (sim == null || ValreviaSim.getConnectionState() != 16) {
            throw new BleStateException("ble sim is disconnected!");
        }
        byte[] resp = sim.wirteSync(cmd);
        if (resp == null) {
            throw new BleStateException("sim back is null");
        }

        if (BitcoinApplet.isSuccessResponse(resp)) {
            return true;
        } else {
            byte[] retCode = new byte[2];
            System.arraycopy(resp, resp.length - 2, retCode, 0, 2);
            throw new AppletStateException("inputSignOrgin sim back is:" +
                    BitcoinApplet.bytesToHex(retCode));
        }
    }

    /**
     * On success "ret" is always 0, but "verify" is only set when the payload is exactly one byte,
     * 00 or 01. Any other payload leaves the key absent, so get returns null. Example: 01 90 00
     * gives {ret=0, verify=true}, and a bare 90 00 gives {ret=0}.
     */
    public final Map verify(byte[] signdata) throws AppletStateException, BleStateException {
        byte[] cmd = new byte[5 + signdata.length];

        cmd[0] = (byte) 0x00;
        cmd[1] = (byte) 0xA6;
        cmd[2] = (byte) 0x00;
        cmd[3] = (byte) 0x00;

        cmd[4] = (byte) signdata.length;
        System.arraycopy(signdata, 0, cmd, 5, signdata.length);
        Map ret = new HashMap();
        if (sim == null || ValreviaSim.getConnectionState() != 16) {
            throw new BleStateException("ble sim is disconnected!");
        }
        byte[] resp = sim.wirteSync(cmd);
        if (resp == null) {
            throw new BleStateException("sim back is null");
        }

        if (BitcoinApplet.isSuccessResponse(resp)) {
            ret.put("ret",0);

            byte[] verifyresult = new byte[resp.length-2];
            System.arraycopy(resp, 0, verifyresult, 0, verifyresult.length);
            if((verifyresult.length == 1) && (verifyresult[0] == 0x00))
               ret.put("verify",false);

            if((verifyresult.length == 1) && (verifyresult[0] == 0x01))
               ret.put("verify",true);

            return ret;

        } else {
            byte[] retCode = new byte[2];
            System.arraycopy(resp, resp.length - 2, retCode, 0, 2);
            throw new AppletStateException("verify sim back is:" +
                    BitcoinApplet.bytesToHex(retCode));

        }
    }

    /**
     * Same as verify but with instruction 0x43: a one-byte payload of 00 or 01 sets "verify", and
     * any other payload leaves it unset.
     */
    public final Map verifyWithoutHash(byte[] signdata) throws AppletStateException, BleStateException {
        byte[] cmd = new byte[5 + signdata.length];

        cmd[0] = (byte) 0x00;
        cmd[1] = (byte) 0x43;
        cmd[2] = (byte) 0x00;
        cmd[3] = (byte) 0x00;

        cmd[4] = (byte) signdata.length;
        System.arraycopy(signdata, 0, cmd, 5, signdata.length);
        Map ret = new HashMap();
        if (sim == null || ValreviaSim.getConnectionState() != 16) {
            throw new BleStateException("ble sim is disconnected!");
        }
        byte[] resp = sim.wirteSync(cmd);

        if (resp == null) {
            throw new BleStateException("sim back is null");
        }

        if (BitcoinApplet.isSuccessResponse(resp)) {
            ret.put("ret",0);

            byte[] verifyresult = new byte[resp.length-2];
            System.arraycopy(resp, 0, verifyresult, 0, verifyresult.length);
            if((verifyresult.length == 1) && (verifyresult[0] == 0x00))
                ret.put("verify",false);

            if((verifyresult.length == 1) && (verifyresult[0] == 0x01))
                ret.put("verify",true);

            return ret;

        } else {
            byte[] retCode = new byte[2];
            System.arraycopy(resp, resp.length - 2, retCode, 0, 2);
            throw new AppletStateException("verifyWithoutHash sim back is:" +
                    BitcoinApplet.bytesToHex(retCode));
        }
    }
    
    /**
     * Sends the key bytes as they are under instruction 0x58, with their length as Lc, and returns
     * true on 90 00.
     */
    public final boolean importPublicKey(byte[] pbk) throws AppletStateException, BleStateException {
        byte[] cmd = new byte[5+pbk.length];

        cmd[0] = (byte)0x00;
        cmd[1] = (byte)0x58;
        cmd[2] = (byte)0x00;
        cmd[3] = (byte)0x00;

        cmd[4] = (byte)pbk.length;
        System.arraycopy(pbk, 0, cmd, 5, pbk.length);
        if (sim == null || ValreviaSim.getConnectionState() != 16) {
            throw new BleStateException("ble sim is disconnected!");
        }
        byte[] resp = sim.wirteSync(cmd);
        if (resp == null) {
            throw new BleStateException("sim back is null");
        }

        if (BitcoinApplet.isSuccessResponse(resp)) {
            return true;
        } else {
            byte[] retCode = new byte[2];
            System.arraycopy(resp, resp.length - 2, retCode, 0, 2);
            throw new AppletStateException("importPublicKey sim back is:" +
                    BitcoinApplet.bytesToHex(retCode));
        }
    }


}
