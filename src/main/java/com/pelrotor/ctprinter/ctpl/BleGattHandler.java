package com.pelrotor.ctprinter.ctpl;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

import java.nio.ByteBuffer;

/**
 * Base handler for BLE GATT events.
 * Subclasses implement sending of the queued data.
 */
abstract class BleGattHandler extends BluetoothGattCallback {
    /**
     * Shared direct buffer for data passed over BLE.
     */
    protected static volatile ByteBuffer dataCache = ByteBuffer.allocateDirect(24576);
    /**
     * Volatile so that a device set from one thread is seen by GATT callbacks, which Android
     * delivers on a different thread.
     */
    private volatile Device connectingDevice = null;

    public BleGattHandler() {}

    protected void setConnectingDevice(final Device d) {
        this.connectingDevice = d;
    }

    public Device getConnectingDevice() {
        return connectingDevice;
    }

    /**
     * Called with the live GATT connection whenever queued data should be written out.
     */
    protected abstract void sendingDataQueue(final BluetoothGatt gatt);
}
