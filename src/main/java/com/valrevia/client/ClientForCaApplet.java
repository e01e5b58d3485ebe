/*
 * Exposes CA-style card operations by forwarding to one SimApduClient built over the given
 * ValreviaSim: key generation and import, certificate storage, PIN handling, symmetric and
 * asymmetric cryptography, signing and key listing. Certificates live in card files whose two-byte
 * id is 0xCA followed by the key index. Import creates and selects that file and then writes it in
 * 255-byte blocks; export selects it, reads its length and reads it back in the same blocks.
 * Symmetric calls first write the caller's key into key number 3, then run the operation with the
 * supplied IV or a zero-filled one.
 */
package com.valrevia.client;

import android.util.Log;

import com.valrevia.applet.BitcoinApplet;
import com.valrevia.applet.SimApduClient;
import com.valrevia.exception.AppletStateException;
import com.valrevia.exception.BleStateException;
import com.valrevia.exception.PinException;
import com.valrevia.sim.ble.base64.Base64Codec;
import com.valrevia.sim.sdk.ValreviaSim;

import java.util.List;
import java.util.Map;

/**
 * @ClassName ClientForCaApplet
 * @Description SDK 统一接口
 */
public class ClientForCaApplet {
    private static final String TAG = "ClientForCaApplet";
    private ValreviaSim mValreviaSim;
    private SimApduClient mCaApplet;

    public ClientForCaApplet(ValreviaSim valreviaSim) {
        mValreviaSim = valreviaSim;
        mCaApplet = new SimApduClient(mValreviaSim);
    }

    /**
     * Converted with parseHexString and written as key number 2 by reloadPin before the PIN reload
     * command.
     */
    String mkey = "<HEX_KEY_PLACEHOLDER>";

    /**
     * 选Applet
     */
    public boolean selectCaApplet() throws AppletStateException, BleStateException {

        return mCaApplet.selectCaApplet();
    }

    /**
     * 生成秘钥对
     *
     * @param algorithm 算法标识
     *                  0:1024
     *                  1:2048
     *                  2:256
     */
    public Map generateKeyPair(int algorithm) throws AppletStateException, BleStateException {
        Map returnValMap;

        // Maps 0, 1 and 2 to the RSA-1024, RSA-2048 and ECC key-info calls; any other value
        // returns null rather than throwing.
        switch (algorithm) {
            case 0:
                returnValMap = mCaApplet.getRsa1024KeyInfo();
                break;
            case 1:
                returnValMap = mCaApplet.getRsa2048KeyInfo();
                break;
            case 2:
                returnValMap = mCaApplet.getEccKeyInfo();
                break;
            default:
                returnValMap = null;
                break;
        }
        return returnValMap;
    }

