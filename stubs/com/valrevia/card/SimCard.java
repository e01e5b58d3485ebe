/*
 * Stand-in for the BLE SIM card, a device. Written from the SDK's own code: it advertises its
 * 12-character name, offers the GATT service that PacketLimits names, answers the 3DES handshake
 * with a key derived from its own name and PIN (javax.crypto, not the SDK's cipher), carries
 * messages in frames both ways and hands the APDUs to the applet chosen by SELECT.
 */
package com.valrevia.card;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public final class SimCard implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final String BITCOIN_AID = "D196300077110010000000050101";
    static final String ECDSA_AID = "A000000401010101";
    static final String CA_AID = "D196300077110010000000020101";

    private final String name;
    private final String pin;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService radio = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "SimCardRadio");
        t.setDaemon(true);
        return t;
    });
    private final SecureRandom random = new SecureRandom();
    private final Map<String, CardApplet> applets = new HashMap<>();
    private final ByteArrayOutputStream message = new ByteArrayOutputStream();
    private final List<byte[]> framesSeen = new ArrayList<>();

    private BluetoothGatt gatt;
    private BluetoothGattCallback sdk;
    private BluetoothGattCharacteristic tx;
    private volatile boolean linked;
    private volatile byte[] lastApdu;
    private int packLen = 101;
    private int challengeSeq;
    private int framesHeld;
    private CardApplet selected;
    private byte[] pending;

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            for (BluetoothAdapter.LeScanCallback scan :
                    new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                // The signal strength is always reported as -60 dBm, unlike a real radio link,
                // where RSSI changes with distance and surroundings.
                scan.onLeScan(device, -60, scanRecord());
            }
            main.postDelayed(this, 100);
        }
    };

    /** Powers the card on: it advertises every 100 ms. */
    public SimCard(Context context, String name, String pin) {
        this.name = name;
        this.pin = pin;
        adapter = SimCardHost.adapter(context);
        // Each card built here takes the same fixed address, whereas every real BLE device has its
        // own, so two cards in one test would share one BluetoothDevice.
        device = adapter.getRemoteDevice("C0:FF:EE:00:00:01");
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this);
        applets.put(BITCOIN_AID, new BitcoinCardApplet());
        applets.put(ECDSA_AID, new EcdsaCardApplet());
        applets.put(CA_AID, new CaCardApplet(hex(System.getProperty("card.userPin", "123456"))));
        main.post(advertise);
    }

    public boolean isLinked() {
        return linked;
    }

    /** The last APDU that reached the card. */
    public byte[] lastApdu() {
        return lastApdu;
    }

    /** Every frame that the SDK has written, in order. */
    public synchronized List<byte[]> framesSeen() {
        return new ArrayList<>(framesSeen);
    }

    /** Sends a type-2 frame with a new pack length and uses it for the frames that follow. */
    public void changePackLength(int length) {
        radio.execute(() -> {
            notifyFrame(new byte[] {(byte) 0xA0, (byte) length, (byte) (length >> 8)});
            packLen = length;
        });
    }

    private byte[] scanRecord() {
        byte[] record = new byte[name.length() + 3];
        record[0] = (byte) (name.length() + 1);
        record[1] = 0x09;
        System.arraycopy(name.getBytes(), 0, record, 2, name.length());
        return record;
    }

    @Override
    public void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        sdk = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        tx = new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(tx);
        shadow.setGattCallback(new Link());
        // the link comes up after connectGatt has returned, as on a phone
        main.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** Sits between the GATT client and the SDK's callback: sees each write, then passes it on. */
    private final class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            linked = newState == BluetoothProfile.STATE_CONNECTED;
            sdk.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            sdk.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            sdk.onDescriptorWrite(g, d, status);
            if (CCCD.equals(d.getUuid())
                    && Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                radio.execute(SimCard.this::challenge);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] frame = c.getValue().clone();
            synchronized (SimCard.this) {
                framesSeen.add(frame);
            }
            radio.execute(() -> receive(frame));
            sdk.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            sdk.onReadRemoteRssi(g, rssi, status);
        }
    }

    private void notifyFrame(byte[] frame) {
        tx.setValue(frame);
        sdk.onCharacteristicChanged(gatt, tx);
    }

    private byte[] tripleDes(int mode, byte[] block) {
        byte[] k = HexFormat.of().parseHex(name.substring(10) + pin);
        byte[] key = new byte[24];
        for (int i = 0; i < 3; i++) {
            System.arraycopy(k, 0, key, i * 4, 4);
        }
        System.arraycopy(key, 0, key, 16, 8);
        try {
            return crypt("DESede/ECB/NoPadding", "DESede", key, mode, null, block);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] crypt(String transformation, String algorithm, byte[] key, int mode, byte[] iv,
            byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        SecretKeySpec spec = new SecretKeySpec(key, algorithm);
        if (iv == null) {
            cipher.init(mode, spec);
        } else {
            cipher.init(mode, spec, new IvParameterSpec(iv));
        }
        return cipher.doFinal(data);
    }

    private void challenge() {
        byte[] block = new byte[16];
        random.nextBytes(block);
        challengeSeq = (block[7] & 0xFF) | (block[8] & 0xFF) << 8;
        notifyFrame(concat(new byte[] {(byte) 0xE0}, tripleDes(Cipher.ENCRYPT_MODE, block)));
    }

    private void receive(byte[] frame) {
        int type = (frame[0] & 0xFF) >> 6;
        if (type == 3) {
            byte[] plain = tripleDes(Cipher.DECRYPT_MODE, Arrays.copyOfRange(frame, 1, 17));
            int seq = (plain[7] & 0xFF) | (plain[8] & 0xFF) << 8;
            boolean ok = seq == ((challengeSeq + 1) & 0xFFFF);
            notifyFrame(ok ? new byte[] {(byte) 0xE0, (byte) 0x90, 0} : new byte[] {(byte) 0xE0, 0x6A, (byte) 0x86});
            return;
        }
        // the 5-bit index counts frames modulo 32; a frame out of turn starts a new message
        if ((frame[0] & 0x1F) != framesHeld % 32) {
            message.reset();
            framesHeld = 0;
        }
        message.write(frame, 1, frame.length - 1);
        framesHeld++;
        if ((frame[0] & 0x20) == 0) {
            return;
        }
        byte[] msg = message.toByteArray();
        message.reset();
        framesHeld = 0;
        int n = msg.length - 2;
        if (n < 1 || sum(msg, n) != ((msg[n] & 0xFF) << 8 | (msg[n + 1] & 0xFF))) {
            return;
        }
        byte[] answer = msg[0] == 0 ? sw(0x9000) : exchange(Arrays.copyOfRange(msg, 1, n));
        send(concat(new byte[] {msg[0]}, answer));
    }

    private void send(byte[] body) {
        int s = sum(body, body.length);
        byte[] msg = concat(body, new byte[] {(byte) (s >> 8), (byte) s});
        int bodyLen = packLen - 1;
        for (int index = 0, off = 0; off < msg.length; index++, off += bodyLen) {
            int end = Math.min(msg.length, off + bodyLen);
            int last = end == msg.length ? 0x20 : 0;
            notifyFrame(concat(new byte[] {(byte) (last | index % 32)}, Arrays.copyOfRange(msg, off, end)));
        }
    }

    private byte[] exchange(byte[] apdu) {
        lastApdu = apdu;
        if (apdu.length < 4) {
            return sw(0x6700);
        }
        if (apdu[0] == 0 && apdu[1] == (byte) 0xA4 && apdu[2] == 4 && apdu[3] == 0) {
            CardApplet applet = applets.get(HexFormat.of().withUpperCase()
                    .formatHex(apdu, 5, Math.min(apdu.length, 5 + (apdu[4] & 0xFF))));
            if (applet == null) {
                return sw(0x6A82);
            }
            selected = applet;
            return sw(0x9000);
        }
        if (apdu[0] == 0 && apdu[1] == (byte) 0xC0) {
            if (pending == null) {
                return sw(0x6985);
            }
            byte[] rest = pending;
            pending = null;
            return concat(rest, sw(0x9000));
        }
        if (selected == null) {
            return sw(0x6D00);
        }
        byte[] out = selected.process(apdu);
        if (out.length > 258) {
            // more than 256 bytes of data: the rest waits for GET RESPONSE
            pending = Arrays.copyOfRange(out, 256, out.length - 2);
            return concat(Arrays.copyOf(out, 256), new byte[] {0x61, (byte) pending.length});
        }
        return out;
    }

    static byte[] hex(String hex) {
        return HexFormat.of().parseHex(hex);
    }

    /** The value as an unsigned big-endian number of the given length. */
    static byte[] unsigned(BigInteger value, int length) {
        byte[] raw = value.toByteArray();
        byte[] out = new byte[length];
        int n = Math.min(length, raw.length);
        System.arraycopy(raw, raw.length - n, out, length - n, n);
        return out;
    }

    static int sum(byte[] data, int length) {
        int s = 0;
        for (int i = 0; i < length; i++) {
            s += data[i] & 0xFF;
        }
        return s & 0xFFFF;
    }

    static byte[] sw(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
