/*
 * Abstract base for the BLE GATT callbacks. It holds the link, discovery, timing and
 * write-throttle state that a subclass updates from GATT events. It also declares the steps a
 * subclass supplies: sending the next piece, resetting the counters, and switching the speed,
 * flow-pause and busy flags. The 24 KiB buffer is static, so it outlives any one connection, and
 * HostTestBase clears it between tests.
 */
package com.pelrotor.ctprinter.ctpl;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

import java.nio.ByteBuffer;

/** <p>Class GattCallback holds shared state for GATT callbacks.<br>
 */
abstract class GattCallback extends BluetoothGattCallback {
  /** Shared buffer (24 KiB).<br>
   */
  protected static volatile ByteBuffer buffer = ByteBuffer.allocateDirect(24*1024);

  /**
   * buffer is static, so every instance of every subclass shares the same 24 KiB.
   */
  private volatile Device device = null;
  /**
   * Fields are volatile because GATT callbacks arrive on a binder thread while other threads read
   * them.
   */
  protected volatile long lastActivityTime = 0;
  protected volatile long scanTime = 0;
  protected volatile long timeoutSeconds = 30;
  protected volatile boolean connected = false;
  protected volatile boolean discovering = false;
  protected volatile boolean running = false;

  /** Bytes written in this run, and bytes of the current throttle window. */
  protected volatile long chunkBytes = 0;
  protected volatile long windowBytes = 0;
  /** KiB written back to back before the writes are paced. */
  protected volatile int throttleKb = 0;
  protected volatile boolean highSpeed = false;
  protected volatile boolean flowPaused = false;
  protected volatile boolean statusBusy = false;

  public GattCallback() { }

  protected abstract void sendNext(BluetoothGatt gatt);
  protected abstract void resetCounters();
  protected abstract void setHighSpeed(boolean highSpeed);
  protected abstract void setFlowPaused(boolean flowPaused);
  protected abstract void setStatusBusy(boolean statusBusy);

  /**
   * The device is set here rather than in the constructor, so getDevice returns null until
   * setDevice has been called.
   */
  protected void setDevice(Device device) {
    this.device = device;
  }

  public Device getDevice() { return device; }
}
