/*
 * Wraps a BitcoinApplet built over the given ValreviaSim and exposes applet selection, setup,
 * public-key export, signing, verification and PIN calls. Selection and setup pass straight
 * through. The key, sign and verify calls first check that 1 to 10 path levels were given and that
 * the varargs count matches. They then pack the levels with getRoute into one length-prefixed byte
 * array for the applet. PIN calls accept only four-byte arrays, and bad arguments raise
 * IllegalArgumentException before anything reaches the applet.
 */
package com.valrevia.client;

import com.valrevia.applet.BitcoinApplet;
import com.valrevia.exception.AppletStateException;
import com.valrevia.exception.BleStateException;
import com.valrevia.sim.sdk.ValreviaSim;

import java.util.Map;

/**
 * @ClassName ClientForBitcoinApplet
 * @Description SDK 统一接口(Bicoincard)
 */
public class ClientForBitcoinApplet {

    private ValreviaSim mValreviaSim;
    private BitcoinApplet mBitcoinApplet;

    public ClientForBitcoinApplet(ValreviaSim valreviaSim) {
        mValreviaSim = valreviaSim;
        // One applet instance per client, sharing the caller's ValreviaSim; every later call goes
        // through it.
        mBitcoinApplet = new BitcoinApplet(mValreviaSim);
    }

    /**
     * 选Bicoinappler
     */
    public boolean selectBitcoinApplet() throws AppletStateException, BleStateException {
        return mBitcoinApplet.selectApplet();
    }

    /**
     * bitcoinapplet初始化
     */
    public boolean setup(byte[] cardName, byte[] selectName) throws AppletStateException, BleStateException {
        return mBitcoinApplet.setupApplet(cardName, selectName);
    }

    /**
     * 获取公钥
     *
     * @param levelCount 层级
     * @param paths      路径（每个层级对应一个路径数）
     * @throws AppletStateException
     * @throws BleStateException
     */
    public Map getPublicKey(int levelCount, int... paths) throws AppletStateException, BleStateException {
        // Rejects a level count of 0, a count above 10, or a count that disagrees with the
        // varargs, so getPublicKey(2, 44) throws because only one path was passed.
        if (levelCount > 0 && levelCount <= 10 && paths.length == levelCount) {
            return mBitcoinApplet.getWalletPublicKey(getRoute(levelCount, paths));
        } else {
            throw new IllegalArgumentException();
        }

    }

    /**
     * 根据路径获取路线数组
     *
     * @param levelCount 层级
     * @param paths      路径（每个层级对应一个路径数）
     * @return 首字节为层级数，其后每个层级占4字节
     */
    private byte[] getRoute(int levelCount, int... paths) {
        // One count byte plus four bytes per level, so 3 levels give 1 + 12 = 13 bytes.
        byte[] joinpaths = new byte[1 + (levelCount << 2)];
        int position = 0;
        int length = 0;
        joinpaths[position++] = (byte) (levelCount);
        for (int i = 0; i < levelCount; i++) {
            int path = paths[i];
            int t = path < 0 ? ~path : path;
            // Decides how many low-order bytes of the path are copied: 40 minus the leading zeros,
            // divided by 8. For 44 there are 26 leading zeros, so (40-26)/8 = 1 and the slot
            // becomes 00 00 00 2C. For 0 it is (40-32)/8 = 1. For 0x80000000 the complement
            // 0x7FFFFFFF has 1 leading zero, giving 4 bytes, 80 00 00 00.
            int routeByteLength = (40 - Integer.numberOfLeadingZeros(t)) / 8;
            byte[] pathBytes = new byte[4];
            // Bytes are filled big-endian from the end of the four-byte slot; leading bytes that
            // are not written stay zero.
            for (int j = 0; j < routeByteLength; j++) {
                pathBytes[3 - j] = (byte) (path >>> (j << 3));
            }
            System.arraycopy(pathBytes, 0, joinpaths, position, 4);
            // Equals 1 + 4 times the levels written so far, so the slots start at 1, 5, 9 and so
            // on.
            position = 1 + (++length << 2);
        }
        return joinpaths;

    }

    /**
     * 签名操作
     *
     * @param hash       需要签名的hash值
     * @param levelCount 路线层级数
     * @param paths      路线
     */
    public byte[] sign(byte[] hash, int levelCount, int... paths) throws AppletStateException, BleStateException {
        // The path is checked before the hash, so a bad path raises the exception even when the
        // hash is also null or empty.
        if (levelCount > 0 && levelCount <= 10 && paths.length == levelCount) {
            if (hash != null && hash.length != 0) {
                byte[] path = getRoute(levelCount, paths);
                return mBitcoinApplet.signMessage(path, hash);
            } else {
                throw new IllegalArgumentException();
            }

        } else {
            throw new IllegalArgumentException();
        }

    }

    /**
     * 验签
     *
     * @param hash       要验签的hash
     * @param sign       签名
     * @param levelCount 路线层级数
     * @param paths      路线
     * @throws AppletStateException
     * @throws BleStateException
     */
    public boolean verify(byte[] hash, byte[] sign, int levelCount, int... paths) throws AppletStateException, BleStateException {
        if (levelCount > 0 && levelCount <= 10 && paths.length == levelCount) {
            // Both the hash and the signature must be non-null and non-empty; the path check above
            // runs first.
            if (hash != null && hash.length != 0 && sign != null && sign.length != 0) {
                byte[] path = getRoute(levelCount, paths);
                return mBitcoinApplet.verifyMessage(path, hash, sign);
            } else {
                throw new IllegalArgumentException();
            }
        } else {
            throw new IllegalArgumentException();
        }

    }

    /**
     * 修改pin码
     *
     * @param oldPin 老pin码
     * @param newPin 新pin码
     */
    public boolean changePin(byte[] oldPin, byte[] newPin) throws AppletStateException, BleStateException {
        // Both PINs must be exactly four bytes; a null or any other length throws before the
        // applet is called.
        if (oldPin != null && oldPin.length == 4 && newPin != null && newPin.length == 4) {
            return mBitcoinApplet.changePin(oldPin, newPin);
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * 验证pin码
     *
     * @param pin pin码
     * @return 验证结果
     */
    public Map verifyPin(byte[] pin) throws AppletStateException, BleStateException {
        if (pin != null && pin.length == 4) {
            return mBitcoinApplet.verifyPin(pin);
        } else {
            throw new IllegalArgumentException();
        }
    }

}
