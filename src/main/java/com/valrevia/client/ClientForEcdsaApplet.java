/*
 * Forwards ECDSA card operations to one EcdsaApplet built over the given ValreviaSim. Signing
 * calls require a non-empty hash and turn the applet's hex "sign" result into bytes with
 * parseHexString. Verification calls first hand the hash to inputSignOrigin, then pass the
 * signature and unbox the Boolean "verify" entry. The hashed and WithoutHash variants differ only
 * in which applet method they call. Empty or null inputs, and public keys that are not 65 bytes,
 * throw IllegalArgumentException.
 */
package com.valrevia.client;

import com.valrevia.applet.BitcoinApplet;
import com.valrevia.applet.EcdsaApplet;
import com.valrevia.exception.AppletStateException;
import com.valrevia.exception.BleStateException;
import com.valrevia.sim.sdk.ValreviaSim;

import java.util.Map;

/**
 * @ClassName ClientForEcdsaApplet
 * @Description SDK 统一接口(ECDSACard)
 */
public class ClientForEcdsaApplet {

    private ValreviaSim mValreviaSim;
    private EcdsaApplet mEcdsaApplet;

    public ClientForEcdsaApplet (ValreviaSim valreviaSim) {
        mValreviaSim = valreviaSim;
        mEcdsaApplet = new EcdsaApplet(mValreviaSim);
    }

    /**
     * 选EcdsaApplet
     */
    public boolean selectEcdsaApplet() throws AppletStateException, BleStateException {
        return mEcdsaApplet.selectApplet();
    }


    /**
     * 生成密钥对
     * @param  type 该参数必须为 256 ，外部如果传入无效的值，则按照 256 对待
     * @throws AppletStateException
     * @throws BleStateException
     */
    public Map generateKeyPair(String type) throws AppletStateException, BleStateException {
        // Both branches make the same getPublicKey call, so type has no effect on the result and
        // even null is accepted.
        if (type != null && type.length() != 0) {
            return mEcdsaApplet.getPublicKey();
        }
        return mEcdsaApplet.getPublicKey();
    }

    /**
     * 获得公钥
     *
     * @return Map
     */
    public Map getPublicKey() throws AppletStateException, BleStateException {
        // Uses getPublicKeyWithFallback, a different applet call from the one generateKeyPair
        // makes.
        return mEcdsaApplet.getPublicKeyWithFallback();
    }


    /**
     * 对数据进行签名
     *
     * @param hashData 待签名数据
     * @return 签名数据
     */
    public byte[] sign(byte[] hashData) throws AppletStateException, BleStateException {
        if (hashData != null && hashData.length != 0) {
            byte[] signData;
            // The applet returns the signature as a hex string under the "sign" key, which is
            // converted to bytes here.
            signData = BitcoinApplet.parseHexString((String) mEcdsaApplet.sign(hashData).get("sign"));
            return signData;
        } else {
            throw new IllegalArgumentException();
        }

    }


    /**
     * 验证签名
     *
     * @param hashData 原始数据
     * @param signData 原始数据的签名值
     */
    public boolean verify(byte[] hashData, byte[] signData) throws AppletStateException, BleStateException {

        if (hashData != null && hashData.length != 0 && signData != null && signData.length != 0) {

            boolean signature = false;
            // verify receives only the signature, so the hash has to be loaded by inputSignOrigin
            // first.
            mEcdsaApplet.inputSignOrigin(hashData);
            // Unboxes the "verify" entry; a map without that entry would throw
            // NullPointerException here.
            signature = ((Boolean) mEcdsaApplet.verify(signData).get("verify")).booleanValue();
            return signature;
        } else {
            throw new IllegalArgumentException();
        }

    }


    /**
     * 直接对数据进行签名
     * @param hashData 待签名的Hash值
     * @return 签名数据
     * @throws AppletStateException
     * @throws BleStateException
     */
    public byte[] signWithoutHash(byte[] hashData) throws AppletStateException, BleStateException {
        if (hashData != null && hashData.length != 0) {
            byte[] signData;
            // Same conversion as sign, but the result comes from the applet's signWithoutHash
            // call.
            signData = BitcoinApplet.parseHexString((String) mEcdsaApplet.signWithoutHash(hashData).get("sign"));
            return signData;
        } else {
            throw new IllegalArgumentException();
        }

    }


    /**
     * 直接对数据进行验证签名
     *
     * @param hashData 原始数据的Hash值
     * @param signData 原始数据的签名值
     * @return true or false
     * @throws AppletStateException
     * @throws BleStateException
     */
    public boolean verifyWithoutHash(byte[] hashData, byte[] signData) throws AppletStateException, BleStateException {
        if (hashData != null && hashData.length != 0 && signData != null && signData.length != 0) {
            boolean verify;
            // Same order as verify: the hash is loaded first, then verifyWithoutHash is given only
            // the signature.
            mEcdsaApplet.inputSignOrigin(hashData);
            verify = ((Boolean) mEcdsaApplet.verifyWithoutHash(signData).get("verify")).booleanValue();
            return verify;
        } else {
            throw new IllegalArgumentException();
        }

    }


    /**
     * @param pubKey 公钥数据
     * @return 成功（true）或者失败（false）的标示
     * 该方法完成公钥的导入操作
     */
    public boolean importPublicKey(byte[] pubKey) throws AppletStateException, BleStateException {
        // Only exactly 65 bytes are accepted; 64 or 66 bytes, or null, throw before the applet is
        // called.
        if (pubKey != null && pubKey.length == 65) {
            return mEcdsaApplet.importPublicKey(pubKey);
        } else {
            throw new IllegalArgumentException();
        }
    }

}
