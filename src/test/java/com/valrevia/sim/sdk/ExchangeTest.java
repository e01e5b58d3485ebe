/*
 * Runs APDUs over the simulated SIM link to a SimCard, then compares what the card received
 * (framesSeen, lastApdu) and what came back with what was sent. The first test checks whole
 * delivery at the starting pack length. It then has the card shrink the length to 5 bytes, so a
 * message needs over 32 frames and the frame index wraps, and also checks the saved length, the
 * asynchronous send and the idle heartbeat. The second test feeds each Packetizer's frames to a
 * MessageReassembler.
 */
package com.valrevia.sim.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valrevia.applet.BitcoinApplet;
import com.valrevia.card.SimCard;
import com.valrevia.sim.ble.PacketLimits;
import com.valrevia.sim.sdk.transport.ChunkPacketizer;
import com.valrevia.sim.sdk.transport.FixedPacketizer;
import com.valrevia.sim.sdk.transport.MessageCallback;
import com.valrevia.sim.sdk.transport.MessageReassembler;
import com.valrevia.sim.sdk.transport.Packetizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExchangeTest extends CardTestBase {

    @Test
    public void apdusGoWholeBothWaysInTheCardsFrameSize() throws Exception {
        byte[] selectEcdsa = BitcoinApplet.parseHexString("00A4040008A000000401010101");
        // The SELECT is sent before this test makes its card and calls connect, so wirteSync is
        // expected to give null, not a status word.
        assertNull(start().wirteSync(selectEcdsa));
        card = new SimCard(app, NAME, PIN);
        sim.connect(NAME, PIN);
        await(() -> ValreviaSim.getConnectionState() == 16);

        byte[] longSelect = new byte[205];
        new Random(5).nextBytes(longSelect);
        // 205 bytes: the header 00 A4 04 00 C8 gives Lc 0xC8 = 200, matching the 200 random bytes
        // after it. Seed 5 repeats the same bytes on every run.
        System.arraycopy(BitcoinApplet.parseHexString("00A40400C8"), 0, longSelect, 0, 5);
        int seen = card.framesSeen().size();
        // The random AID selects nothing, so the answer is 6A82. lastApdu equal to all 205 bytes
        // shows that no frame was lost or reordered.
        assertArrayEquals(new byte[] {0x6A, (byte) 0x82}, sim.wirteSync(longSelect));
        assertArrayEquals(longSelect, card.lastApdu());
        // framesSeen is a running list, so each count is a difference from seen.
        assertEquals(3, card.framesSeen().size() - seen);

        card.changePackLength(5);
        // the card's frame is read on its radio thread: the length is in force, then saved
        await(() -> app.getSharedPreferences("valrevia_ble_sim", 0).getInt("pack_len", 0) == 5);
        // packLen is static, so the length the card set is visible on this side.
        assertEquals(5, PacketLimits.packLen);
        seen = card.framesSeen().size();
        assertArrayEquals(new byte[] {(byte) 0x90, 0}, sim.wirteSync(selectEcdsa));
        List<byte[]> frames = card.framesSeen();
        // With one header byte per frame (the 61/60 split StartTest checks), 4 body bytes fit in
        // each frame, so the 13-byte SELECT takes ceil(13/4) = 4 frames.
        assertEquals(4, frames.size() - seen);
        for (byte[] frame : frames.subList(seen, frames.size())) {
            assertTrue(frame.length <= 5);
        }
        // over 32 frames each way: the 5-bit frame index wraps
        seen = card.framesSeen().size();
        assertArrayEquals(new byte[] {0x6A, (byte) 0x82}, sim.wirteSync(longSelect));
        assertArrayEquals(longSelect, card.lastApdu());
        // 205 bytes take ceil(205/4) = 52 frames, more than the 32 a 5-bit index can number.
        assertEquals(52, card.framesSeen().size() - seen);
        sim.wirteSync(BitcoinApplet.parseHexString("00A404000ED196300077110010000000020101"));
        byte[] rsaKey = sim.wirteSync(BitcoinApplet.parseHexString("0040010000"));
        // 140 data bytes plus the status word; 140 matches CaCardApplet's info for a 1024-bit RSA
        // key (3 + 3 + 128 + 6). At 4 bytes a frame, the answer takes 35 frames.
        assertEquals(142, rsaKey.length);
        assertEquals((byte) 0x90, rsaKey[140]);

        byte[] getResponse = BitcoinApplet.parseHexString("00C0000010");
        // wirte returns nothing, so the test polls lastApdu until the card holds this GET
        // RESPONSE.
        sim.wirte(getResponse);
        await(() -> Arrays.equals(getResponse, card.lastApdu()));

        // an idle link sends the heartbeat, a message that begins with 00
        await(() -> card.framesSeen().stream().anyMatch(f -> (f[0] & 0x1F) == 0 && f[1] == 0));
    }

    @Test
    public void eachPacketizerKeepsItsFramesAndTheSumIsSixteenBits() {
        // The statics are set directly: 20-byte frames with 19 body bytes.
        PacketLimits.packLen = 20;
        PacketLimits.packBodyLen = 19;
        byte[] high = new byte[300];
        // 300 × 0xF0 = 72000 does not fit in 16 bits and wraps to 6464; each byte is also −16 as a
        // signed Java byte.
        Arrays.fill(high, (byte) 0xF0);
        byte[] other = BitcoinApplet.parseHexString("00A4040008A000000401010101");
        for (Packetizer packer : new Packetizer[] {new ChunkPacketizer(), new FixedPacketizer()}) {
            List<byte[]> delivered = new ArrayList<>();
            MessageReassembler reassembler = new MessageReassembler(new MessageCallback() {
                public void onMsgComplete(byte[] message) {
                    delivered.add(message);
                }

                public void onMsgMtu(byte[] message) {
                }

                public void onMsgRcv(byte[] message, int length) {
                }

                public void onMsgAuthentication(byte[] message) {
                }
            });
            List<byte[]> frames = packer.packetize(high, 0);
            // These frames are dropped; the call checks that it leaves the list returned by the
            // first call unchanged.
            packer.packetize(other, 0);
            boolean complete = false;
            for (byte[] frame : frames) {
                complete = reassembler.receiveFrame(frame);
            }
            // receiveFrame returns true once a frame completes a message, which the callback then
            // receives.
            assertTrue(complete);
            assertArrayEquals(high, delivered.get(0));
            // the first frame of the next message leaves it incomplete
            assertFalse(reassembler.receiveFrame(packer.packetize(high, 0).get(0)));
        }
    }
}
