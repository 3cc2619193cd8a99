package com.pelrotor.ctprinter.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the label printer, a device that is not rebuilt here. It attaches to Robolectric's
 * shadows as the far end of each port: over BLE a GATT service with a write and a notify
 * characteristic, over SPP the RFCOMM socket's streams, over USB a device whose interface 0 holds a
 * bulk IN and a bulk OUT endpoint (with PrinterUsbConnection). It splits the 0xDD frames out of what
 * it receives and keeps the text commands in order; it answers each framed request {scope, op} with
 * {scope, op | 0x80}, built from its own fields, and takes firmware and font images chunk by chunk.
 */
public final class PrinterStandIn {
    public static final UUID SERVICE_UUID = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    private static final UUID CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final Charset GB2312 = Charset.forName("GB2312");

    /** The printer on the USB port, for PrinterUsbConnection. */
    static volatile PrinterStandIn usbAttached;

    // The printer's own state.
    public String name = "Label Printer";
    public String model = "LP-2054";
    public String serialNumber = "SN2054-0001";
    public String firmwareVersion = "2.1.7";
    public String hardwareVersion = "HW1.20";
    public int dpi = 0;
    public int supportCompress = 1;
    public int maxWidthMm = 54;
    public int maxHeightMm = 300;
    public int alignment = 1;
    public int printMode = 0;
    public int paperType = 0;
    public int memoryPrint = 0;
    public int autoShutdown = 30;
    public int density = 8;
    public int speed = 4;
    public int battery = 87;
    public int offsetX = 0;
    public int offsetY = 0;
    public boolean bleFlowControl = true;
    /** Status bits of frame 1/0x81: 0x01 cover open, 0x04 no paper, 0x10 paused, 0x80 overheated. */
    public int status = 0;
    public int printSerial = 0;
    public int upgradeChunkSize = 64;
    public int resets = 0;
    /** GATT status the BLE link answers a connect with; anything but 0 is a failing link. */
    public int bleLinkStatus = BluetoothGatt.GATT_SUCCESS;
    /** The BLE link drops right after it is set up, before discovery. */
    public boolean bleDropsDuringSetup = false;
    /** Writes the BLE link refused while a write was in flight. */
    public volatile int refusedWrites = 0;

    // What it received.
    public final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    public final List<byte[]> bitmaps = Collections.synchronizedList(new ArrayList<>());
    /** Sizes of the single writes that reached it. */
    public final List<Integer> writeSizes = Collections.synchronizedList(new ArrayList<>());
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    public final ByteArrayOutputStream font = new ByteArrayOutputStream();

    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final LinkedBlockingQueue<byte[]> usbReplies = new LinkedBlockingQueue<>();
    private volatile ReplyPort replyPort;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCharacteristic writeCharacteristic;
    private volatile boolean writeInFlight;

    /** A framed request as the printer received it. */
    public static final class Request {
        public final int scope;
        public final int op;
        public final byte[] content;

        Request(int scope, int op, byte[] content) {
            this.scope = scope;
            this.op = op;
            this.content = content;
        }
    }

    private interface ReplyPort {
        void send(byte[] frame) throws IOException;
    }

    //-- ports

