/*
 * Holds one printer's identity, its addressing for Bluetooth classic, BLE, USB and Wi-Fi, and the
 * live link handles and send state for whichever link is open. The public setters fill in the
 * address fields, while the handles, queue and flags are package-private for code in this package
 * to set. Most fields are volatile, so a write on one thread is seen by reads on others; the three
 * BLE UUID strings are not.
 */
package com.pelrotor.ctprinter.ctpl;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class Device {
    private volatile String name;
    private volatile String model;

    volatile CTPL.Port port;

    volatile String bluetoothMacAddr;
    String bleServiceUuid;
    String bleWriteUuid;
    String bleReadUuid;

    /**
     * Both USB ids stay at -1 until their setters are called; copy carries over whatever value is
     * held.
     */
    volatile int usbVendorId = -1;
    volatile int usbProductId = -1;

    private volatile String wifiAddr;
    volatile int wifiPort;

    /**
     * Starts at 20 bytes; copy keeps whatever value is current at the time.
     */
    volatile int blePayloadSize = 20;


    volatile Long lastActiveTime;

    volatile boolean busy = false;
    /**
     * Stays null unless created; copy never carries over entries from the source.
     */
    volatile List<byte[]> dataQueue;

    volatile BluetoothGatt bluetoothGatt;
    volatile BluetoothGattCharacteristic gattWriteCharacteristic;
    volatile BluetoothGattCharacteristic gattReadCharacteristic;

    volatile UsbEndpoint usbEndpointOut;
    volatile UsbEndpoint usbEndpointIn;

    volatile boolean sending = false;
    /**
     * Starts from the shared PrinterConstants value, and copy carries over the current count
     * rather than resetting it.
     */
    public volatile int retryCount = PrinterConstants.retryCount;

    volatile BluetoothSocket bluetoothSocket;

    volatile UsbDeviceConnection usbConnection;

    /**
     * 复制一个除dataQueue以外的新设备
     */
    public Device copy(boolean withQueue) {
        // Every handle (GATT and its characteristics, USB endpoints and connection, socket) is
        // copied by reference, so both devices share the same link objects.
        Device device = new Device();
        device.port = this.port;
        device.name = this.name;
        device.model = this.model;

        device.bluetoothMacAddr = this.bluetoothMacAddr;
        device.bleServiceUuid = this.bleServiceUuid;
        device.bleWriteUuid = this.bleWriteUuid;
        device.bleReadUuid = this.bleReadUuid;
        device.blePayloadSize = this.blePayloadSize;

        device.usbVendorId = this.usbVendorId;
        device.usbProductId = this.usbProductId;
        device.usbEndpointOut = this.usbEndpointOut;
        device.usbEndpointIn = this.usbEndpointIn;
        device.usbConnection = this.usbConnection;

        device.wifiAddr = this.wifiAddr;
        device.wifiPort = this.wifiPort;

        // The copy always starts with nothing being sent, even though it holds the same link handles.
        device.sending = false;
        device.lastActiveTime = this.lastActiveTime;
        device.busy=this.busy;

        // With withQueue false the copy's dataQueue stays null; with true it gets a fresh, empty,
        // synchronized LinkedList.
        if (withQueue) {
            device.dataQueue = Collections.synchronizedList(new LinkedList<byte[]>());
        }

        device.retryCount = this.retryCount;

        device.bluetoothGatt = this.bluetoothGatt;
        device.gattWriteCharacteristic = this.gattWriteCharacteristic;
        device.gattReadCharacteristic = this.gattReadCharacteristic;

        device.bluetoothSocket = this.bluetoothSocket;
        return device;
    }

    public void setPort(CTPL.Port port) {
        this.port = port;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBluetoothMacAddr(String bluetoothMacAddr) {
        this.bluetoothMacAddr = bluetoothMacAddr;
    }

    public void setBleServiceUUID(String uuid) {
        this.bleServiceUuid = uuid;
    }

    public void setBleWriteUUID(String uuid) {
        this.bleWriteUuid = uuid;
    }

    public void setBleReadUUID(String uuid) {
        this.bleReadUuid = uuid;
    }

    public void setUsbDeviceVendorId(int usbVendorId) {
        this.usbVendorId = usbVendorId;
    }

    public void setUsbDeviceProductId(int usbProductId) {
        this.usbProductId = usbProductId;
    }

    public String getBluetoothMacAddr() {
        return this.bluetoothMacAddr;
    }

    public void setWifiAddr(String wifiAddr) {
        this.wifiAddr = wifiAddr;
    }

    public void setWifiPort(int wifiPort) {
        this.wifiPort = wifiPort;
    }
}
