/*
 * Converts outgoing bytes into frames. packetize splits a message into a list of header-prefixed
 * frames, and addHeader wraps a payload in one frame.
 */
package com.valrevia.sim.sdk.transport;

import java.util.List;

public interface Packetizer
{
    List<byte[]> packetize(byte[] message, int mtu);

    byte[] addHeader(byte[] raw);
}
