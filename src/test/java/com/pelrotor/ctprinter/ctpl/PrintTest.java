/*
 * Checks what the library sends to the printer and decodes from it, over each port. Queries and
 * settings use the framed protocol, and their answers come back as HashMaps in replies, read with
 * reply(key). Label commands are text, compared in order against printer.commands, while bitmap
 * data is split off into printer.bitmaps. printer.writeSizes records each single write, so the
 * tests can check the chunk size of each port. The BLE tests also cover the send queue being held
 * by status and flow-control frames, writes refused while one is in flight, and the pacing of long
 * writes.
 */
package com.pelrotor.ctprinter.ctpl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import com.pelrotor.ctprinter.ctpl.param.BarCode;
import com.pelrotor.ctprinter.ctpl.param.Direction;
import com.pelrotor.ctprinter.ctpl.param.Mirror;
import com.pelrotor.ctprinter.ctpl.param.PaperType;
import com.pelrotor.ctprinter.ctpl.param.PrintMode;
import com.pelrotor.ctprinter.ctpl.param.QREncodeMode;
import com.pelrotor.ctprinter.ctpl.param.QRLevel;
import com.pelrotor.ctprinter.ctpl.param.Rotate;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;

/** Queries, settings, a label, and BLE status and flow control. */
public class PrintTest extends HostTestBase {

    /**
     * Label commands go out in queue order, so waiting for the last one queued also waits for
     * everything before it.
     */
    private void sent(String command) {
        await(() -> printer.commands.contains(command));
    }

    @Test
    public void queryOverSppComesBackDecoded() throws Exception {
        init();
        printer.attachSpp(MAC, true, false);
        connect(device(CTPL.Port.SPP), 257);
        // reply is keyed on MemoryBufferIdle to pick out the settings map. Numbers decode as
        // decimal strings, flags as true or false, and the printer's paperType 0 as Label.
        ctpl.querySettings();
        HashMap<String, String> settings = reply("MemoryBufferIdle");
        assertEquals("65536", settings.get("MemoryBufferIdle"));
        assertEquals("30", settings.get("AutoShutdownMinute"));
        assertEquals("8", settings.get("Density"));
        assertEquals("4", settings.get("Speed"));
        assertEquals("Label", settings.get("PaperType"));
        assertEquals("true", settings.get("PaperReady"));
        ctpl.queryDeviceInfo();
        HashMap<String, String> info = reply("SerialNumber");
        assertEquals(printer.serialNumber, info.get("SerialNumber"));
        assertEquals(printer.firmwareVersion, info.get("FirmwareVersion"));
    }

    @Test
    public void settingsReachThePrinterOverUsb() {
        init();
        printer.attachUsb(0x1234, 1, true);
        connect(device(CTPL.Port.USB), 258);
        // reset is sent last and its reply is awaited before the printer's fields are read.
        ctpl.setPrintMode(PrintMode.Label_BlackMark);
        ctpl.setPaperType(PaperType.BlackMark);
        ctpl.setMemoryPrint(true);
        ctpl.setAutoShutdown(15);
        ctpl.setOffset(0x0102, 3);
        ctpl.reset();
        assertEquals("true", reply("ResetFirmware").get("ResetFirmware"));
        // Label_BlackMark arrives as print mode 3 and BlackMark as paper type 2. setOffset sends x
        // and y as two 16-bit big-endian values, so 0x0102 arrives whole.
        assertEquals(3, printer.printMode);
        assertEquals(2, printer.paperType);
        assertEquals(1, printer.memoryPrint);
        assertEquals(15, printer.autoShutdown);
        assertEquals(0x0102, printer.offsetX);
        assertEquals(3, printer.offsetY);
        assertEquals(1, printer.resets);
        // A later PaperType query decodes the stored 2 back as BlackMark.
        assertEquals("BlackMark", reply("PaperType").get("PaperType"));
    }

