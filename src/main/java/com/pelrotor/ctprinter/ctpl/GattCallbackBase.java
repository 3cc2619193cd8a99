package com.pelrotor.ctprinter.ctpl;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

import java.nio.ByteBuffer;

/** <p>Class GattCallbackBase holds shared state for GATT callbacks.<br>
 */
abstract class GattCallbackBase extends BluetoothGattCallback {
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

  public GattCallbackBase() { }

  protected abstract void onServicesDiscovered(BluetoothGatt gatt);
  protected abstract void onConnectionStateChanged(boolean connected);
  protected abstract void onPairingStateChanged(boolean bluetooth);
  protected abstract void onBondStateChanged(boolean bonded);
  protected abstract void onConnectionLost();

  protected void setDevice(Device device) {
    this.device = device;
  }

  public Device getDevice() { return device; }
}
