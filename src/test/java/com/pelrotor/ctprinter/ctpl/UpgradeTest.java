/*
 * Checks firmware and font upgrades over BLE, and ByteUtils.chunk. The printer answers the start
 * request with its upgradeChunkSize of 64, collects each chunk and answers the closing CRC with a
 * verdict. The tests compare what it collected with the image, and read the progress, chunk-size
 * and verdict entries from replies.
 */
package com.pelrotor.ctprinter.ctpl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import ctpl.util.ByteUtils;

/** Firmware and font upgrade. */
public class UpgradeTest extends HostTestBase {

    /**
     * Each byte is i*7+3, so neighbouring bytes always differ by 7, and a chunk sent out of place
     * fails the array compare.
     */
    private static byte[] image(int length) {
        byte[] image = new byte[length];
        for (int i = 0; i < length; i++) {
            image[i] = (byte) (i * 7 + 3);
        }
        return image;
    }

    /**
     * Collects every value of key across all replies in arrival order. It holds the replies lock
     * because replies can be added while they are read.
     */
    private List<String> values(String key) {
        List<String> values = new ArrayList<>();
        synchronized (replies) {
            replies.stream().filter(map -> map.containsKey(key)).forEach(map -> values.add(map.get(key)));
        }
        return values;
    }

    private void connectBle() {
        init();
        printer.attachBle(MAC);
        connect(device(CTPL.Port.BLE), 256);
    }

    @Test
    public void firmwareGoesOutChunkByChunkThenItsCrc() {
        connectBle();
        byte[] image = image(150);
        ctpl.upgradeFirmware(image);
        assertEquals("true", reply("OTA").get("OTA"));
        assertArrayEquals(image, printer.firmware.toByteArray());
        // 150 bytes at 64 per chunk make 3 chunks (64, 64, 22), giving progress 0/3 to 2/3, and
        // the chunk size is reported once.
        assertEquals(List.of("0/3", "1/3", "2/3"), values("OTAProgress"));
        assertEquals(List.of("64"), values("OTAPackage"));
    }

    @Test
    public void fontGoesOutChunkByChunkThenItsCrc() {
        connectBle();
        byte[] font = image(200);
        ctpl.upgradeFont(font);
        assertEquals("true", reply("OTA-Font").get("OTA-Font"));
        assertArrayEquals(font, printer.font.toByteArray());
        // 200 bytes make 4 chunks (64, 64, 64, 8).
        assertEquals(List.of("0/4", "1/4", "2/4", "3/4"), values("OTAFontProgress"));
        assertEquals(List.of("64"), values("OTAFontPackage"));
    }

    @Test
    public void aFailedVerdictIsFalseAndAnEmptyImageSendsNoChunk() throws Exception {
        connectBle();
        // Verdict frames sent unasked with content 1 decode as false, for both firmware and font.
        printer.send(2, 0x84, new byte[] {1});
        printer.send(2, 0x93, new byte[] {1});
        assertEquals("false", reply("OTA").get("OTA"));
        assertEquals("false", reply("OTA-Font").get("OTA-Font"));

        // An empty image still sends the start request and gets OTAPackage back, but no chunk
        // follows. That leaves a single request, with otaChunkSize back at -1 and otaData null.
        ctpl.upgradeFirmware(new byte[0]);
        reply("OTAPackage");
        assertEquals(1, printer.requests.size());
        assertEquals(-1, Connector.otaChunkSize);
        assertNull(Connector.otaData);
    }

    @Test
    public void chunksEndWithTheTailAndNothingPastIt() {
        // chunk(data, index, size) gives the index-th slice of size bytes. For 10 bytes and size
        // 4, index 2 is the 2-byte tail and index 3 is past the end, so null. For 8 bytes, index 2
        // is an empty array. A single chunk covering the whole input is the same array, not a
        // copy.
        byte[] data = image(10);
        assertArrayEquals(new byte[] {data[8], data[9]}, ByteUtils.chunk(data, 2, 4));
        assertNull(ByteUtils.chunk(data, 3, 4));
        assertEquals(0, ByteUtils.chunk(image(8), 2, 4).length);
        assertSame(data, ByteUtils.chunk(data, 0, 16));
        assertNull(ByteUtils.chunk(data, 1, 16));
    }
}
