/*
 * Turns system broadcasts about Bluetooth, USB and Wi-Fi into messages on the Connector
 * singleton's mainHandler. It also drives automatic SPP bonding: while sppPIN is set, each pairing
 * request gets the next PIN, and a bonding device that falls back to no bond is bonded again. A
 * finished bond clears that state and posts INNER_CONTINUE_BOND. createFilter builds the filter
 * the receiver is registered with.
 */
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
import android.util.Log;

import java.nio.charset.StandardCharsets;

/**
 * Monitor system message.
 */
final class ConnectReceiver extends BroadcastReceiver {
    /**
     * Action of the USB permission response.
     */
    public String usbPermissionAction;
    /**
     * These are the PINs to try in order; null turns automatic PIN entry off.
     */
    String[] sppPIN = null;
    /**
     * Only bond-state broadcasts for this address advance or restart the bond.
     */
    public String bondingDeviceAddr = null;
    /**
     * This is the index of the next PIN in sppPIN and the count of PINs already sent; it is reset
     * to 0 only on a successful bond.
     */
    public int bondRetryTimes = 0;

    @SuppressLint("MissingPermission")
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Connector connecter = Connector.getInstance();

        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            // The disconnected device is sent as the message object, so the handler can tell which
            // link dropped.
            connecter.mainHandler.obtainMessage(7, intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)).sendToTarget();
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // The default of -1 matches no adapter state, so a missing extra is ignored; only the
            // switch to off is reported.
            int blueToothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            if (BluetoothAdapter.STATE_OFF == blueToothState) {
                connecter.mainHandler.sendEmptyMessage(6);
            }
        } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            // Nothing to do on attach
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            // This is posted for any detached USB device; which device left is not checked.
            connecter.mainHandler.sendEmptyMessage(5);
        } else if (usbPermissionAction.equals(action)) {
            // The USB permission action that the filter registers.
            boolean status = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            if (status) {
                connecter.mainHandler.sendEmptyMessage(Scene.INNER_CONTINUE_BOND);
            } else {
                connecter.mainHandler.sendEmptyMessage(Scene.INNER_ERR_BOND);
            }
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            int preWifiState = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, 0);
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
            // Both extras default to 0, so an intent without them, or one repeating the same
            // state, is dropped.
            if (preWifiState == wifiState) {
                return;
            }
            if (WifiManager.WIFI_STATE_DISABLED == wifiState) {
                connecter.mainHandler.sendEmptyMessage(8);
            }
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            NetworkInfo networkInfo = null;
            if (parcelableExtra instanceof NetworkInfo) {
                networkInfo = (NetworkInfo) parcelableExtra;
            }
            if (null == networkInfo) {
                return;
            }
            boolean isWifiChange = (ConnectivityManager.TYPE_WIFI == networkInfo.getType());
            boolean isOpened = (networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED);
            boolean isClosed = (networkInfo.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED);
            // Only Wi-Fi networks that reached CONNECTED or DISCONNECTED get past this check, and
            // a connect then posts nothing.
            if (!isWifiChange || !(isOpened || isClosed)) {
                return;
            }
            if (isClosed) {
                connecter.mainHandler.sendEmptyMessage(9);
            }
        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            BluetoothDevice stateChangeDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // On SDK levels above R, reading the bond state and address needs the
            // BLUETOOTH_CONNECT runtime permission. Without it, every bond-state broadcast, for
            // any device, is reported as a bond error.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R
                    && context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                connecter.mainHandler.sendEmptyMessage(Scene.INNER_ERR_BOND);
                return;
            }
            // Success counts only for the device being bonded; the state is reset so a later bond
            // starts again from the first PIN.
            if (stateChangeDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                if (stateChangeDevice.getAddress().equals(bondingDeviceAddr)) {
                    bondingDeviceAddr = null;
                    sppPIN = null;
                    bondRetryTimes = 0;
                    connecter.mainHandler.sendEmptyMessage(Scene.INNER_CONTINUE_BOND);
                }
            } else if (null != sppPIN) {
                if (stateChangeDevice.getAddress().equals(bondingDeviceAddr)) {
                    // Bond failed with the last PIN, start bonding again
                    if (stateChangeDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                        // Bonding again means the next pairing request takes the next PIN; changes
                        // to BOND_BONDING pass through untouched.
                        stateChangeDevice.createBond();
                    }
                }
            }
        } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
            Log.d("CTPL", "ACTION_PAIRING_REQUEST pinCount=" + (sppPIN == null ? 0 : sppPIN.length) + ",bondRetry=" + bondRetryTimes);
            if (null != sppPIN) {
                // With the default PINs, the first request uses "0000" and the second "1234". A
                // third request finds the list used up, clears it and sends code 1.
                if (bondRetryTimes < sppPIN.length) {
                    // The pairing request is an ordered broadcast, and the filter's high priority
                    // lets this receiver see it first, so aborting it keeps lower-priority
                    // receivers from getting it.
                    abortBroadcast();
                    BluetoothDevice mBluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R
                            && context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        connecter.mainHandler.sendEmptyMessage(Scene.INNER_ERR_BOND);
                        return;
                    }
                    // The index moves on only after setPin, so a permission failure above does not
                    // use up a PIN.
                    mBluetoothDevice.setPin(sppPIN[bondRetryTimes].getBytes(StandardCharsets.UTF_8));
                    bondRetryTimes++;
                } else {
                    // bondingDeviceAddr and bondRetryTimes keep their values, so whoever starts
                    // the next bond must reset them; with sppPIN null, later BOND_NONE events no
                    // longer restart bonding.
                    sppPIN = null;
                    connecter.mainHandler.sendEmptyMessage(Scene.INNER_ERR_BOND);
                }
            }
        }
    }

    /**
     * Instances must be built with the permission action, because onReceive calls equals on it for
     * every broadcast that reaches that branch.
     */
    private ConnectReceiver() {

    }

    public ConnectReceiver(String usbPermissionAction) {
        this.usbPermissionAction = usbPermissionAction;
    }

    /**
     * needAutoBond decides whether pairing requests are delivered at all; without it, the PIN
     * branch in onReceive never runs.
     */
    public IntentFilter createFilter(boolean needAutoBond) {
        IntentFilter filter = new IntentFilter();
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        if (needAutoBond) {
            filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        }
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(usbPermissionAction);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        return filter;
    }
}
