/*
 * Unit checks of CommandBuilder and PrinterConstants that need no connection. Frames are built and
 * checked byte by byte, partial input is fed to the frame readers, and hand-made Frames are passed
 * to parseStatus. The Frame helpers set scope, op and content directly. A test can overwrite
 * contentSize afterwards to build a frame whose size disagrees with its content.
 */
package com.pelrotor.ctprinter.ctpl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

/** The rules under queries and printing: framing, splitting, decoding and the throttle table. */
@RunWith(RobolectricTestRunner.class)
public class FrameTest {

    /**
     * Each int is cast to a byte, so values such as 0x95 or 0x80 keep their bit pattern even
     * though Java bytes are signed.
     */
    private static Frame frame(int scope, int op, int... values) {
        byte[] content = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            content[i] = (byte) values[i];
        }
        return frame(scope, op, content);
    }

    private static Frame frame(int scope, int op, byte[] content) {
        Frame frame = new Frame();
        frame.funcScope = (byte) scope;
        frame.funcOperate = (byte) op;
        frame.content = content;
        frame.contentSize = content.length;
        return frame;
    }

    @Test
    public void framesCarryLengthCrcOverTheMiddleAndAWrappingSequence() {
        byte[] payload = new byte[300];
        payload[0] = 7;
        byte[] frame = CommandBuilder.buildFrame(new byte[] {5, 0x11}, (byte) 9, payload, false);
        // Layout, from these assertions: 0xDD, sequence 9, scope 5, op 0x11, a two-byte length,
        // the 300 payload bytes, a CRC8 byte and a closing 0xDD. That is 300 + 8 = 308 bytes.
        assertEquals(308, frame.length);
        // 300 is 0x012C, so the length is written high byte first: 0x01, then 0x2C.
        assertEquals(0x01, frame[4]);
        assertEquals(0x2C, frame[5]);
        assertEquals((byte) 0xDD, frame[0]);
        assertEquals((byte) 0xDD, frame[307]);
        // The CRC covers bytes 1 to 305, from the sequence through the last payload byte, and
        // excludes both 0xDD markers.
        assertEquals(ctpl.util.ByteUtils.checksumCrc8(Arrays.copyOfRange(frame, 1, 306)), frame[306]);
        // With empty set the length stays 0.
        assertArrayEquals(new byte[] {(byte) 0xDD, 9, 5, 0x11, 0, 0, (byte) 0xFC, (byte) 0xDD},
                CommandBuilder.buildFrame(new byte[] {5, 0x11}, (byte) 9, null, true));

        // sequence is static, so the test can set it here. The three calls give 126, 0, 1: after
        // 126 the next value is 0.
        CommandBuilder.sequence = 125;
        assertEquals(126, CommandBuilder.nextFrame(new byte[] {1, 1}, null, true)[1]);
        assertEquals(0, CommandBuilder.nextFrame(new byte[] {1, 1}, null, true)[1]);
        assertEquals(1, CommandBuilder.nextFrame(new byte[] {1, 1}, null, true)[1]);
    }

    @Test
    public void readFramesKeepsACutFrameAndParseFramesStopsAtOne() {
        byte[] first = CommandBuilder.buildFrame(new byte[] {5, (byte) 0x86}, (byte) 1, new byte[] {50}, false);
        byte[] second = CommandBuilder.buildFrame(new byte[] {5, (byte) 0x82}, (byte) 2, new byte[] {8}, false);
        ByteBuffer buffer = ByteBuffer.allocate(64);
        // The buffer holds the first frame whole but only the first 4 bytes of the second.
        buffer.put(first).put(second, 0, 4);
        ArrayList<Frame> frames = CommandBuilder.readFrames(buffer);
        assertEquals(1, frames.size());
        assertEquals(50, frames.get(0).content[0]);
        // Nothing new has arrived, so the 4 kept bytes yield no frame, and the result is null
        // rather than an empty list.
        assertNull(CommandBuilder.readFrames(buffer));
        buffer.put(second, 4, second.length - 4);
        frames = CommandBuilder.readFrames(buffer);
        assertEquals(1, frames.size());
        assertEquals(8, frames.get(0).content[0]);
        // Once both frames are read nothing remains, so the buffer is back at position 0.
        assertEquals(0, buffer.position());

        byte[] cut = Arrays.copyOf(second, 5);
        byte[] bytes = new byte[first.length + cut.length + first.length];
        System.arraycopy(first, 0, bytes, 0, first.length);
        System.arraycopy(cut, 0, bytes, first.length, cut.length);
        System.arraycopy(first, 0, bytes, first.length + cut.length, first.length);
        // The input is full, cut, full. Parsing stops at the cut frame, so the full frame after it
        // is not returned and 1 frame comes back.
        assertEquals(1, CommandBuilder.parseFrames(bytes).size());
        assertTrue(CommandBuilder.parseFrames(null).isEmpty());
    }

    @Test
    public void statusBitsAndPrintSerial() {
        // Content is 0x95, three zero bytes, then 0x80 and 5. The last two read as 0x8005, which
        // is at least 0x8000, so PrintSerial is 5.
        LinkedHashMap<String, String> status = CommandBuilder.parseStatus(frame(1, 0x81, 0x95, 0, 0, 0, 0x80, 5));
        assertEquals("Open", status.get("DeviceCover"));
        assertEquals("false", status.get("PaperReady"));
        assertEquals("true", status.get("DevicePause"));
        assertEquals("true", status.get("DeviceIdle"));
        assertEquals("true", status.get("DeviceOverHeat"));
        assertEquals("5", status.get("PrintSerial"));
        // Below 0x8000 the serial is left out; the flags stay.
        status = CommandBuilder.parseStatus(frame(1, 0x81, 0x20, 0, 0, 0, 0x7F, 0));
        // Here the last two bytes, 0x7F and 0, read as 0x7F00, which is below 0x8000.
        assertFalse(status.containsKey("PrintSerial"));
        assertEquals("false", status.get("DeviceIdle"));
        // A content length that disagrees with contentSize decodes nothing.
        Frame wrong = frame(1, 0x81, new byte[1]);
        wrong.contentSize = 6;
        assertTrue(CommandBuilder.parseStatus(wrong).isEmpty());
    }

    @Test
    public void scope6RangesNeedAForwardRangeAndTheFullBlock() {
        // The first two bytes, 1 and 12, form the range, and the rest is a full settings block.
        byte[] settings = new byte[2 + PrinterConstants.settingsLength];
        settings[0] = 1;
        settings[1] = 12;
        // Memory buffer idle, the last four bytes.
        settings[settings.length - 4] = 0x01;
        settings[settings.length - 3] = 0x02;
        settings[settings.length - 2] = 0x03;
        settings[settings.length - 1] = 0x04;
        // AutoShutdownMinute is the byte just before those last four.
        settings[settings.length - 5] = 45;
        LinkedHashMap<String, String> values = CommandBuilder.parseStatus(frame(6, 0x83, settings));
        // The four bytes read high first, giving 0x01020304.
        assertEquals(String.valueOf(0x01020304), values.get("MemoryBufferIdle"));
        assertEquals("45", values.get("AutoShutdownMinute"));

        // Swapping them to 12, 1 makes a backward range, and nothing is decoded.
        settings[0] = 12;
        settings[1] = 1;
        assertTrue(CommandBuilder.parseStatus(frame(6, 0x83, settings)).isEmpty());
        // Here the two range bytes sit inside the modelLength bytes, leaving the model block
        // short, so nothing is decoded.
        byte[] shortModel = new byte[PrinterConstants.modelLength];
        shortModel[0] = 1;
        shortModel[1] = 9;
        assertTrue(CommandBuilder.parseStatus(frame(6, 0x82, shortModel)).isEmpty());
    }

    @Test
    public void throttleWindowsByPaper() {
        // "F18" and "0XFF" each get their own pair; null and any unlisted name fall back to {1433,
        // 350}.
        assertArrayEquals(new long[] {2048, 375}, PrinterConstants.getThrottleWindow("F18"));
        assertArrayEquals(new long[] {307, 180}, PrinterConstants.getThrottleWindow("0XFF"));
        assertArrayEquals(new long[] {1433, 350}, PrinterConstants.getThrottleWindow(null));
        assertArrayEquals(new long[] {1433, 350}, PrinterConstants.getThrottleWindow("other"));
    }
}