    /**
     * Offers the GATT service when the library connects to mac, and answers the link.
     */
    public BluetoothDevice attachBle(String mac) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
            BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY_UUID,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            notify.addDescriptor(new BluetoothGattDescriptor(CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
            // ShadowBluetoothGatt keeps only the latest write, so the characteristic itself hands
            // every value to the printer.
            BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
                @Override
                public boolean setValue(byte[] value) {
                    if (writeInFlight) {
                        refusedWrites++;
                    } else {
                        receive(value);
                    }
                    return super.setValue(value);
                }
            };
            service.addCharacteristic(write);
            service.addCharacteristic(notify);
            shadowGatt.addDiscoverableService(service);
            shadowGatt.allowCharacteristicNotification(notify);
            BluetoothGattCallback callback = shadowGatt.getGattCallback();
            gatt = newGatt;
            writeCharacteristic = write;
            replyPort = frame -> {
                notify.setValue(frame);
                callback.onCharacteristicChanged(newGatt, notify);
            };
            if (bleLinkStatus != BluetoothGatt.GATT_SUCCESS) {
                callback.onConnectionStateChange(newGatt, bleLinkStatus, BluetoothProfile.STATE_DISCONNECTED);
            } else if (bleDropsDuringSetup) {
                callback.onConnectionStateChange(newGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
            } else {
                newGatt.connect();
            }
        });
        return device;
    }

    /**
     * Takes the RFCOMM socket's output and feeds its input. With refuse, the socket won't connect.
     */
    public BluetoothDevice attachSpp(String mac, boolean bonded, boolean refuse) throws IOException {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        shadowOf(socket).setOutputStream(new PipedOutputStream() {
            @Override
            public void write(int b) {
                receive(new byte[] {(byte) b});
            }

            @Override
            public void write(byte[] b, int off, int len) {
                receive(Arrays.copyOfRange(b, off, off + len));
            }

            @Override
            public void flush() { }
        });
        OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        replyPort = frame -> {
            feeder.write(frame);
            feeder.flush();
        };
        if (refuse) {
            socket.close();
        }
        return device;
    }

    /**
     * Attaches a USB device with interface 0 holding a bulk IN and a bulk OUT endpoint.
     */
    public UsbDevice attachUsb(int vendorId, int productId, boolean permission) {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        usbInterface.setEndpoints(new UsbEndpoint[] {in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/00" + (productId & 7), vendorId, productId,
                0, 0, 0, "Stand-in", name, "1.0", new UsbConfiguration[] {configuration}, serialNumber,
                false, false, false, false, false).build(new IUsbSerialReader.Default() {
                    @Override
                    public String getSerial(String packageName) {
                        return serialNumber;
                    }
                });
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permission);
        usbAttached = this;
        replyPort = usbReplies::add;
        return device;
    }

    /**
     * Fills buffer with reply bytes, waiting up to timeout ms; -1 when there are none.
     */
    int readUsbReply(byte[] buffer, int length, int timeout) {
        try {
            byte[] reply = usbReplies.poll(timeout, TimeUnit.MILLISECONDS);
            if (reply == null) {
                return -1;
            }
            int count = Math.min(length, reply.length);
            System.arraycopy(reply, 0, buffer, 0, count);
            return count;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    /** Plays a BLE write still in flight: the link refuses further writes until it completes. */
    public void holdBleWrite() {
        writeInFlight = true;
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
    }

    /** The write in flight completes with status, and the library's callback hears of it. */
    public void completeBleWrite(int status) {
        writeInFlight = false;
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        shadowOf(gatt).getGattCallback().onCharacteristicWrite(gatt, writeCharacteristic, status);
    }

    //-- frames the printer sends by itself

    public void sendStatus() throws IOException {
        send(1, 0x81, new byte[] {(byte) status, 0, 0, 0, (byte) (0x80 | (printSerial >> 8)), (byte) printSerial});
    }

    /**
     * Sends a frame of its own, such as flow control 6/0x89 (0 pauses the sender, 1 resumes it).
     */
    public void send(int scope, int op, byte[] content) throws IOException {
        reply(0, scope, op, content);
    }

    //-- receiving

    /**
     * Everything the library sends arrives here, in pieces of any size.
     */
    public synchronized void receive(byte[] data) {
        writeSizes.add(data.length);
        pending.write(data, 0, data.length);
        byte[] bytes = pending.toByteArray();
        int position = 0;
        while (position < bytes.length) {
            int used = bytes[position] == (byte) 0xDD ? takeFrame(bytes, position) : takeText(bytes, position);
            if (used == 0) {
                break;
            }
            position += used;
        }
        pending.reset();
        pending.write(bytes, position, bytes.length - position);
    }

    /** The commands as one label text, each on its own line. */
    public String label() {
        synchronized (commands) {
            return String.join("\n", commands);
        }
    }

    private int takeFrame(byte[] bytes, int start) {
        if (bytes.length - start < 8) {
            return 0;
        }
        int length = ((bytes[start + 4] & 0xFF) << 8) | (bytes[start + 5] & 0xFF);
        int end = start + 7 + length;
        if (end >= bytes.length) {
            return 0;
        }
        byte crc = crc8(Arrays.copyOfRange(bytes, start + 1, start + 6 + length));
        if (bytes[end] == (byte) 0xDD && bytes[end - 1] == crc) {
            answer(bytes[start + 1], bytes[start + 2] & 0xFF, bytes[start + 3] & 0xFF,
                    Arrays.copyOfRange(bytes, start + 6, start + 6 + length));
        }
        return end + 1 - start;
    }

    private int takeText(byte[] bytes, int start) {
        String head = new String(bytes, start, Math.min(bytes.length - start, 64), GB2312);
        if (head.startsWith("BITMAP ")) {
            // BITMAP x,y,widthBytes,height,mode,[length,]data
            String[] fields = head.substring(7).split(",", -1);
            if (fields.length < 6) {
                return 0;
            }
            int mode = Integer.parseInt(fields[4]);
            int headerFields = mode == 1 ? 5 : 6;
            if (fields.length <= headerFields) {
                return 0;
            }
            int dataLength = mode == 1 ? Integer.parseInt(fields[2]) * Integer.parseInt(fields[3]) : Integer.parseInt(fields[5]);
            String header = "BITMAP " + String.join(",", Arrays.copyOf(fields, headerFields)) + ",";
            int headerLength = header.getBytes(GB2312).length;
            if (bytes.length - start < headerLength + dataLength) {
                return 0;
            }
            commands.add(header);
            bitmaps.add(Arrays.copyOfRange(bytes, start + headerLength, start + headerLength + dataLength));
            return headerLength + dataLength;
        }
        int end;
        if (head.startsWith("TEMPMAP ")) {
            // TEMPMAP x,y,rotation"name", has no line end: it ends with the comma after the name.
            int quote = indexOf(bytes, new byte[] {'"'}, start);
            end = quote < 0 ? -1 : indexOf(bytes, new byte[] {'"', ','}, quote + 1);
        } else {
            end = indexOf(bytes, new byte[] {'\r', '\n'}, start);
        }
        if (end < 0) {
            return 0;
        }
        int length = head.startsWith("TEMPMAP ") ? end + 2 - start : end - start;
        commands.add(new String(bytes, start, length, GB2312));
        return end + 2 - start;
    }

    private static int indexOf(byte[] bytes, byte[] target, int from) {
        for (int i = from; i + target.length <= bytes.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(bytes, i, i + target.length), target)) {
                return i;
            }
        }
        return -1;
    }

    private void answer(byte sequence, int scope, int op, byte[] content) {
        requests.add(new Request(scope, op, content));
        byte[] reply = null;
        switch (scope << 8 | op) {
            case 0x0101:
                reply = new byte[] {(byte) status, 0, 0, 0, (byte) (0x80 | (printSerial >> 8)), (byte) printSerial};
                break;
            case 0x0202:
                firmware.reset();
                reply = new byte[] {(byte) (upgradeChunkSize >> 8), (byte) upgradeChunkSize};
                break;
            case 0x0203:
                firmware.write(content, 0, content.length);
                reply = new byte[] {0};
                break;
            case 0x0204:
                reply = new byte[] {(byte) (content.length == 1 && content[0] == crc8(firmware.toByteArray()) ? 0 : 1)};
                break;
            case 0x0211:
                font.reset();
                reply = new byte[] {(byte) (upgradeChunkSize >> 8), (byte) upgradeChunkSize};
                break;
            case 0x0212:
                font.write(content, 0, content.length);
                reply = new byte[] {0};
                break;
            case 0x0213:
                reply = new byte[] {(byte) (content.length == 1 && content[0] == crc8(font.toByteArray()) ? 0 : 1)};
                break;
            case 0x0402:
                reply = padded(model, 48);
                break;
            case 0x0502:
                reply = new byte[] {(byte) density};
                break;
            case 0x0503:
                reply = new byte[] {(byte) (speed >> 8), (byte) speed};
                break;
            case 0x0504:
                reply = padded(firmwareVersion, 48);
                reply[44] = (byte) (bleFlowControl ? 0x20 : 0);
                break;
            case 0x0506:
                reply = new byte[] {(byte) battery};
                break;
            case 0x0507:
                memoryPrint = content.length == 1 ? content[0] : memoryPrint;
                reply = new byte[] {(byte) memoryPrint};
                break;
            case 0x0511:
                paperType = content.length == 1 ? content[0] : paperType;
                reply = new byte[] {(byte) paperType};
                break;
            case 0x0512:
                autoShutdown = content.length == 1 ? content[0] & 0xFF : autoShutdown;
                reply = new byte[] {(byte) autoShutdown};
                break;
            case 0x0531:
                resets++;
                reply = new byte[] {1};
                break;
            case 0x0533:
                reply = hardwareVersion.getBytes(GB2312);
                break;
            case 0x0534:
                printMode = content.length == 1 ? content[0] : printMode;
                reply = new byte[] {(byte) printMode};
                break;
            case 0x0535:
                reply = new byte[] {(byte) supportCompress};
                break;
            case 0x0602:
                // Model fields 1 to 9: model 16, dpi, compress, two colour, cutter, carbon, max
                // width, max height (2), alignment.
                reply = concat(new byte[] {1, 9}, padded(model, 16), new byte[] {(byte) dpi, (byte) supportCompress, 0, 0, 0,
                        (byte) maxWidthMm, (byte) (maxHeightMm >> 8), (byte) maxHeightMm, (byte) alignment});
                break;
            case 0x0603:
                // Setting fields 1 to 12: function status (4), paper type, gap, feed offset, density,
                // speed (2), direction, y offset, x offset, calibration, auto shutdown, memory idle (4).
                reply = concat(new byte[] {1, 12, 0, 0, (byte) memoryPrint, (byte) status, (byte) paperType, 2, 0,
                        (byte) density, (byte) (speed >> 8), (byte) speed, 0, (byte) offsetY, (byte) offsetX, 0,
                        (byte) autoShutdown}, new byte[] {0, 1, 0, 0});
                break;
            case 0x0604:
                // Status fields 1 to 5: print mode, serial number 48, firmware 16, hardware 6, battery.
                reply = concat(new byte[] {1, 5, (byte) printMode}, padded(serialNumber, 48), padded(firmwareVersion, 16),
                        padded(hardwareVersion, 6), new byte[] {(byte) battery});
                break;
            case 0x0608:
                if (content.length == 4) {
                    offsetX = ((content[0] & 0xFF) << 8) | (content[1] & 0xFF);
                    offsetY = ((content[2] & 0xFF) << 8) | (content[3] & 0xFF);
                }
                reply = new byte[] {(byte) (offsetX >> 8), (byte) offsetX, (byte) (offsetY >> 8), (byte) offsetY};
                break;
            default:
                break;
        }
        if (reply != null) {
            try {
                reply(sequence, scope, op | 0x80, reply);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void reply(int sequence, int scope, int op, byte[] content) throws IOException {
        byte[] frame = new byte[content.length + 8];
        frame[0] = (byte) 0xDD;
        frame[1] = (byte) sequence;
        frame[2] = (byte) scope;
        frame[3] = (byte) op;
        frame[4] = (byte) (content.length >> 8);
        frame[5] = (byte) content.length;
        System.arraycopy(content, 0, frame, 6, content.length);
        frame[frame.length - 2] = crc8(Arrays.copyOfRange(frame, 1, frame.length - 2));
        frame[frame.length - 1] = (byte) 0xDD;
        ReplyPort port = replyPort;
        if (port != null) {
            port.send(frame);
        }
    }

    private static byte[] padded(String text, int size) {
        return Arrays.copyOf(text.getBytes(GB2312), size);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /** CRC-8, polynomial x^8 + x^2 + x + 1, start 0, most significant bit first. */
    static byte crc8(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return (byte) crc;
    }
}
