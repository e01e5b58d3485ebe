package com.valrevia.sim.sdk;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ValreviaSim$BluetoothReceiver extends BroadcastReceiver {
    private ValreviaSim sim;

    public ValreviaSim$BluetoothReceiver(com.valrevia.sim.sdk.ValreviaSim sim) {
        super();
        this.sim = sim;
    }

    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        new StringBuilder("** ON RECEIVE **").append(action);

        int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", BluetoothAdapter.ERROR);

        switch (state) {
            case BluetoothAdapter.STATE_ON :
                new StringBuilder("BluetoothReceiver:").append(this.toString());
                new StringBuilder("[onReceive] current state = ON:").append(sim.closed).append(ValreviaSim.appInForeground);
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
