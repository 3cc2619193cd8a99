/*
 * Base for the connect tests. startHost readies the host before each test. The test calls init,
 * then connect or reply, which pump the main looper until the recording callback has seen the
 * expected code or key. stopHost tears Connector down afterwards. connects and replies are written
 * from callback threads and read from the test thread, so they are synchronized lists, iterated
 * while holding their lock.
 */
package com.pelrotor.ctprinter.ctpl;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.pelrotor.ctprinter.stubs.PrinterStandIn;
import com.pelrotor.ctprinter.stubs.ProcessStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the tests: the app's process, Bluetooth on, permissions granted, a printer
 * stand-in, a RespCallback that records what reaches it, and the library's singleton cleared after
 * each test (Robolectric keeps static state between tests).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {
    protected static final String MAC = "00:11:22:AA:BB:CC";

    protected final CTPL ctpl = CTPL.getInstance();
    protected final PrinterStandIn printer = new PrinterStandIn();
    /** Each entry is {port ordinal, code}. */
    protected final List<int[]> connects = Collections.synchronizedList(new ArrayList<>());
    /**
     * Replies in arrival order; reply returns the first one whose map holds the key.
     */
    protected final List<HashMap<String, String>> replies = Collections.synchronizedList(new ArrayList<>());
    /**
     * autoSPPBond reads this on every call, so a test sets it before init and connect.
     */
    protected boolean autoBond = false;
    protected Application app;
    private Process process;

    protected final RespCallback callback = new RespCallback() {
        @Override
        public void onDataResponse(HashMap<String, String> data) {
            replies.add(data);
        }

        @Override
        public void onConnectRespsonse(int port, int code) {
            connects.add(new int[] {port, code});
        }

        @Override
        public boolean autoSPPBond() {
            return autoBond;
        }
    };

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        process = ProcessStandIn.start(app.getPackageName());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stopHost() throws Exception {
        process.destroy();
        Connector connector = Connector.getInstance();
        if (connector.bleThread != null) {
            connector.bleThread.quitLooper();
        }
        if (connector.executor != null) {
            connector.executor.shutdownNow();
        }
        // Every instance field that holds an object is set to null, so the next init starts fresh.
        // Primitive fields keep their values, and the static ones are reset by hand below.
        for (Field field : Connector.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()) {
                field.setAccessible(true);
                field.set(connector, null);
            }
        }
        Connector.otaData = Connector.otaFontData = null;
        Connector.otaIndex = Connector.otaChunkSize = Connector.otaFontIndex = Connector.otaFontChunkSize = -1;
        // The buffer is static on GattCallback, so without this, bytes left from one test would
        // carry into the next.
        GattCallback.buffer.clear();
    }

    protected void init() {
        // Fails the test at once if init returns false, as it does outside the app's main process.
        assertTrue(ctpl.init(app, callback));
    }

    protected static Device device(CTPL.Port port) {
        Device device = new Device();
        device.setPort(port);
        device.setBluetoothMacAddr(MAC);
        return device;
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    protected static void await(BooleanSupplier condition) {
        // Idles the main looper before each check so posted callbacks run, checks every 5 ms, and
        // fails with "timed out" after 5000 ms.
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Any matching entry counts, including one from an earlier connect, which is why tests clear
     * connects between attempts.
     */
    protected boolean connected(CTPL.Port port, int code) {
        // Iterating a synchronizedList needs its lock held by hand.
        synchronized (connects) {
            for (int[] entry : connects) {
                if (entry[0] == port.ordinal() && entry[1] == code) {
                    return true;
                }
            }
        }
        return false;
    }

    protected void connect(Device device, int code) {
        ctpl.connect(device);
        // device.port is read directly, so the wait only ends on a code reported for that port.
        await(() -> connected(device.port, code));
    }

    /** The merged replies whose map holds key. */
    protected HashMap<String, String> reply(String key) {
        // If several replies hold the key, the earliest one is returned.
        await(() -> find(key) != null);
        return find(key);
    }

    private HashMap<String, String> find(String key) {
        synchronized (replies) {
            for (HashMap<String, String> map : replies) {
                if (map.containsKey(key)) {
                    return map;
                }
            }
        }
        return null;
    }
}
