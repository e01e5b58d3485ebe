/*
 * Runs a BLE link to a device chosen by its advertised local name. connect stores the credentials,
 * derives a key and posts main-looper messages: 4112 starts a scan, a name match stops it and
 * posts the address, 4114 connects through BleConnModel, and 4115 reports a timeout. Once
 * connected, 4117 starts a heartbeat HandlerThread that takes incoming packets and puts the
 * matching reply in the shared static response, which wirteSync polls. Lifecycle callbacks count
 * started activities: they reconnect when the app returns to the foreground and, in the
 * background, hold a wake lock and schedule an idle close. initialize must run first, because the
 * constructor sets the static context, adapter and handler.
 */
package com.valrevia.sim.sdk;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.widget.Toast;

import com.valrevia.applet.BitcoinApplet;
import com.valrevia.sim.ble.PacketLimits;
import com.valrevia.sim.ble.SdkSettings;

public class ValreviaSim {
    static BluetoothAdapter bluetoothAdapter;
    private static BluetoothManager bluetoothManager;
    private static Context context;
    /**
     * Set when connect had to switch Bluetooth on; closeBle turns the adapter off again only if
     * this is true.
     */
    private boolean enabledByApp;
    private static ValreviaSim instance;
    /**
     * True before connect and again after close; while set, scan results, connect messages and the
     * timeout report are ignored.
     */
    boolean closed = true;
    static ValreviaSimCallback callback;
    /**
     * Holds the state from message 4116, 16 after 4117 and 0 after close; NzBleReceiver reads it
     * to answer peers.
     */
    static int connectionState = 0;
    private static BluetoothReceiver bluetoothReceiver;
    static BleConnModel bleConnModel;
    static String bleName;
    /**
     * The sequenced request waiting for a reply; the heartbeat thread compares each incoming
     * packet's first byte with its first byte.
     */
    static byte[] pendingRequest;
    /**
     * Reply payload with its sequence byte removed, written by the heartbeat thread and read, then
     * reset to null, by wirteSync.
     */
    static byte[] response = null;
    static Handler handler;
    static MyHeartThread heartThread;
    /**
     * retryCount runs from 0 up to maxRetries inclusive, so with 2 a request is sent at most three
     * times.
     */
    private static int maxRetries = 2;
    private static int retryCount = 0;
    static PowerManager.WakeLock wakeLock;

    private static SdkCommunicateManager communicateManager;

    /**
     * Milliseconds wirteSync waits per attempt, counted in 10 ms sleeps; setSyncTimeout keeps it
     * at 1000 or more.
     */
    private static int syncTimeout = 10000;
    private static int sequence = 1;
    static boolean connecting;
    static boolean autoCloseEnabled = true;
    static boolean disableBleOnClose = true;
    /**
     * Seconds before message 4119 runs closeBle while the app is in the background.
     */
    static int idleTimeoutSeconds = 300;
    static boolean appInForeground;
    /**
     * Started minus stopped activities; 0 means no activity is visible.
     */
    static int activityCount;
    /**
     * Seconds; connect schedules the 4115 timeout report after connectTimeout * 1000 ms.
     */
    private static int connectTimeout = 20;


    public static int getConnectionState() {
        return connectionState;
    }

    /**
     * Smaller values are raised to the floor, so 500 becomes 1000 and each attempt waits about one
     * second.
     */
    public static void setSyncTimeout(int timeout) {
        if (timeout < 1000) {
            timeout = 1000;
        }

        syncTimeout = timeout;
    }

    public static String getVersion() {
        return "ValreviaSim_v1.9_20160719";
    }


    public static void setConnectTimeout(int timeout) {
        connectTimeout = timeout;
    }

    /**
     * Runs for each advertisement. It stops scanning if closed; otherwise it posts a stop, then
     * the device address, when the local name parsed from the scan record equals bleName. Both go
     * to the same handler, so the scan stops before the connect runs.
     */
    BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (closed) {
                handler.sendEmptyMessage(4113); // MSG_SCAN_STOP
                return;
            }

            String parserName = BitcoinApplet.parseLocalName(scanRecord);


