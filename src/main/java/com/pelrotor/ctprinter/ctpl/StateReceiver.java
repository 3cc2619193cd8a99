package com.pelrotor.ctprinter.ctpl;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;

/** Handles system broadcast messages of Bluetooth, USB and Wifi state changes.<br>
 * Some state changes are handled directly, some trigger messages that are posted to mainHandler.<br>
 * @see Connector#getInstance */
final class StateReceiver extends BroadcastReceiver {
  /**
   * Action string of the USB permission reply; buildFilter registers it, so the reply is delivered
   * only if it matches what the permission request used.
   */
  public String filterAction;      // USB permission broadcast action
  String[] pins = null;            // Pairing pins, tried one after another on pairing requests
  public String pairingAddress = null;  // MAC address of printer waiting for pairing, null if we're not waiting
  public int pinIndex = 0;         // Next pin to check.

  private StateReceiver() { }

  public StateReceiver(String receiveAction) {
    this.filterAction = receiveAction;
  }

  /** Create IntentFilter for all known connection events.
   * @param pairing If true, add BluetoothDevice.ACTION_PAIRING_REQUEST
   * @return new IntentFilter
   */
  public IntentFilter buildFilter(final boolean pairing) {
    final IntentFilter intentFilter = new IntentFilter();
    // High priority puts this receiver ahead of lower-priority receivers of ordered broadcasts,
    // which is what lets abortBroadcast in onReceive keep them from seeing a pairing request.
    intentFilter.setPriority(1000);

    if (pairing)
      intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
    intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
    intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
    intentFilter.addAction(filterAction);
    intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

    return intentFilter;
  }

  /** Handle broadcast intent
   * @param context Context from broadcast
   * @param intent Intent from broadcast
   */
  @SuppressLint("MissingPermission")
  @Override
  public void onReceive(final Context context, final Intent intent) {
    final String action = intent.getAction();
    BluetoothDevice remoteDevice;
    // Only a USB permission reply whose action equals this string is handled, so filterAction must
    // be built the same way or grant and denial are dropped.
    final String USB_PERMISSION_GRANTED = context.getPackageName() + ".usb_permission_resp";

    final Connector def = Connector.getInstance();
    // Without a connector or handler every event is ignored, and pairing requests are not aborted,
    // so the normal pairing dialog appears.
    if (def == null || def.mainHandler == null) return;

    if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
      def.mainHandler.sendEmptyMessage(7);
    else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
      // -1 when the extra is missing; only STATE_OFF posts a message.
      final int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
      if (BluetoothAdapter.STATE_OFF == bluetoothState)
        def.mainHandler.sendEmptyMessage(6);
    }
    else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
      return;
    else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
      def.mainHandler.sendEmptyMessage(5);
    else if (USB_PERMISSION_GRANTED.equals(action)) {
      if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
        def.mainHandler.sendEmptyMessage(0);
      }
      else {
        def.mainHandler.sendEmptyMessage(1);
      }
    }
    else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
      // Both default to 0 when missing, so an intent without either extra compares equal and is
      // ignored.
      int oldState = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, 0);
      int newState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);

      if (oldState == newState)
        return;
      if (WifiManager.WIFI_STATE_DISABLED == newState)
        def.mainHandler.sendEmptyMessage(8);
    }
    else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
      NetworkInfo info = null;
      boolean wifi, connected, disconnected;

      Parcelable extra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
      if (extra instanceof NetworkInfo)
        info = (NetworkInfo) extra;
      // Extra missing or of another type: nothing to report.
      if (info == null) return;
      wifi = (ConnectivityManager.TYPE_WIFI == info.getType());
      connected = (info.getDetailedState() == NetworkInfo.DetailedState.CONNECTED);
      disconnected = (info.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED);
      // Only wifi networks reaching CONNECTED or DISCONNECTED pass; of those, only DISCONNECTED
      // posts a message.
      if (!wifi || (!connected && !disconnected))
        return;
      if (disconnected)
        def.mainHandler.sendEmptyMessage(9);
    }
    else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
      BluetoothDevice device;
      // Observe bond progress
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // Handle insufficient permissions
        if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
          // From Android 12 on, reading the bond state needs BLUETOOTH_CONNECT, so its absence is
          // reported as message 1 instead.
          def.mainHandler.sendEmptyMessage(1);
          return;
        }
      }
      device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
      if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
        // Pairing successful
        if (device.getAddress().equals(pairingAddress)) {
          // Clearing all three ends the pin sequence, so later pairing requests pass through to
          // other receivers untouched.
          pairingAddress = null;  // Pairing successful, clear address
          pins = null;
          pinIndex = 0;
          def.mainHandler.sendEmptyMessage(0);
          return;
        }
      }
      else {
        // Bond state is something else than BONDED.
        // Bond again if pins are pending for this device
        if (pins == null)
          return;  // No pins, just wait for pairing
        // Check if this is our current pair progress
        if (device.getAddress().equals(pairingAddress)) {
          // Trigger bond progress
          if (device.getBondState() == BluetoothDevice.BOND_NONE)
            device.createBond();
        }
      }
    }
    else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
      // No pin sequence active: the request continues to other receivers.
      if (pins == null)
        return;
      // Each pairing request uses up one pin. Once all have been tried, message 1 is posted and
      // the request is not aborted.
      if (pinIndex < pins.length) {
        abortBroadcast();  // Don't show the pairing dialog
        remoteDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          // Handle insufficient permissions
          if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            def.mainHandler.sendEmptyMessage(1);
            return;
          }
        }
        // Pins are sent as UTF-8 bytes. pinIndex moves on only after setPin, so a permission
        // failure does not use up a pin.
        remoteDevice.setPin(pins[pinIndex].getBytes(StandardCharsets.UTF_8));
        ++pinIndex;
      }
      else {
        def.mainHandler.sendEmptyMessage(1);
      }
    }
  }
}
