/*
 * Drives the library's connect and disconnect through Robolectric's Bluetooth and USB shadows and
 * checks the results it reports. Each test calls init(), attaches the printer on one port and
 * connects. It then ends the link in one way: by the app, by Bluetooth turning off, by USB
 * detaching, or by a GATT or ACL drop. Results are read from connects, whose entries hold a port
 * ordinal at index 0 and a result code at index 1, through last() and connected(). await() waits
 * for results that are reported later, and idling the main looper settles broadcasts that must
 * produce no result at all.
 */
package com.pelrotor.ctprinter.ctpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Test;

/** Refused connects, disconnect and lost links, connection state. */
public class LinkTest extends HostTestBase {

    /**
     * Newest entry of connects. The refusals in the first test are read through it right after
     * each connect call, because they are already recorded when connect returns.
     */
    private int[] last() {
        return connects.get(connects.size() - 1);
    }

    /**
     * Broadcasts ACL_DISCONNECTED with device as the extra, as the system does when a Bluetooth
     * link drops, so a test can pick which device lost its link.
     */
    private void aclLost(BluetoothDevice device) {
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    @Test
    public void connectsThatCannotStartAreRefused() throws Exception {
        init();
        // A null device and a Device with nothing set are both refused as INIT_ERR_PARAM. WIFI and
        // COM below are refused as CONN_ERR_UNSUPPORT.
        ctpl.connect(null);
        assertEquals(Scene.INIT_ERR_PARAM, last()[1]);
        ctpl.connect(new Device());
        assertEquals(Scene.INIT_ERR_PARAM, last()[1]);
        ctpl.connect(device(CTPL.Port.WIFI));
        assertEquals(Scene.CONN_ERR_UNSUPPORT, last()[1]);
        ctpl.connect(device(CTPL.Port.COM));
        assertEquals(Scene.CONN_ERR_UNSUPPORT, last()[1]);

        // An address written with lowercase hex digits is refused with CONN_ERR_PARAM.
        Device lowercase = device(CTPL.Port.BLE);
        lowercase.setBluetoothMacAddr("00:11:22:aa:bb:cc");
        connect(lowercase, Scene.CONN_ERR_PARAM);
        // Without BLUETOOTH_CONNECT the result is CONN_ERR_PERMISSION, and with the adapter off it
        // is CONN_ERR_SYSTEM. Each setting is restored right after, so the later steps start with
        // permission granted and the adapter on.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        connect(device(CTPL.Port.BLE), Scene.CONN_ERR_PERMISSION);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        connect(device(CTPL.Port.SPP), Scene.CONN_ERR_SYSTEM);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        // An unbonded printer keeps the connect in flight until the bond completes.
        BluetoothDevice device = printer.attachSpp(MAC, false, false);
        // While the SPP connect waits for bonding, a second connect is refused as CONN_ERR_BUSY,
        // even though it is for another port.
        ctpl.connect(device(CTPL.Port.SPP));
        ctpl.connect(device(CTPL.Port.BLE));
        assertEquals(Scene.CONN_ERR_BUSY, last()[1]);
        // Completing the bond takes both the new bond state and the ACTION_BOND_STATE_CHANGED
        // broadcast. The held SPP connect then finishes with 257.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        await(() -> connected(CTPL.Port.SPP, 257));
        // Once a link is up, a new connect is refused as CONN_ERR_ALREADY. The report names the
        // port already connected (SPP), not the one asked for (BLE).
        ctpl.connect(device(CTPL.Port.BLE));
        assertEquals(CTPL.Port.SPP.ordinal(), last()[0]);
        assertEquals(Scene.CONN_ERR_ALREADY, last()[1]);
    }

    @Test
    public void appDisconnectClosesEachPort() throws Exception {
        init();
        printer.attachBle(MAC);
        connect(device(CTPL.Port.BLE), 256);
        // Over BLE, disconnect closes the GATT link at once, but CONN_ERR_DISCONNECT is reported
        // later, hence the await.
        ctpl.disconnect();
        assertFalse(shadowOf(printer.getGatt()).isConnected());
        await(() -> connected(CTPL.Port.BLE, Scene.CONN_ERR_DISCONNECT));
        assertFalse(ctpl.isConnected());

        BluetoothDevice sppDevice = printer.attachSpp(MAC, true, false);
        connect(device(CTPL.Port.SPP), 257);
        // Over SPP and USB, code 4 is already recorded when disconnect returns, so no await is
        // needed, unlike BLE, which reports CONN_ERR_DISCONNECT.
        ctpl.disconnect();
        assertFalse(sppDevice.createRfcommSocketToServiceRecord(java.util.UUID.randomUUID()).isConnected());
        assertTrue(connected(CTPL.Port.SPP, 4));
        assertFalse(ctpl.isConnected());

        // The last argument attaches the device with USB permission already granted, so this
        // connect needs no permission request.
        printer.attachUsb(0x1234, 1, true);
        connect(device(CTPL.Port.USB), 258);
        ctpl.disconnect();
        assertTrue(connected(CTPL.Port.USB, 4));
        assertFalse(ctpl.isConnected());
    }

    @Test
    public void bluetoothOffOrUsbDetachedReportsTheLostLink() {
        init();
        printer.attachBle(MAC);
        connect(device(CTPL.Port.BLE), 256);
        // Turning the adapter off ends the BLE link with code 4 instead of the app-disconnect
        // code.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        await(() -> connected(CTPL.Port.BLE, 4));
        assertFalse(ctpl.isConnected());

        UsbDevice usbDevice = printer.attachUsb(0x1234, 1, true);
        connect(device(CTPL.Port.USB), 258);
        // A detach broadcast naming the connected USB device ends that link in the same way.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
        await(() -> connected(CTPL.Port.USB, 4));
        assertFalse(ctpl.isConnected());
    }

    @Test
    public void aLostLinkIsReportedOnceAndOnlyForItsOwnDevice() throws Exception {
        init();
        printer.attachBle(MAC);
        connect(device(CTPL.Port.BLE), 256);
        // Out of range: the link drops with a timeout status.
        BluetoothGatt gatt = printer.getGatt();
        // Calling the library's own GATT callback plays the drop. The loss is reported as 4, and
        // the next assert shows it is not reported as CONN_ERR_SYSTEM as well.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
        await(() -> connected(CTPL.Port.BLE, 4));
        assertFalse(ctpl.isConnected());
        assertFalse(connected(CTPL.Port.BLE, Scene.CONN_ERR_SYSTEM));

        BluetoothDevice sppDevice = printer.attachSpp(MAC, true, false);
        connect(device(CTPL.Port.SPP), 257);
        // An ACL drop for another address is ignored: after the main looper idles, the link is
        // still up. Only the drop for the connected device reports 4.
        aclLost(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ctpl.isConnected());
        aclLost(sppDevice);
        await(() -> connected(CTPL.Port.SPP, 4));

        printer.attachUsb(0x1234, 1, true);
        connect(device(CTPL.Port.USB), 258);
        // Bluetooth turning off leaves a USB link alone: it stays connected and no code 4 is
        // reported for USB.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ctpl.isConnected());
        assertFalse(connected(CTPL.Port.USB, 4));
    }

    @Test
    public void connectionStateNamesTheConnectedPrinter() {
        init();
        assertFalse(ctpl.isConnected());
        assertNull(ctpl.getConnectedAddress());
        printer.attachBle(MAC);
        connect(device(CTPL.Port.BLE), 256);
        assertTrue(ctpl.isConnected());
        assertEquals(MAC, ctpl.getConnectedAddress());
        assertEquals(printer.name, ctpl.getConnectedName());
    }
}
