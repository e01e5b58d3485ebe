/*
 * Rebuilds incoming messages from BLE frames and passes them to a MessageCallback. receiveFrame
 * strips each frame's header byte and buffers the body. When a last-flagged frame arrives whose
 * index equals the frame count minus one, modulo 32, it joins the bodies and dispatches by type: 2
 * to onMsgRcv and onMsgMtu, 3 to onMsgAuthentication, and others to onMsgComplete. A last frame
 * with any other index discards the buffer instead. The static sequence and rcvCode are shared by
 * all instances.
 */
package com.valrevia.sim.sdk.transport;

import com.valrevia.sim.ble.PacketLimits;

import java.util.ArrayList;
import java.util.List;

public final class MessageReassembler
{
    private FrameHeader header;

    private List<byte[]> frames;

    private byte[] assembled;

    private MessageCallback listener;

    /**
     * Becomes true only when a message is completed; it is the value receiveFrame returns.
     */
    private boolean complete;

    /**
     * Code sent with a mismatched last frame. It alternates 1, 2, 1 and is reset to 1 after each
     * completed message.
     */
    private static int sequence = 1;

    /**
     * Fixed code passed to onMsgRcv with each assembled type-2 message.
     */
    private static int rcvCode = 4;

    public MessageReassembler(MessageCallback listener)
    {
        this.header = new FrameHeader();
        this.frames = new ArrayList<byte[]>();
        this.complete = false;
        this.listener = listener;
    }

    /**
     * Returns true only for the frame that completes a message. Every raw frame is first reported
     * to onMsgRcv with code 0. The frame must hold at least the header byte, because an empty
     * array makes the body allocation throw.
     */
    public final boolean receiveFrame(byte[] received)
    {
        byte[] frame = new byte[received.length - 1];
        listener.onMsgRcv(received, 0);
        if (frames.isEmpty())
        {
            complete = false;
        }

        System.arraycopy(received, 1, frame, 0, frame.length);

        // Header byte: 2-bit type, 1-bit last flag, 5-bit frame index
        byte head = received[0];
        // Pads the header to 8 binary digits. For example, 0x23 becomes "100011", then "00100011",
        // which reads as type 0, last 1, index 3.
        String headerByte = Integer.toBinaryString(head & 0xff);
        int length = headerByte.length();
        for (int i = 0; i < (8 - length); i++)
        {
            headerByte = "0" + headerByte;
        }
        header.setType(Integer.parseInt(headerByte.substring(0, 2), 2));

        header.setLast(Integer.parseInt(headerByte.substring(2, 3)) == 1);

        header.setIndex(Integer.parseInt(headerByte.substring(3, 8), 2));

        // Bodies are kept in arrival order. Indexes of earlier frames are never checked; only the
        // last frame's index is compared with the count.
        frames.add(frames.size(), frame);
        // The 5-bit index counts frames modulo 32
        if (header.isLast()
                && (frames.size() - 1) % 32 == header.getIndex())
        {
            try
            {
                // Each body is placed at a multiple of packBodyLen, so the result lines up only
                // when every frame except the last has exactly packBodyLen bytes. For example,
                // three frames with a 5-byte final body give 2 × packBodyLen + 5 bytes.
                assembled = new byte[
                        (frames.size() - 1) * PacketLimits.packBodyLen
                                + frames.get(frames.size()
                                - 1).length];
                for (int s = 0; s < frames.size(); s++)
                {
                    System.arraycopy(frames.get(s), 0,
                            assembled, s * PacketLimits.packBodyLen,
                            (frames.get(s).length));
                }
                frames.clear();

                if (header.getType() == 2)
                {
                    listener.onMsgRcv(assembled, rcvCode);
                    // onMsgMtu receives the raw final frame, header included, not the assembled
                    // message.
                    listener.onMsgMtu(received);
                }
                else if (header.getType() == 3)
                {

                    byte[] clone = new byte[assembled.length];

                    System.arraycopy(assembled, 0, clone, 0, clone.length);
                    listener.onMsgAuthentication(clone);

                    frames.clear();

                }
                else
                {
                    // Strip the trailing 16-bit checksum when it matches
                    if (MessageReassembler.verifyChecksum(assembled))
                    {
                        byte[] b = new byte[assembled.length - 2];
                        System.arraycopy(assembled, 0, b, 0, b.length);
                        listener.onMsgComplete(b);
                    }
                    else
                    {
                        listener.onMsgComplete(assembled);
                    }
                }
            }
            catch (Exception ex)
            {
                // An exception during assembly or in a callback is only printed, and the finally
                // block still resets the state.
                ex.printStackTrace();
            }
            finally
            {
                sequence = 1;
                complete = true;
                frames.clear();
            }
        }
        else if (header.isLast())
        {
            complete = false;
            frames.clear();
            listener.onMsgRcv(received, sequence);
            sequence++;

            if (sequence > 2)
            {
                sequence = 1;
            }

        }
        return complete;
    }

    /**
     * Sums every byte except the last two as unsigned values and compares the low 16 bits with
     * those two bytes read big-endian. For example, 01 FF 01 00 sums to 0x0100 and matches. A
     * message of fewer than two bytes throws, which is caught in receiveFrame, so nothing is
     * delivered.
     */
    private static boolean verifyChecksum(byte[] assembled)
    {
        int sum = 0, c = 0;
        byte[] checksum = new byte[2];
        for (int i = 0; i < assembled.length - 2; i++)
        {
            c = assembled[i];
            if (c < 0)
            {
                c += 256;
            }
            sum += c;
        }
        checksum[0] = assembled[assembled.length - 2];
        checksum[1] = assembled[assembled.length - 1];
        c = (checksum[0] & 0xff) << 8 | (checksum[1] & 0xff);
        return c == (sum & 0xFFFF);
    }

}