            if (bleName != null && bleName.equals(parserName)) {
                handler.sendEmptyMessage(4113); // MSG_SCAN_STOP
                handler.obtainMessage(4114, device.getAddress()).sendToTarget(); // MSG_BLE_CONNECT
            }
        }
    };

    /**
     * Name and PIN must be exactly 12 and 6 characters, or the call does nothing; valid pairs are
     * saved so connect() and haveVcDatas can reuse them.
     */
    public void connect(String blename, String blepass) {

        if (blename == null || blename.length() != 12) {
            return;
        }

        if (blepass == null || blepass.length() != 6) {
            return;
        }

        SharedPreferences sp = context.getSharedPreferences("com.valrevia.sp.vericard", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putString("BleName", blename).commit();
        e.putString("BlePin", blepass).commit();

        // An existing link is closed first; closed is set back to false below so the new attempt
        // is not ignored.
        if (connectionState == 16) {
            this.close();
        }

        bleName = blename;
        communicateManager = SdkCommunicateManager.getInstance(this.context, this.callback);
        communicateManager.ask();
        PacketLimits.deriveKey(blename, blepass);
        closed = false;
        // With Bluetooth on, it schedules the timeout and then a scan after 50 ms; on Android 6
        // and later both need a location provider enabled, else only a toast is shown. With
        // Bluetooth off it just enables the adapter; BluetoothReceiver then posts 4120 on STATE_ON
        // to run connect() again.
        if (bluetoothAdapter.isEnabled()) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                if(isGpsEnable(context)){
                    handler.sendEmptyMessageDelayed(4115, connectTimeout * 1000);
                    handler.sendEmptyMessageDelayed(4112, 50);
                }else{
                    Toast.makeText(context, "Please grant location access so this app can detect Bluetooth.", Toast.LENGTH_LONG).show();
                }
            }else{
                handler.sendEmptyMessageDelayed(4115, connectTimeout * 1000);
                handler.sendEmptyMessageDelayed(4112, 50);
            }
        } else {
            bluetoothAdapter.enable();
            enabledByApp = true;
        }
    }

    private ValreviaSim(Context ctx, ValreviaSimCallback callbac) {

        context = ctx;
        callback = callbac;
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        
        // Built on the main looper, so every state message is handled on the main thread.
        handler = new Handler(context.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Every code other than 4118 returns inside the switch; only 4118 reaches the code
                // after it.
                if (msg.what != 4118) {
                    switch (msg.what) {
                        case 4112:
                            // Scans only while not closed, with the adapter on and no link;
                            // clearing connecting lets the next name match start a connect.
                            if (!ValreviaSim.this.closed && ValreviaSim.bluetoothAdapter.isEnabled() && ValreviaSim.connectionState != 16) {
                                ValreviaSim.connecting = false;
                                ValreviaSim.bluetoothAdapter.startLeScan(ValreviaSim.this.scanCallback);
                                return;
                            }
                            return;
                        case 4113:
                            ValreviaSim.bluetoothAdapter.stopLeScan(ValreviaSim.this.scanCallback);
                            return;
                        case 4114:
                            // The connecting flag stops duplicate scan matches from starting a
                            // second connect; 23 is reported before the address goes to
                            // BleConnModel.
                            if (!ValreviaSim.connecting && !ValreviaSim.this.closed) {
                                ValreviaSim.connecting = true;
                                ValreviaSim.callback.onConnectionStateChange(23);
                                ValreviaSim.bleConnModel.connect((String) msg.obj);
                            }
                            return;
                        case 4115:
                            // close removes this message, and a link made in time suppresses it,
                            // so 27 means no connection within connectTimeout.
                            if (ValreviaSim.connectionState == 16 || ValreviaSim.this.closed) {
                                return;
                            }
                            ValreviaSim.callback.onConnectionStateChange(27);
                            return;
                        case 4116:
                            ValreviaSim.connectionState = msg.arg1;
                            ValreviaSim.callback.onConnectionStateChange(msg.arg1);
                            return;
                        case 4117:
                            // Any live heartbeat thread is signalled before a new one replaces it;
                            // its handler exists as soon as start returns, so BleConnModel gets a
                            // non-null handler.
                            ValreviaSim.connectionState = 16;
                            if (ValreviaSim.heartThread != null && ValreviaSim.heartThread.getHandler() != null && ValreviaSim.heartThread.isAlive()) {
                                ValreviaSim.heartThread.getHandler().sendEmptyMessage(11);
                            }
                            ValreviaSim.heartThread = new MyHeartThread(ValreviaSim.this, "MyHeartThread");
                            ValreviaSim.heartThread.start();
                            ValreviaSim.bleConnModel.setmHeartThreadHandler(ValreviaSim.heartThread.getHandler());
                            ValreviaSim.callback.onConnectionStateChange(16);
                            return;
                        case 4119:
                            ValreviaSim.this.closeBle();
                            return;
                        case 4120:
                            ValreviaSim.this.connect();
                            return;
                        default:
                            return;
                    }
                }

                // For 4118 it reports 1, and unless closed or in state 15 it drops the link and
                // scans again after 50 ms.
                ValreviaSim.callback.onMsgWrite(1);
                if (ValreviaSim.this.closed) {
                    return;
                }
                if (ValreviaSim.connectionState != 15) {
                    ValreviaSim.bleConnModel.disconnect();
                    ValreviaSim.handler.sendEmptyMessageDelayed(4112, 50);
                }
            }
        };

        bleConnModel = BleConnModel.getInstance(this.context, handler);
        SdkSettings.getInstance(this.context).loadPackLength();
    }

    /**
     * Timeouts below 60 are raised, so 30 becomes 60 seconds before an idle close.
     */
    public static void setSdkParams(boolean isAuto, boolean isDisableBle, int timeout) {
        autoCloseEnabled = isAuto;
        disableBleOnClose = isDisableBle;
        idleTimeoutSeconds = timeout;

        if (idleTimeoutSeconds < 60) {
            idleTimeoutSeconds = 60;
        }
    }

    /**
     * Returns null when BLE is unsupported, and the existing instance on later calls. Only the
     * first successful call registers the lifecycle callbacks and the Bluetooth state receiver.
     */
    public static synchronized ValreviaSim initialize(final Application application, final ValreviaSimCallback callback) {
        if (!PacketLimits.isBleSupported(application, callback)) {
            return null;
        }
        if (instance != null) {
            return instance;
        }

        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStopped(android.app.Activity activity) {
                activityCount--;
                
                // When the last activity stops, the app counts as in the background: it takes a
                // partial wake lock if none is held and, with auto close on, schedules closeBle
                // after idleTimeoutSeconds. For example, 300 gives 300000 ms.
                if (activityCount <= 0) {
                    appInForeground = false;
                    PowerManager pm = (PowerManager) application.getSystemService(Context.POWER_SERVICE);
                    if (wakeLock == null || !wakeLock.isHeld()) {
                        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mywakelock");
                        wakeLock.acquire();
                    }
                   
                    
                    if (autoCloseEnabled) {
                        handler.sendEmptyMessageDelayed(4119, idleTimeoutSeconds * 1000);
                    }
                }
            }

            @Override
            public void onActivityStarted(android.app.Activity activity) {
                activityCount++;

                // Any activity start cancels a pending idle close; only the first one marks the
                // app as in the foreground and posts 4120 to reconnect from saved credentials if
                // not connected.
                handler.removeMessages(4119);
                
                if (activityCount == 1) {
                    appInForeground = true;
                    if (connectionState != 16) {
                        handler.sendEmptyMessageDelayed(4120, 50);
                    }
                }
            }
   
            @Override
            public void onActivityResumed(android.app.Activity activity) {
            }
            
            @Override
            public void onActivityPaused(android.app.Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(android.app.Activity activity, android.os.Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(android.app.Activity activity) {
            }

            @Override
            public void onActivityCreated(android.app.Activity activity, android.os.Bundle savedInstanceState) {
            }
        });
        if (instance == null) {
            instance = new ValreviaSim(application, callback);
        }

        IntentFilter filter = new IntentFilter();

        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        // Created only once, and registered only on the first successful initialize, since later
        // calls return early.
        if (bluetoothReceiver == null)
            bluetoothReceiver = new BluetoothReceiver(instance);

        context.registerReceiver(bluetoothReceiver, filter);
        return instance;
    }

    /**
     * After close it turns Bluetooth off only if this class enabled it, disableBleOnClose is set
     * and the phone_powerd preference is true; it then releases the wake lock taken when the app
     * went to the background.
     */
    public void closeBle() {

        close();

        SharedPreferences sp = context.getSharedPreferences("com.valrevia.sp.vericard", Context.MODE_PRIVATE);
        boolean powerd = sp.getBoolean("phone_powerd", false);

        if (enabledByApp && disableBleOnClose && powerd) {
            enabledByApp = false;
            bluetoothAdapter.disable();
        }

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Sets closed and state 0 before reporting 18, asks the heartbeat looper to quit with 8208,
     * cancels the timeout, stops scanning, then disconnects; a disconnect exception is printed,
     * not thrown.
     */
    public void close() {
        this.closed = true;
        connectionState = 0;
        this.callback.onConnectionStateChange(18);
        if (heartThread != null && heartThread.getHandler() != null && heartThread.isAlive()) {
            final Handler mHandler = heartThread.getHandler();
            mHandler.sendEmptyMessage(8208); // MSG_QUIT_REALLY
        }
        handler.removeMessages(4115);
        handler.sendEmptyMessage(4113); //MSG_SCAN_STOP

        try {
            if (bleConnModel == null) {
                return;
            }
            bleConnModel.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized byte[] wirteSync(byte[] content) {
        // In the background every call restarts the idle-close countdown, so ongoing traffic keeps
        // the link open.
        if (!this.appInForeground) {
            handler.removeMessages(4119);
            if (autoCloseEnabled) {
                handler.sendEmptyMessageDelayed(4119, idleTimeoutSeconds * 1000);
            }
        }
        if (connectionState != 16) { // STATE_CONNECTED
            return null;
        }
        // Returns null for null, empty or content over 270 bytes; with the sequence byte a packet
        // is at most 271 bytes.
        if (content == null || content.length <= 0 || content.length > 270) {
            return null;
        }
        pendingRequest = addSequence(content);
        byte[] local = null;
        // Each attempt resends the same sequenced packet and sleeps until the heartbeat thread
        // sets response or syncTimeout passes. With 10000 ms and three attempts, a call can block
        // about 30 seconds before returning null.
        while (ValreviaSim.retryCount <= ValreviaSim.maxRetries) {
            if (connectionState != 16) { // STATE_CONNECTED
                return null;
            }
            bleConnModel.wirte(pendingRequest);
            int i = 0;
            while (ValreviaSim.response == null && i < ValreviaSim.syncTimeout) {
                try {
                    Thread.sleep(10L);
                    i += 10;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            local = ValreviaSim.response;
            // Cleared at once, so a stored reply is never returned to a later call.
            ValreviaSim.response = null;
            if (local == null) {
                ValreviaSim.retryCount++;
            }else
                break;
        }
        // With no pending request, replies that arrive late fail the heartbeat thread's sequence
        // check and are dropped.
        pendingRequest = null;
        ValreviaSim.retryCount = 0;
        
        return local;
    }

    /**
     * Sends once without waiting for a reply or checking the connection; content over 270 bytes is
     * silently dropped.
     */
    public synchronized void wirte(byte[] content) {
        if (content.length > 270) {
            return;
        }
        content = addSequence(content);
        bleConnModel.wirte(content);
    }
    
    /**
     * Increments before use and wraps from 255 to 1, so the first packet carries 2. For example,
     * with sequence at 5, {0x10, 0x20} becomes {6, 0x10, 0x20}.
     */
    private static byte[] addSequence(byte[] content) {
        if (sequence < 0xff) {
            sequence++;
        } else {
            sequence = 1;
        }

        byte[] local;
        local = new byte[content.length + 1];
        System.arraycopy(content, 0, local, 1, content.length);
        local[0] = (byte) sequence;
        
        return local;
    }

    public boolean getRssiVal() {
        return bleConnModel.getRssiVal();
    }

    /**
     * Missing preferences read as empty strings and fail the same length checks that connect
     * applies.
     */
    public boolean haveVcDatas() {
        SharedPreferences sp = context.getSharedPreferences("com.valrevia.sp.vericard", Context.MODE_PRIVATE);
        String blename = sp.getString("BleName", "");
        String blepass = sp.getString("BlePin", "");

        if (blename == null || blename.length() != 12) {
            return false;
        }

        if (blepass == null || blepass.length() != 6) {
            return false;
        }

        return true;
    }

    public void getVcDatas() {

        // The context is the Application given to initialize, and Android requires
        // FLAG_ACTIVITY_NEW_TASK to start an activity from a non-activity context.
        Intent intent = new Intent(context, com.valrevia.sim.sdk.app.LoginSimActivity.class);

        intent.putExtra("tag", 0);
        intent.putExtra("appKey", BitcoinApplet.getAppKey(context));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

    }

    /**
     * Reconnects with the saved credentials and returns true, or returns false and does nothing if
     * they are missing or the wrong length.
     */
    public boolean connect() {

        SharedPreferences sp = context.getSharedPreferences("com.valrevia.sp.vericard", Context.MODE_PRIVATE);
        String blename = sp.getString("BleName", "");
        String blepass = sp.getString("BlePin", "");
        if (haveVcDatas()) {
            connect(blename, blepass);
            return true;
        }
        return false;
    }

    /**
     * The arguments are not used; only 111 is reported, while onGetNoParams reports 110.
     */
    public static void onGetParams(String bleName, String blePass) {

        ValreviaSim.callback.onConnectionStateChange(111);

    }

    public static void onGetNoParams() {

        ValreviaSim.callback.onConnectionStateChange(110);

    }

	/**
	 * True if either the GPS or the network location provider is enabled.
	 */
	public static final boolean isGpsEnable(final Context context) {
		LocationManager locationManager = ((LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE));
		boolean gps = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean network = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (gps || network)
			return true;
		return false;
	}

    /**
     * Reacts only to STATE_ON: it posts 4120 after 50 ms when a connect is pending, the app is in
     * the foreground and no link exists.
     */
    public static class BluetoothReceiver extends BroadcastReceiver {
        private ValreviaSim sim;

        public BluetoothReceiver(ValreviaSim sim) {
            super();
            this.sim = sim;
        }

        public void onReceive(Context ctx, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

            switch (state) {
                case BluetoothAdapter.STATE_ON :
                    if (!sim.closed && ValreviaSim.appInForeground) {
                        if (ValreviaSim.connectionState != 16) { //  STATE_CONNECTED
                            ValreviaSim.handler.sendEmptyMessageDelayed(4120, 50);
                        }
                    }
                    break;
                default :
                    break;
            }
        }
    }

    public static class MyHeartThread extends HandlerThread {
        private Handler handler;

        public MyHeartThread(ValreviaSim sim, String name) {
            super(name);
        }

        public Handler getHandler() {
            return handler;
        }

        /**
         * getLooper blocks until the thread's looper is ready, so the handler is set before start
         * returns.
         */
        public synchronized void start() {
            super.start();
            Looper looper = getLooper();

            this.handler = new Handler(looper) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        // 8208 ends the thread by quitting its looper.
                        case 8208 :
                            getLooper().quit();
                            break;
                        case 8209 :
                            // Empty or null packets are dropped. Otherwise the payload after byte
                            // 0 is stored only if byte 0 matches the pending request, so pending
                            // {7, …} and packet {7, 0x90, 0x00} give response {0x90, 0x00}.
                            byte[] response = (byte[]) msg.obj;
                            if (response == null || response.length < 1) {
                                break;
                            }
                            byte[] bs = new byte[response.length - 1];
                            System.arraycopy(response, 1, bs, 0, bs.length);
                            // the first byte carries the sequence number of the request being answered
                            if (null != ValreviaSim.pendingRequest && ValreviaSim.pendingRequest[0] == response[0]) {
                                ValreviaSim.response = bs;
                            }
                            break;
                    }
                }
            };
        }

    }
}
