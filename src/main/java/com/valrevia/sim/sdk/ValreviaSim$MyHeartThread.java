package com.valrevia.sim.sdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

public class ValreviaSim$MyHeartThread extends HandlerThread {
    private Handler handler;

    public ValreviaSim$MyHeartThread(ValreviaSim sim, String name) {
        super(name);
    }

    public Handler getHandler() {
        return handler;
    }

    public synchronized void start() {
        super.start();
        Looper looper = getLooper();

        this.handler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 8208 :
                        getLooper().quit();
                        break;
                    case 8209 :
                        byte[] response = (byte[]) msg.obj;
                        if (response == null || response.length < 1) {
                            break;
                        }
                        byte[] bs = new byte[response.length - 1];
                        System.arraycopy(response, 1, bs, 0, bs.length);
                        // the first byte carries the sequence number of the request being answered
                        if (null != ValreviaSim.pendingRequest && ValreviaSim.pendingRequest[0] == response[0]) {
                            com.valrevia.sim.sdk.ValreviaSim.response = bs;
                        } else if (null != ValreviaSim.pendingRequest) {
                            byte[] expected = ValreviaSim.pendingRequest;
                        }
                        break;
                }
            }
        };
    }

}
