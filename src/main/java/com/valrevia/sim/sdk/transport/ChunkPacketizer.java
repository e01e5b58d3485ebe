/*
 * Turns an outgoing message into BLE frames, each led by a one-byte header. packetize appends the
 * unsigned byte sum as a 16-bit checksum and cuts the result into bodies of
 * PacketLimits.packBodyLen bytes. Each body is tagged with type 0 and its index, and the final
 * frame also gets the last flag. The mtu argument is not used, because frame size comes only from
 * PacketLimits. addHeader wraps a payload in one frame without splitting it or adding a checksum.
 */
package com.valrevia.sim.sdk.transport;

import com.valrevia.sim.ble.PacketLimits;

import java.util.ArrayList;
import java.util.List;

public final class ChunkPacketizer implements Packetizer
{
    // Header byte: 2-bit type, 1-bit last flag, 5-bit frame index
    private static byte getHeader(int type,
                                  int last, int index)
    {
        // Builds the header as a binary string and parses it back into a byte. For example, type
        // 0, last 1 and index 3 give "00" + "1" + "00011" = 0x23. Only type 0 is passed here, so
        // the value stays within 0x00 to 0x3F and fits Byte.valueOf.
        StringBuilder header = new StringBuilder();
        String res = Integer.toBinaryString(type);
        if (res.length() < 2)
        {
            header.append("0");
            header.append(res);
        }
        res = Integer.toBinaryString(last);
        header.append(res);
        // the index field has 5 bits: it counts frames modulo 32
        res = Integer.toBinaryString(index & 0x1F);
        int i = 0;
        for (i = 0; i < (5 - res.length()); i++)
        {
            header.append("0");
        }
        header.append(res);

        long iValue = Long
                .parseLong(header.toString(), 2);
        String iHex = Long.toHexString(iValue);
        return Byte.valueOf(iHex, 16);
    }

    @Override
    public final List<byte[]> packetize(byte[] msg, int mtu)
    {
        List<byte[]> packets = new ArrayList<byte[]>();
        byte[] message = new byte[msg.length + 2];
        int sum = 0, c = 0;
        for (int i = 0; i < msg.length; i++)
        {
            // Each byte is read as unsigned (0 to 255) before it is added to the sum.
            c = msg[i];
            if (c < 0)
            {
                c += 256;
            }
            sum += c;
        }
        // Append the byte sum as a 16-bit big-endian checksum
        byte[] checksum = new byte[2];
        // Keeps only the low 16 bits of the sum. For example, a sum of 0x1234A is stored as 0x23
        // followed by 0x4A.
        checksum[1] = (byte) sum;
        checksum[0] = (byte) (sum >> 8);
        System.arraycopy(msg, 0, message, 0, msg.length);
        System.arraycopy(checksum, 0, message, msg.length, 2);

        int off = 0;
        // If the message plus checksum is exactly 2 × packBodyLen bytes, packCount is 2, extra is
        // 0, and the second full frame carries the last flag. One more byte adds a third,
        // one-byte-body frame instead.
        int packCount = message.length / PacketLimits.packBodyLen;
        int extra = message.length % PacketLimits.packBodyLen;
        for (int i = 0; i < packCount; i++)
        {
            byte[] send = new byte[PacketLimits.packLen];
            if ((extra == 0) && (i == (packCount - 1)))
            {
                send[0] = ChunkPacketizer.getHeader(
                        0, 1, i);
            }
            else
            {
                send[0] = ChunkPacketizer.getHeader(
                        0, 0, i);
            }
            System.arraycopy(message, off * PacketLimits.packBodyLen, send, 1,
                    PacketLimits.packBodyLen);
            off++;
            packets.add(send);
        }
        if (extra != 0)
        {
            // The final short frame is sized to the remainder plus the header byte.
            byte[] send = new byte[extra + 1];
            send[0] = ChunkPacketizer.getHeader(
                    0, 1, packCount);
            System.arraycopy(message, packCount *
                    PacketLimits.packBodyLen, send, 1, extra);
            packets.add(send);
        }
        return packets;
    }

    @Override
    public final byte[] addHeader(byte[] origin)
    {
        byte[] frame = new byte[origin.length + 1];
        // 0xE0 is 11100000 in the header layout, meaning type 3, last set and index 0, so the
        // receiver treats it as a complete one-frame authentication message.
        frame[0] = -32;
        System.arraycopy(origin, 0, frame, 1, origin.length);
        return frame;
    }
}
