package com.pelrotor.ctprinter.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.pelrotor.ctprinter.ctpl.CTPL;
import com.pelrotor.ctprinter.ctpl.Device;
import com.pelrotor.ctprinter.ctpl.RespCallback;
import com.pelrotor.ctprinter.ctpl.param.BarCode;
import com.pelrotor.ctprinter.ctpl.param.QREncodeMode;
import com.pelrotor.ctprinter.ctpl.param.QRLevel;
import com.pelrotor.ctprinter.ctpl.param.Rotate;
import com.pelrotor.ctprinter.stubs.PrinterStandIn;
import com.pelrotor.ctprinter.stubs.ProcessStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/**
 * Prints a small label over BLE, as an app would, against the printer stand-in. Run it with
 * mvn -q test -Dtest=PrintLabelExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class PrintLabelExample {
    /**
     * Volatile because the callback can run on a different thread from the one polling these
     * flags.
     */
    private volatile boolean connected;
    private volatile boolean answered;
    private volatile boolean disconnected;

    @Test
    public void printLabel() throws Exception {
        // The host's part: the app's process, Bluetooth on, permissions granted, a printer in reach.
        Application app = RuntimeEnvironment.getApplication();
        // Started under the app's package name because init refuses to set up outside the app's
        // main process, so this has to happen before init.
        Process process = ProcessStandIn.start(app.getPackageName());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        PrinterStandIn printer = new PrinterStandIn();
        // Must be the same address the Device is given below.
        printer.attachBle("00:11:22:AA:BB:CC");

        // The app's part.
        CTPL ctpl = CTPL.getInstance();
        ctpl.init(app, new RespCallback() {
            @Override
            public void onDataResponse(HashMap<String, String> data) {
                System.out.println("onDataResponse " + data);
                answered = true;
            }

            @Override
            public void onConnectRespsonse(int port, int code) {
                System.out.println("onConnectRespsonse port=" + port + " code=" + code);
                // Each report rewrites both flags. 256 is the BLE connect code, the one
                // ConnectTest waits for as CONN_SUCC_PORT_BLE. 4 is what a disconnect reports.
                connected = code == 256;
                disconnected = code == 4;
            }

            @Override
            public boolean autoSPPBond() {
                return false;
            }
        });
        Device device = new Device();
        device.setPort(CTPL.Port.BLE);
        device.setBluetoothMacAddr("00:11:22:AA:BB:CC");
        ctpl.connect(device);
        // connect only starts the link and its result comes through onConnectRespsonse, so nothing
        // is sent until connected is set.
        runMainLooperUntil(() -> connected);

        ctpl.queryBattery();
        runMainLooperUntil(() -> answered);

        ctpl.size(40, 30);
        ctpl.clear();
        ctpl.text(10, 10, "TSS24.BF2", Rotate.Degree0, 1, 1, 0, "Hello 标签");
        ctpl.barcode(10, 60, BarCode.CODE_128, 48, 1, Rotate.Degree0, 2, 2, "123456789");
        ctpl.qrCode(200, 60, QRLevel.ECC_M, 4, QREncodeMode.AUTO, Rotate.Degree0, "https://example.com");
        ctpl.print(1, 1);
        runMainLooperUntil(() -> printer.commands.size() >= 6);

        ctpl.disconnect();
        runMainLooperUntil(() -> disconnected);
        System.out.println("The printer received:\n" + printer.label());
        process.destroy();
    }

    /**
     * Each round idles the main looper and sleeps 10 ms, for at most 500 rounds (about five
     * seconds). It then returns whether or not done holds.
     */
    private static void runMainLooperUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
