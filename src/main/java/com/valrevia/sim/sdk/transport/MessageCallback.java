/*
 * Receives MessageReassembler's output: raw frames and status codes through onMsgRcv, and each
 * finished message through one of the other three methods according to its type.
 */
package com.valrevia.sim.sdk.transport;

public interface MessageCallback
{

    void onMsgComplete(byte[] message);

    void onMsgMtu(byte[] message);

    void onMsgRcv(byte[] message, int length);


    void onMsgAuthentication(byte[] message);
}
