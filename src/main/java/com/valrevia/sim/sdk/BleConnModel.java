/*
 * Runs one BLE GATT link to a device and reports each stage to the main handler as message 4116,
 * with a stage code in arg1. connect posts a delayed connectGatt. The callback then discovers
 * services, finds the notify and write characteristics and enables notifications. wirte splits
 * outgoing data into a queue and writes one packet at a time, and each successful write callback
 * sends the next. Incoming notifications go to the reassembler, whose callback handles two-byte
 * status replies, re-encrypts longer messages with an incremented sequence number, saves the
 * packet length and forwards complete messages. After a 0x90 0x00 reply, a background thread sends
 * the heartbeat frame when nothing has been sent for over 10 seconds, until heartState leaves 16.
 */
package com.valrevia.sim.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.valrevia.applet.BitcoinApplet;
import com.valrevia.sim.ble.PacketLimits;
import com.valrevia.sim.ble.SdkSettings;
import com.valrevia.sim.crypto.SdkBootstrap;
import com.valrevia.sim.security.BlockCipherApi;
import com.valrevia.sim.sdk.transport.ChunkPacketizer;
import com.valrevia.sim.sdk.transport.FixedPacketizer;
import com.valrevia.sim.sdk.transport.MessageCallback;
import com.valrevia.sim.sdk.transport.MessageReassembler;
import com.valrevia.sim.sdk.transport.Packetizer;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class BleConnModel {
	/**
	 * Shared instance, created lazily by getInstance and cleared by disconnect only when a gatt is
	 * open, so the next getInstance then builds a fresh one.
	 */
	private static BleConnModel instance;
	Context context;
	Handler mainHandler;
	BluetoothAdapter bluetoothAdapter;
	BluetoothGatt gatt;
	BluetoothGattService service;
	BluetoothGattCharacteristic notifyCharacteristic,writeCharacteristic;
	private List<byte[]> packets;
	/**
	 * Holds the packets of the message being sent, taken one per write callback; wirte clears it
	 * first, so packets of an earlier message still queued are not sent.
	 */
	private Queue<byte[]> writeQueue = new LinkedList<byte[]>();
	private BluetoothManager bluetoothManager;
	
	
	/*******心跳，常量**********/
	static int heartState=0;
	static final byte[] heartbeatData;
	/**
	 * Every wirte call updates this, the heartbeat's own included, so heartbeats repeat only after
	 * more than 10 s without other sends.
	 */
	static long lastSendTime = System.currentTimeMillis();// 最后一次发送时间
	static Thread heartThread;
	static {
		heartbeatData = new byte[8];
		heartbeatData[1] = (-103);
		heartbeatData[2] = (-104);
		heartbeatData[5] = (-5);
	}
	/**
	 * Receives complete messages as what 8209 with the bytes as obj; it must be set through
	 * setmHeartThreadHandler before such a message arrives.
	 */
	Handler heartThreadHandler;
	
	
	private MessageCallback unpackCallback = new MessageCallback() {
		public void onMsgComplete(byte[] msg) {
			// Messages whose first byte is 0x00 are ignored; all others go to heartThreadHandler.
			if(msg[0]==(byte) 0x00){
				
			}
			else{
				heartThreadHandler.obtainMessage(8209, msg).sendToTarget();
			}
			
		}


		@Override
		public void onMsgRcv(byte[] msg, int state) {
			
		}


		@Override
		public void onMsgAuthentication(byte[] msg) {
			
			// Two-byte messages are status replies: 0x90 0x00 posts 4117 after 100 ms and starts
			// the heartbeat thread, while 0x6A 0x86 reports stage 20.
			if(msg.length==2){
				if(msg[0]==(byte) 0x90&&msg[1]==(byte) 0x00){
					mainHandler.sendEmptyMessageDelayed(4117, 100);
					heartState=16;
					/*****************心跳****************/	
					heartThread=new Thread(new Runnable() {
						
						@Override
						public void run() {
							Thread.currentThread().setName("HeartManager");

							long curTime;

							// 超过10秒未发送数据则发送心跳包
							while(heartState==16){
								
								curTime=System.currentTimeMillis();
								// The check runs once per second, so a heartbeat may go out up to
								// about a second after the 10000 ms idle mark.
								if(curTime - lastSendTime>10*1000){
									wirte(heartbeatData);
								}
								
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}	
							}
							
						}
					});
					heartThread.start();
				}
				if(msg[0]==(byte) 0x6A&&msg[1]==(byte) 0x86){
					mainHandler.obtainMessage(4116, 20, -1).sendToTarget();
				}
			}
			
			else{	
			
				// 解密后序号加一，重新加密回写
				byte[] out 	=  cipher.decryptTriple(msg, 16, PacketLimits.getKey(), 16, 0, null);
				// Bytes 7 and 8 of the decrypted block hold a little-endian 16-bit sequence
				// number: out[7]=0xFF, out[8]=0x01 gives 511, which becomes 512 and is written
				// back as 0x00, 0x02; 65535 becomes 0x00, 0x00 because only the low 16 bits are
				// stored.
				byte[] seqByte = new byte[2];
				System.arraycopy(out, 7, seqByte, 0, 2);
				int seq = (seqByte[1] & 0xFF) << 8 | seqByte[0] & 0xFF;
				seq++;
				byte[] seqByteSendTmp = new byte[2];
				seqByteSendTmp[0] = (byte) seq;
				seqByteSendTmp[1] = (byte) (seq >> 8);
				System.arraycopy(seqByteSendTmp, 0, out, 7, 2);
		
				byte[] enc =	cipher.encryptTriple(out, 16, PacketLimits.getKey(), 16, 0, null);	
				// The re-encrypted block gets the packetizer header and is written as one
				// characteristic value, bypassing writeQueue.
				byte[] data =  packer.addHeader(enc);
				writeCharacteristic.setValue(data);			
				sendCharacteristic(writeCharacteristic);	
			}
			
		}

		@Override
		public void onMsgMtu(byte[] msg) {
			// On Android 5.0 and 5.1 (API 21 and 22) the packetizer is also switched to
			// FixedPacketizer for the rest of this instance's life.
			SdkSettings.getInstance(context).savePackLength(msg);
			
			if(Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1){
				packer = new FixedPacketizer();
			}
					
		}
	}; 
	
	/**
	 * wirte and the sequence reply both read this field at call time, so they use whichever
	 * packetizer onMsgMtu last set.
	 */
	Packetizer packer = new ChunkPacketizer();
	MessageReassembler unpacker = new MessageReassembler(unpackCallback);
	BlockCipherApi cipher = new SdkBootstrap();
	
	
	/******心跳，方法*****************/
	public Handler getmHeartThreadHandler() {
		return heartThreadHandler;
	}
	
	public void setmHeartThreadHandler(Handler mHeartThreadHandler) {
		this.heartThreadHandler = mHeartThreadHandler;
	}
	
	/**
	 * Looks up the adapter once; on a device without Bluetooth it is null, and connect then
	 * returns false.
	 */
	private BleConnModel(Context context, Handler mainHandler) {
		this.context = context;
		this.mainHandler = mainHandler;
		bluetoothManager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
	}
	
	/**
	 * Context and handler passed after the first call are ignored until disconnect clears the
	 * instance.
	 */
	public static BleConnModel getInstance(Context context,Handler mainHandler) {
		if (instance == null) {
			instance = new BleConnModel(context, mainHandler);
		}
		return instance;
	}
	
	final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			// Connecting reports stage 24; disconnecting stops the heartbeat, reports stage 18 and
			// posts 4112 50 ms later.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				mainHandler.obtainMessage(4116, 24, -1)
						.sendToTarget();
				Log.d("BleConnModel",
						"Attempting to start service discovery:"
								+ BleConnModel.this.gatt.discoverServices());

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				heartState=0;
				Log.i("BleConnModel", "Disconnected from GATT server.");
				mainHandler.obtainMessage(4116, 18, -1)
						.sendToTarget();
				mainHandler.sendEmptyMessageDelayed(4112, 50);
			}

		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				BleConnModel.this.gatt = gatt;
				List<BluetoothGattService> supportedGattServices = BleConnModel.this.gatt
						.getServices();

				Iterator<BluetoothGattService> iterator = supportedGattServices
						.iterator();
				// The loop does not stop at a match, so if several services match, the last one's
				// characteristics are kept.
				while (iterator.hasNext()) {
					BluetoothGattService next = iterator.next();
					if (next.getUuid().equals(PacketLimits.serviceUuid)) {
						BleConnModel.this.service = next;
						notifyCharacteristic = BleConnModel.this.service
								.getCharacteristic(PacketLimits.txCharUuid);
						writeCharacteristic = BleConnModel.this.service
								.getCharacteristic(PacketLimits.rxCharUuid);
					}
				}

				// A missing service or characteristic reports stage 17 and returns before
				// notifications are enabled.
				if (BleConnModel.this.service == null) {
					mainHandler.obtainMessage(4116, 17,
							-1).sendToTarget();
					return;
				}
				if (writeCharacteristic == null
						|| notifyCharacteristic == null) {
					mainHandler.obtainMessage(4116, 17,
							-1).sendToTarget();
					return;
				}
				// 打开通知特征的通知
				if (null!=bluetoothAdapter&&null!=BleConnModel.this.gatt) {
					BleConnModel.this.gatt.setCharacteristicNotification(
							notifyCharacteristic, true);

					BluetoothGattDescriptor descriptor = notifyCharacteristic
							.getDescriptor(PacketLimits.CCCD_UUID);
					if (descriptor != null) {
						descriptor
								.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						BleConnModel.this.gatt.writeDescriptor(descriptor);
					}
				} else {
					return;
				}

			} else {
				mainHandler.obtainMessage(4116, 17, -1)
						.sendToTarget();
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {

		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				mainHandler.obtainMessage(4116, 25, -1)
						.sendToTarget();
			} else {
				mainHandler.obtainMessage(4116, 26, -1)
						.sendToTarget();
			}

		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			
			// Only frames from the notify characteristic reach the reassembler, which calls
			// unpackCallback when a message is complete.
			if(PacketLimits.txCharUuid.equals(characteristic.getUuid())){
				BitcoinApplet.logHex(characteristic.getValue());		
				unpacker.receiveFrame(characteristic.getValue());
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			// Chaining the next packet off the write callback means a new write starts only after
			// the previous one completes; a failure posts 4118 and sends no more packets from the
			// queue.
			if(status == BluetoothGatt.GATT_SUCCESS){
				sendNextPacket();
				return;
			}
			mainHandler.obtainMessage(4118).sendToTarget();
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			System.out.println("rssi = " + rssi);
		}
	};
	
	
	
	
	/**
	 * Splits the whole message into packets, refills the queue and writes the first packet;
	 * onCharacteristicWrite sends the rest.
	 */
	public synchronized void wirte(byte[] pack) {
		
		lastSendTime=System.currentTimeMillis();
		
		packets = packer.packetize(pack, 0);
		
		writeQueue.clear();
		for (byte[] b : packets) {
			writeQueue.add(b);
		}
		
		sendNextPacket();
	}
	
	final void sendNextPacket() {
		// With an empty queue nothing is sent; service discovery must already have set
		// writeCharacteristic.
		if (writeQueue.size() > 0) {
			writeCharacteristic.setValue(writeQueue.poll());
			sendCharacteristic(writeCharacteristic);
		}
	}

	public boolean connect(String deviceAddress) {
		if (bluetoothAdapter == null||deviceAddress == null) {
			return false;
		}

		// Any earlier client is closed so that gatt refers only to the new connection.
		if (gatt != null) {
			gatt.close();
			gatt = null;
		}
		
		final BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(deviceAddress);

		if (remoteDevice == null) {
			return false;
		}

		// connectGatt runs on the main handler 50 ms later and assigns gatt there, so gatt is
		// still null when connect returns; stage 15 is posted at once.
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				gatt = remoteDevice.connectGatt(context, false,
						gattCallback);
			}
		}, 50);

		mainHandler.obtainMessage(4116, 15, -1)
				.sendToTarget();

		return true;
	}

	/**
	 * Stops the heartbeat loop even without a connection; only with an open gatt does it close the
	 * link and clear the shared instance.
	 */
	public void disconnect() {
		heartState=0;
		if (bluetoothAdapter == null || gatt == null) {
			return;
		}
		gatt.disconnect();
		gatt.close();
		gatt=null;
		instance=null;
	}

	/**
	 * Without an adapter or open gatt it returns without writing, and a packet already taken from
	 * the queue is not sent.
	 */
	final void sendCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (bluetoothAdapter == null||gatt==null) {
			return;
		}
		BitcoinApplet.logHex(characteristic.getValue());
		if (null!=gatt) {
			gatt.writeCharacteristic(characteristic);
		}
	}

	/**
	 * Returns whether the RSSI read was started; the value arrives later in onReadRemoteRssi,
	 * which prints it.
	 */
	public boolean getRssiVal() {
		if (gatt == null)
			return false;
		return gatt.readRemoteRssi();
	}
	
}