    @Test
    public void labelReachesThePrinterInOrderInMtuChunks() {
        init();
        printer.attachBle(MAC);
        connect(device(CTPL.Port.BLE), 256);
        byte[] bitmap = new byte[600];
        Arrays.fill(bitmap, (byte) 0xDD);
        // The expected list shows how arguments are written: SIZE in mm, rotations in degrees,
        // Degree180 with Flip as DIRECTION 1,1, EAN_13 as EAN13, and ECC_Q and MANUAL as Q and M.
        ctpl.size(40, 30);
        ctpl.clear();
        ctpl.speed(4);
        ctpl.density(8);
        ctpl.direction(Direction.Degree180, Mirror.Flip);
        ctpl.reverse(0, 0, 10, 10);
        ctpl.shift(2, 3);
        ctpl.tempMap(5, 6, Rotate.Degree90, "tpl");
        ctpl.bar(1, 2, 3, 4);
        ctpl.box(1, 2, 30, 40, 2);
        ctpl.text(10, 10, "TSS24.BF2", Rotate.Degree90, 1, 2, 0, "标签");
        ctpl.barcode(10, 60, BarCode.EAN_13, 48, 1, Rotate.Degree180, 2, 4, "690123456789");
        ctpl.qrCode(200, 60, QRLevel.ECC_Q, 4, QREncodeMode.MANUAL, Rotate.Degree270, "qr");
        // Width is given in dots: 80 becomes 10 bytes per row in a mode 1 header, which has no
        // length field. The form with true sends mode 4 with length 3, and its width of 16 becomes
        // 2.
        ctpl.bitmap(0, 0, 80, 60, bitmap);
        ctpl.bitmap(8, 8, 16, 2, new byte[] {1, 2, 3}, true);
        ctpl.print(2, 1);
        ctpl.formFeed();
        // selfTest is queued last, so sent("SELFTEST") waits for the whole label.
        ctpl.selfTest();
        sent("SELFTEST");
        assertEquals(Arrays.asList("SIZE 40 mm,30 mm", "CLS", "SPEED 4", "DENSITY 8", "DIRECTION 1,1",
                "REVERSE 0,0,10,10", "SHIFT 2,3", "TEMPMAP 5,6,90\"tpl\",", "BAR 1,2,3,4", "BOX 1,2,30,40,2",
                "TEXT 10,10,\"TSS24.BF2\",90,1,2,0,\"标签\"", "BARCODE 10,60,\"EAN13\",48,1,180,2,4,\"690123456789\"",
                "QRCODE 200,60,Q,4,M,0,\"qr\"", "BITMAP 0,0,10,60,1,", "BITMAP 8,8,2,2,4,3,", "PRINT 2,1",
                "FORMFEED", "SELFTEST"), printer.commands);
        assertArrayEquals(bitmap, printer.bitmaps.get(0));
        assertArrayEquals(new byte[] {1, 2, 3}, printer.bitmaps.get(1));
        // The 619-byte bitmap command goes out as 253 + 253 + 113.
        assertTrue(printer.writeSizes.containsAll(Arrays.asList(253, 113)));
        // No single BLE write exceeds 253 bytes.
        assertTrue(printer.writeSizes.stream().allMatch(size -> size <= 253));
    }

    @Test
    public void usbSendsLargeDataIn16KiBPieces() {
        init();
        printer.attachUsb(0x1234, 1, true);
        connect(device(CTPL.Port.USB), 258);
        // 800 dots make 100 bytes per row, so 400 rows are 40000 bytes. With the 21-byte header
        // the command is 40021 bytes, written as 16384 + 16384 + 7253.
        ctpl.bitmap(0, 0, 8 * 100, 400, new byte[40000]);
        int header = "BITMAP 0,0,100,400,1,".length();
        assertEquals(Arrays.asList(16384, 16384, header + 40000 - 32768), printer.writeSizes);
        assertEquals(40000, printer.bitmaps.get(0).length);
    }

    @Test
    public void statusAndFlowControlHoldTheBleQueue() throws Exception {
        init();
        printer.attachBle(MAC);
        connect(device(CTPL.Port.BLE), 256);
        // Status bit 0x04 (no paper) decodes as PaperReady false and holds the BLE queue, so PRINT
        // 1,1 has not arrived after 300 ms. Clearing the bit and sending the status again releases
        // it.
        printer.status = 0x04;
        printer.sendStatus();
        assertEquals("false", reply("PaperReady").get("PaperReady"));
        ctpl.print(1, 1);
        Thread.sleep(300);
        assertFalse(printer.commands.contains("PRINT 1,1"));
        printer.status = 0;
        printer.sendStatus();
        sent("PRINT 1,1");

        // Flow-control frame 6/0x89 with 0 pauses sending and with 1 resumes it, so FORMFEED waits
        // for the second frame.
        printer.send(6, 0x89, new byte[] {0});
        ctpl.formFeed();
        Thread.sleep(300);
        assertFalse(printer.commands.contains("FORMFEED"));
        printer.send(6, 0x89, new byte[] {1});
        sent("FORMFEED");

        // A status frame with a print serial other than 0 is left out of the replies.
        int count = replies.size();
        printer.printSerial = 5;
        printer.sendStatus();
        // The main looper is idled before counting, so a reply posted to it would show up in
        // replies.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, replies.size());
    }

    @Test
    public void aRefusedOrFailedBleWriteKeepsTheQueueGoing() {
        init();
        printer.attachBle(MAC);
        connect(device(CTPL.Port.BLE), 256);
        // Refused while a write is in flight, the command goes out when that write completes, even
        // with an error.
        int[] statuses = {BluetoothGatt.GATT_SUCCESS, 133};
        // Each round holds a write in flight, queues a PRINT and waits until the printer counts
        // that PRINT as refused. It then completes the held write, first with success and then
        // with status 133. In both rounds the refused PRINT still reaches the printer.
        for (int i = 0; i < statuses.length; i++) {
            printer.holdBleWrite();
            int refused = printer.refusedWrites;
            ctpl.print(1, i);
            await(() -> printer.refusedWrites > refused);
            printer.completeBleWrite(statuses[i]);
            sent("PRINT 1," + i);
        }
    }

    @Test
    public void pastTheThresholdBleWritesArePacedByTheWindow() {
        init();
        printer.attachBle(MAC);
        connect(device(CTPL.Port.BLE), 256);
        long start = System.currentTimeMillis();
        // 5000 bytes pass two 2048-byte windows, each followed by a 375 ms pause.
        ctpl.bitmap(0, 0, 8, 5000, new byte[5000]);
        await(() -> printer.bitmaps.size() == 1);
        // Only a lower bound is checked: a 2048-byte window means 5000 bytes cross it at 2048 and
        // 4096, which gives at least two 375 ms pauses, 750 ms in all.
        assertTrue(System.currentTimeMillis() - start >= 2 * 375);
    }
}
