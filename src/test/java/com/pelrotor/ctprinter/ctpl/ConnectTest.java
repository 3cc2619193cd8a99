package com.pelrotor.ctprinter.ctpl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.pelrotor.ctprinter.stubs.PrinterStandIn;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Connecting over BLE, SPP and USB, and the rules that connecting rests on. */
@Config(shadows = HostUsbManager.class)
public class ConnectTest extends HostTestBase {

    /**
     * The shadow's bond state is set before the broadcast, so code reading the device on
     * ACTION_BOND_STATE_CHANGED sees the new value.
     */
    private void bondStateChanged(BluetoothDevice device, int state) {
        shadowOf(device).setBondState(state);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /**
     * Idling the main looper runs the receivers before the caller checks the PIN.
     */
    private void pairingRequest(BluetoothDevice device) {
        app.sendOrderedBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, device), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bleConnectsWithMtuServicesAndNotifications() {
        init();
        printer.attachBle(MAC);
        connect(device(CTPL.Port.BLE), Scene.CONN_SUCC_PORT_BLE);
        // The last descriptor written is the enable-notification value, which shows notifications
        // were switched on during setup.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(printer.getGatt()).getLatestWrittenBytes());
        ctpl.queryBattery();
        assertEquals("87", reply("Battery").get("Battery"));
        // Scope and op are joined as scope << 8 | op, so the battery request, scope 0x05 and op
        // 0x06, gives 0x0506.
        assertEquals(0x0506, printer.requests.get(0).scope << 8 | printer.requests.get(0).op);
    }

    @Test
    public void bleFailingLinkRetriesThen517AndLostSetupReports519() {
        init();
        // Every link attempt fails with status 133. Six GATT objects get created, yet the callback
        // hears only one report.
        printer.bleLinkStatus = 133;
        BluetoothDevice device = printer.attachBle(MAC);
        connect(device(CTPL.Port.BLE), Scene.CONN_ERR_SYSTEM);
        assertEquals(6, shadowOf(device).getBluetoothGatts().size());
        assertEquals(1, connects.size());

        printer.bleLinkStatus = 0;
        // This time the link succeeds but drops during setup, which reports CONN_ERR_FAILED and
        // leaves nothing connected.
        printer.bleDropsDuringSetup = true;
        connect(device(CTPL.Port.BLE), Scene.CONN_ERR_FAILED);
        assertFalse(ctpl.isConnected());
    }

    @Test
    public void bleTakesCharacteristicsOfTheNamedServiceOnly() {
        init();
        printer.attachBle(MAC);
        Device other = device(CTPL.Port.BLE);
        other.setBleServiceUUID("0000ffe0-0000-1000-8000-00805f9b34fb");
        connect(other, 519);
        assertFalse(ctpl.isConnected());

        Device named = device(CTPL.Port.BLE);
        named.setBleServiceUUID(PrinterStandIn.SERVICE_UUID.toString());
        connect(named, 256);
        ctpl.clear();
        await(() -> printer.commands.contains("CLS"));
    }

    @Test
    public void sppBondsAnUnbondedPrinterThenConnects() throws Exception {
        init();
        BluetoothDevice device = printer.attachSpp(MAC, false, false);
        // The printer starts unbonded, so the SPP connect only finishes after the bonded
        // broadcast.
        ctpl.connect(device(CTPL.Port.SPP));
        bondStateChanged(device, BluetoothDevice.BOND_BONDED);
        await(() -> connected(CTPL.Port.SPP, Scene.CONN_SUCC_PORT_SPP));
        ctpl.print(1, 1);
        await(() -> printer.commands.contains("PRINT 1,1"));
    }

    @Test
    public void sppAutoBondAnswersPairingRequestsWithThePins() throws Exception {
        autoBond = true;
        init();
        BluetoothDevice device = printer.attachSpp(MAC, false, false);
        ctpl.connect(device(CTPL.Port.SPP));
        pairingRequest(device);
        // With autoSPPBond returning true, the first pairing request is answered with PIN 0000 and
        // the second with 1234.
        assertEquals("0000", new String(shadowOf(device).getPin()));
        pairingRequest(device);
        assertEquals("1234", new String(shadowOf(device).getPin()));
        bondStateChanged(device, BluetoothDevice.BOND_BONDED);
        await(() -> connected(CTPL.Port.SPP, 257));
    }

    @Test
    public void sppBondFailureOrTimeoutReports518() throws Exception {
        autoBond = true;
        init();
        BluetoothDevice device = printer.attachSpp(MAC, false, false);
        ctpl.connect(device(CTPL.Port.SPP));
        // A bond that ends in BOND_NONE reports CONN_ERR_BOND.
        bondStateChanged(device, BluetoothDevice.BOND_NONE);
        await(() -> connected(CTPL.Port.SPP, Scene.CONN_ERR_BOND));

        // Cleared so that the earlier 518 cannot satisfy the next wait.
        connects.clear();
        ctpl.connect(device(CTPL.Port.SPP));
        // There is no bond event at all; moving the main looper's clock 30 seconds ahead ends the
        // attempt with the same 518.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        await(() -> connected(CTPL.Port.SPP, 518));
        assertFalse(ctpl.isConnected());

        // Both PINs fail: the used-up list is cleared and the failure reported once.
        connects.clear();
        ctpl.connect(device(CTPL.Port.SPP));
        // Four requests go past the two PINs, and a count of 1 shows the failure is reported once
        // rather than once per request.
        for (int i = 0; i < 4; i++) {
            pairingRequest(device);
        }
        assertEquals(1, connects.size());
    }

    @Test
    public void sppSocketThatWontConnectReports517() throws Exception {
        init();
        // With both flags true the socket does not connect, which reports 517.
        printer.attachSpp(MAC, true, true);
        connect(device(CTPL.Port.SPP), 517);
        assertFalse(ctpl.isConnected());
    }

    @Test
    public void usbAsksPermissionThenClaimsBulkEndpoints() throws Exception {
        // permissionReply is static on the shadow, so it is reset here; otherwise a reply left
        // over from an earlier test would end the wait at once.
        HostUsbManager.permissionReply = null;
        init();
        UsbDevice usbDevice = printer.attachUsb(0x1234, 0x0001, false);
        ctpl.connect(device(CTPL.Port.USB));
        await(() -> HostUsbManager.permissionReply != null);
        // The permission reply has to be addressed to the app's own package.
        assertEquals(app.getPackageName(), shadowOf(HostUsbManager.permissionReply).getSavedIntent().getPackage());
        ((UsbManager) app.getSystemService(Context.USB_SERVICE)).grantPermission(usbDevice);
        // The grant is recorded on the manager before this reply is sent, so a permission check
        // made after the reply finds it.
        HostUsbManager.permissionReply.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        await(() -> connected(CTPL.Port.USB, Scene.CONN_SUCC_PORT_USB));
        ctpl.queryModel();
        assertEquals(printer.model, reply("Model").get("Model"));
        // Over USB the model query goes out as scope 0x04, op 0x02.
        assertEquals(0x0402, printer.requests.get(0).scope << 8 | printer.requests.get(0).op);
    }

    @Test
    public void usbRefusedPermissionReports518AndTheNextConnectAsksAgain() throws Exception {
        HostUsbManager.permissionReply = null;
        init();
        printer.attachUsb(0x1234, 0x0001, false);
        ctpl.connect(device(CTPL.Port.USB));
        await(() -> HostUsbManager.permissionReply != null);
        PendingIntent reply = HostUsbManager.permissionReply;
        // Cleared before refusing, so the later wait only ends on a new permission request.
        HostUsbManager.permissionReply = null;
        reply.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        await(() -> connected(CTPL.Port.USB, Scene.CONN_ERR_BOND));
        assertEquals(1, connects.size());

        ctpl.connect(device(CTPL.Port.USB));
        await(() -> HostUsbManager.permissionReply != null);
        // Still one report: the second connect asks for permission again without reporting
        // anything first.
        assertEquals(1, connects.size());
    }

    @Test
    public void usbTakesTheDeviceThatMatchesVendorAndProduct() {
        init();
        new PrinterStandIn().attachUsb(0x0AAA, 0x0002, true);
        printer.attachUsb(0x1234, 0x0001, true);
        for (int vendor : new int[] {0x0AAA, 0x1234}) {
            Device device = device(CTPL.Port.USB);
            device.setUsbDeviceVendorId(vendor);
            device.setUsbDeviceProductId(vendor == 0x1234 ? 0x0001 : 0x0002);
            connects.clear();
            connect(device, 258);
            // currentDevice is a private Connector field, read by reflection to see which USB
            // device was taken.
            Device current = ReflectionHelpers.getField(Connector.getInstance(), "currentDevice");
            assertEquals(vendor, current.usbVendorId);
            ctpl.disconnect();
            // Disconnecting reports code 4 on the USB port.
            assertTrue(connected(CTPL.Port.USB, 4));
        }
    }

    @Test
    public void usbWithNoDeviceReports520() {
        init();
        connect(device(CTPL.Port.USB), Scene.CONN_ERR_NOT_ATTACH);
    }

    @Test
    public void usbFilterThatMatchesNoDeviceReports520() {
        init();
        printer.attachUsb(0x0FFF, 0x0009, true);
        Device device = device(CTPL.Port.USB);
        device.setUsbDeviceVendorId(0x2E3C);
        device.setUsbDeviceProductId(0x0005);
        connect(device, Scene.CONN_ERR_NOT_ATTACH);
        assertFalse(ctpl.isConnected());
        // When no device matches, pendingDevice is not left set.
        assertNull(ReflectionHelpers.getField(Connector.getInstance(), "pendingDevice"));
    }
}
