package com.valrevia.sim.sdk.transport;

public interface MessageCallback
{

    void onMsgComplete(byte[] mesage);

    void onMsgMtu(byte[] mesage);

    void onMsgRcv(byte[] mesage, int length);


    void onMsgAuthentication(byte[] message);
}