    /**
     *控制导入SM2私钥
     * @param privateKey 私钥
     * @return 成功或失败的标示
     * @throws AppletStateException
     * @throws BleStateException
     */
    public int importSM2PrivateKey(byte[] privateKey) throws AppletStateException, BleStateException {

        if (privateKey != null) {
            // Only null is rejected; length is not checked here, and the bytes go to
            // importSymmetricKey as given.
            return mCaApplet.importSymmetricKey(privateKey);
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     *控制导入SM2公钥
     * @param publicKey 公钥
     * @param keyIndex 密钥索引号
     * @return 成功或失败的标示
     * @throws AppletStateException
     * @throws BleStateException
     */
    public int importSM2PublicKey(byte[] publicKey, int keyIndex) throws AppletStateException, BleStateException {

        if (publicKey != null) {
            // keyIndex is narrowed to a byte, so only its low eight bits reach generateKey; 257
            // becomes 1.
            return mCaApplet.generateKey(publicKey, (byte) keyIndex);
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * 导入RSA1024的密钥对
     *
     * @param privateKey 密钥数据
     * @param keyIndex   密钥索引号
     * @return 导入结果
     */
    public int importRsa1024PublicKey(byte[] privateKey, int keyIndex) throws AppletStateException, BleStateException {
        // No null or length check is made; the index is narrowed to a byte as in the other
        // index-based calls.
        return mCaApplet.importRsa1024PublicKey(privateKey, (byte) keyIndex);
    }

    /**
     * 导入RSA1024的公钥
     *
     * @param publicKey 公钥
     * @return 导入结果
     */
    public int importRsa1024PublicKeyWithoutPrivateKey(byte[] publicKey) throws AppletStateException, BleStateException {
        return mCaApplet.importPublicKey(publicKey);
    }

    /**
     * 导入RSA1024的私钥
     *
     * @param privateKey 私钥
     * @return 导入结果
     */
    public int importRsa1024PrivateKey(byte[] privateKey) throws AppletStateException, BleStateException {
        return mCaApplet.importRsa1024PrivateKey(privateKey);
    }

    /**
     * 导出公钥
     *
     * @param keyIndex 密钥索引号
     */
    public Map exportPublicKey(int keyIndex) throws AppletStateException, BleStateException {

        // The index is narrowed to a byte, and the map comes back exactly as the client builds it.
        return mCaApplet.getKeyInfo((byte) keyIndex);
    }

    /**
     * 导入证书
     *
     * @param keyIndex 密钥中主密钥索引号
     * @param data     证书（SDK不验证证书是否符合规范）
     */
    public boolean importCert(int keyIndex, byte[] data) throws AppletStateException, BleStateException {
        byte[] fileId = new byte[2];
        fileId[0] = (byte) 0xCA;
        // The file id is 0xCA followed by the index byte, the same id that exportCertByte,
        // exportCert and deleteCert build, so a certificate stored under index n is found again
        // under n.
        fileId[1] = (byte) keyIndex;
        // data is dereferenced here first, so a null certificate throws NullPointerException
        // before any card call.
        Log.e(TAG, "cert len:" + data.length);
        int length = data.length;
        // Splits the certificate into full 255-byte blocks and a remainder; 600 bytes give
        // packCount 2 and lastPackLength 90.
        int packCount = length / 255;
        int lastPackLength = length % 255;
        // The file is created with the full certificate length and then selected, because
        // updateBinary carries only an offset and no file id.
        mCaApplet.createFile(fileId, data.length);
        // 选择创建的文件
        Map rootFilemap = mCaApplet.selectFile(fileId);
        int ret = (Integer) rootFilemap.get("ret");
        // A non-zero ret from selection returns false before any data is written.
        if (ret != 0) {
            return false;
        }
        int off = 0;
        for (int i = 0; i < packCount; i++) {
            byte[] temp = new byte[255];
            System.arraycopy(data, off, temp, 0, 255);
            mCaApplet.updateBinary(temp, off);

            // Equals (i + 1) * 255, the start of the next block, so 600 bytes are written at
            // offsets 0 and 255, then 90 bytes at 510.
            off = 255 + i * 255;
        }
        // Skipped when the length is an exact multiple of 255, so 510 bytes need exactly two
        // writes.
        if (lastPackLength != 0) {
            byte[] temp = new byte[lastPackLength];
            System.arraycopy(data, off, temp, 0, lastPackLength);
            mCaApplet.updateBinary(temp, off);
        }
        return true;
    }

    public byte[] exportCertByte(int keyIndex) throws AppletStateException, BleStateException {
        byte[] fileId = new byte[2];
        fileId[0] = (byte) 0xCA;
        fileId[1] = (byte) keyIndex;
        // 选择证书文件
        Map rootFilemap = mCaApplet.selectFile(fileId);
        // Selection must succeed first, since readBinary below takes only an offset and a length;
        // a non-zero ret returns null.
        int ret = (Integer) rootFilemap.get("ret");
        if (ret != 0) {
            return null;
        }
        // fileLength from the selection map sets both the buffer size and the reads. A 300-byte
        // file gives one 255-byte read at 0 and one 45-byte read at 255.
        Integer certLength = (Integer) rootFilemap.get("fileLength");
        int off = 0;
        int packCount = certLength / 255;
        int lastPackLength = certLength % 255;
        byte[] cert = new byte[certLength];
        for (int i = 0; i < packCount; i++) {
            Map map = mCaApplet.readBinary(off, 255);
            int ret1 = ((Integer) map.get("ret")).intValue();
            // Any failed block read returns null and drops the bytes read so far, so this method
            // never returns a partial certificate.
            if (ret1 != 0) {
                return null;

            } else {
                byte[] output = (byte[]) map.get("output");
                System.arraycopy(output, 0, cert, off, 255);
                // Same offset rule as in importCert: each read starts at (i + 1) * 255.
                off = 255 + i * 255;
            }
        }
        if (lastPackLength != 0) {
            Map lastpackMap = mCaApplet.readBinary(off, lastPackLength);
            int ret2 = ((Integer) lastpackMap.get("ret")).intValue();
            if (ret2 != 0) {
                return null;

            } else {
                byte[] output = (byte[]) lastpackMap.get("output");
                System.arraycopy(output, 0, cert, off, lastPackLength);
            }
        }
        return cert;
    }

    /**
     * 导入证书
     *
     * @param keyIndex 密钥中主密钥索引号
     * @param data     证书（SDK不验证证书是否符合规范）
     * 已经弃用
     */
    @Deprecated
    public boolean importCert(int keyIndex, String data) throws AppletStateException, BleStateException {
        byte[] fileId = new byte[2];
        fileId[0] = (byte) 0xCA;
        fileId[1] = (byte) keyIndex;
        // The Base64 text is decoded first; from here on the steps match the byte-array
        // importCert, using the decoded bytes.
        byte[] cert = Base64Codec.decode(data);
        Log.e(TAG, "cert len:" + cert.length);
        int length = cert.length;
        int packCount = length / 255;
        int lastPackLength = length % 255;
        mCaApplet.createFile(fileId, cert.length);
        // 选择创建的文件
        Map rootFilemap = mCaApplet.selectFile(fileId);
        int ret = (Integer) rootFilemap.get("ret");
        if (ret != 0) {
            return false;
        }
        int off = 0;
        for (int i = 0; i < packCount; i++) {
            byte[] temp = new byte[255];
            System.arraycopy(cert, off, temp, 0, 255);
            mCaApplet.updateBinary(temp, off);

            off = 255 + i * 255;
        }
        if (lastPackLength != 0) {
            byte[] temp = new byte[lastPackLength];
            System.arraycopy(cert, off, temp, 0, lastPackLength);
            mCaApplet.updateBinary(temp, off);
        }
        return true;
    }

    /**
     * 删除证书
     *
     * @param keyIndex 指向主密钥的索引号
     */
    public boolean deleteCert(int keyIndex, boolean isActive) throws AppletStateException, BleStateException {
        byte[] fileId = new byte[2];
        fileId[0] = (byte) 0xCA;
        fileId[1] = (byte) keyIndex;

        // Passes the same 0xCA-prefixed certificate file id and the isActive flag to setKeyActive
        // and returns its result.
        return mCaApplet.setKeyActive(fileId, isActive);

    }


    /**
     * 导出证书
     *
     * @param keyIndex 密钥中主密钥索引号
     * 已经弃用
     */
    @Deprecated
    public String exportCert(int keyIndex) throws AppletStateException, BleStateException {

        byte[] fileId = new byte[2];
        fileId[0] = (byte) 0xCA;
        fileId[1] = (byte) keyIndex;
        // 选择证书文件
        Map rootFilemap = mCaApplet.selectFile(fileId);
        int ret = (Integer) rootFilemap.get("ret");
        if (ret != 0) {
            return null;
        }
        Integer certLength = (Integer) rootFilemap.get("fileLength");
        int off = 0;
        int packCount = certLength / 255;
        int lastPackLength = certLength % 255;
        byte[] cert = new byte[certLength];
        for (int i = 0; i < packCount; i++) {
            Map map = mCaApplet.readBinary(off, 255);
            int ret1 = ((Integer) map.get("ret")).intValue();
            if (ret1 != 0) {
                return null;

            } else {
                byte[] output = (byte[]) map.get("output");
                System.arraycopy(output, 0, cert, off, 255);
                off = 255 + i * 255;
            }
        }
        if (lastPackLength != 0) {
            Map lastpackMap = mCaApplet.readBinary(off, lastPackLength);
            int ret2 = ((Integer) lastpackMap.get("ret")).intValue();
            if (ret2 != 0) {
                return null;

            } else {
                byte[] output = (byte[]) lastpackMap.get("output");
                System.arraycopy(output, 0, cert, off, lastPackLength);
            }
        }

        // Runs the same select-and-read sequence as exportCertByte, then Base64-encodes the bytes
        // into a String; any failed select or read returns null.
        return new String(Base64Codec.encode(cert));
    }

    /**
     * 验证PIN
     *
     * @param pin pin码
     * @return 验证结果
     */
    public boolean verifyUserPin(String pin) throws AppletStateException, BleStateException, PinException {
        // Only a six-character string is accepted, and it is converted with parseHexString before
        // the PIN check; null or any other length throws.
        if (pin != null && pin.length() == 6) {
            byte[] bytes = BitcoinApplet.parseHexString(pin);
            return mCaApplet.verifyPin(bytes);
        } else {
            throw new IllegalArgumentException();
        }


    }

    /**
     * 修改userpin码
     *
     * @param oldPin 老pin码
     * @param newPin 新pin码
     * @return 修改结果
     */
    public boolean changeUserPin(String oldPin, String newPin) throws AppletStateException, BleStateException, PinException {
        // Both PINs need exactly six characters and are converted the same way as in
        // verifyUserPin.
        if (oldPin != null && oldPin.length() == 6 && newPin != null && newPin.length() == 6) {
            byte[] oldPins = BitcoinApplet.parseHexString(oldPin);
            byte[] newPins = BitcoinApplet.parseHexString(newPin);
            return mCaApplet.changePin(oldPins, newPins);
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * 重置PIN
     *
     * @return 重置结果
     */
    public boolean reloadPin() throws AppletStateException, BleStateException {
        // reloadPin takes no key argument, so key number 2 has to be written from mkey before it;
        // only the reload result is returned.
        mCaApplet.writeKey(2, BitcoinApplet.parseHexString(mkey));
        return mCaApplet.reloadPin();
    }

    /**
     * 对称加密（支持多算法）
     *
     * @param message       待加密数据
     * @param key           密钥
     * @param symmetricAlgo 加密算法
     * @param ivData        iv数据
     * @return 加密数据
     */
    public byte[] symmetricEncry(byte[] message, byte[] key, int symmetricAlgo, byte[] ivData) throws AppletStateException, BleStateException {
        // The key length must be a multiple of 8, so 8, 16 or 24 bytes pass, and so does an empty
        // array; message is only checked for null.
        if (message != null && key != null && key.length % 8 == 0) {
            byte[] keyData = ivData;
            // A missing IV, or one that is not exactly 8 bytes, is replaced by 8 zero bytes
            // instead of being rejected, so a 16-byte IV is dropped here.
            if (ivData == null || ivData.length != 8) {
                keyData = new byte[8];
            }
            // encrypt takes no key argument, so the caller's key reaches the card only through
            // this write to key number 3, which must come first.
            mCaApplet.writeKey(3, key);
            return mCaApplet.encrypt(message, true, symmetricAlgo, keyData);
        } else {
            throw new IllegalArgumentException();
        }


    }


    /**
     * 对称解密（支持多算法）
     *
     * @param message       待解密数据
     * @param key           密钥
     * @param symmetricAlgo 加密算法
     * @param ivData        iv数据
     * @return 解密数据
     */
    public byte[] symmetricDecry(byte[] message, byte[] key, int symmetricAlgo, byte[] ivData) throws AppletStateException, BleStateException {
        if (message != null && key != null && key.length % 8 == 0) {
            byte[] keyData = ivData;
            if (ivData == null || ivData.length != 8) {
                keyData = new byte[8];
            }
            mCaApplet.writeKey(3, key);
            // Same flow as symmetricEncry; the false flag selects decryption.
            return mCaApplet.encrypt(message, false, symmetricAlgo, keyData);
        } else {
            throw new IllegalArgumentException();
        }

    }


    /**
     * Sm1-sm4加密（支持多算法）
     *
     * @param message       待加密数据
     * @param key           密钥
     * @param symmetricAlgo 加密算法
     * @param ivData        iv数据
     * @return 加密数据
     */
    public byte[] encryptBySm1(byte[] message, byte[] key, int symmetricAlgo, byte[] ivData) throws AppletStateException, BleStateException {
        if (message != null && key != null && key.length % 8 == 0) {
            byte[] keyData = ivData;
            // SM-family calls use a 16-byte IV, so anything else, including an 8-byte IV, becomes
            // 16 zero bytes.
            if (ivData == null || ivData.length != 16) {
                keyData = new byte[16];
            }
            // As in symmetricEncry, key number 3 is loaded before the operation, because
            // encryptBySm1 takes no key argument.
            mCaApplet.writeKey(3, key);
            return mCaApplet.encryptBySm1(message, true, symmetricAlgo, keyData);
        } else {
            throw new IllegalArgumentException();
        }


    }


    /**
     * Sm1/sm4解密（支持多算法）
     *
     * @param message       待解密数据
     * @param key           密钥
     * @param symmetricAlgo 加密算法
     * @param ivData        iv数据
     * @return 解密数据
     */
    public byte[] decryptBySm1(byte[] message, byte[] key, int symmetricAlgo, byte[] ivData) throws AppletStateException, BleStateException {
        if (message != null && key != null && key.length % 8 == 0) {
            byte[] keyData = ivData;
            if (ivData == null || ivData.length != 16) {
                keyData = new byte[16];
            }
            mCaApplet.writeKey(3, key);
            // Same flow as encryptBySm1; the false flag selects decryption.
            return mCaApplet.encryptBySm1(message, false, symmetricAlgo, keyData);
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * 加密
     *
     * @param keyIndex 密钥中主密钥索引号
     * @param enData   待加密数据
     * @return 加密数据
     */
    public byte[] encryptMessage(int keyIndex, byte[] enData) throws AppletStateException, BleStateException {

        if (enData != null) {
            // The true flag selects encryption in asymmetricEncrypt; decryptMessage makes the same
            // call with false.
            return mCaApplet.asymmetricEncrypt((byte) keyIndex, enData, true);
        } else {
            throw new IllegalArgumentException();
        }

    }

    /**
     * 解密
     *
     * @param keyIndex 密钥中主密钥索引号
     * @param enData   待解密数据
     * @return 解密数据
     */
    public byte[] decryptMessage(int keyIndex, byte[] enData) throws AppletStateException, BleStateException {
        if (enData != null) {
            return mCaApplet.asymmetricEncrypt((byte) keyIndex, enData, false);
        } else {
            throw new IllegalArgumentException();
        }

    }


    /**
     * 用索引为keyIndex的签名私钥做签名
     *
     * @param keyIndex 密钥索引号
     * @param signData 待签名数据
     * @throws AppletStateException
     * @throws BleStateException
     */
    public byte[] signMessage(int keyIndex, byte[] signData) throws AppletStateException, BleStateException {

        // Neither the index nor the data is checked here; the index is narrowed to a byte.
        return mCaApplet.signData((byte) keyIndex, signData);

    }

    public byte[] signMessageBySm2(int keyIndex, byte[] signData) throws AppletStateException, BleStateException {

        // Makes exactly the same signData call as signMessage, with no separate SM2 handling here.
        return mCaApplet.signData((byte) keyIndex, signData);

    }

    /**
     * 验证签名
     *
     * @param keyIndex 密钥中主密钥索引号
     * @param signData 待验证签名的数据
     * @param Signature 原始数据的签名值
     */
    public boolean verifyMessage(int keyIndex, byte[] signData, byte[] Signature) throws AppletStateException, BleStateException {

        // Neither array is checked for null before the call; the index is narrowed to a byte.
        return mCaApplet.verifyData((byte) keyIndex, signData, Signature);
    }

    /**
     * 获取所有密钥的索引号
     *
     */
    public List getAllKeyIndex() throws BleStateException, AppletStateException {
        return mCaApplet.getKeyList();
    }

    /**
     * 获取所有证书的索引号
     * @throws BleStateException
     * @throws AppletStateException
     */
    public List getAllCertIndex() throws BleStateException, AppletStateException {
        // Returns the list from getKeyStates, which is a different client call from the getKeyList
        // used by getAllKeyIndex.
        return mCaApplet.getKeyStates();
    }

    /**
     * 删除索引为index的密钥
     * @param index 密钥索引号
     * @throws AppletStateException
     * @throws BleStateException
     */
    public boolean deleteKey(int index) throws AppletStateException, BleStateException {
        // index is passed as an int, unlike the byte-narrowed indices of the other key calls.
        return mCaApplet.deleteKey(index);
    }
}
