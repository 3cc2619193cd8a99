/*
 * Keeps one printer link for the app and carries bytes over it by BLE, classic Bluetooth serial
 * (SPP) or USB. connect2 stores a copy of the caller's device as pendingDevice, checks permissions
 * and adapter state, and opens the link on a pool thread. On success that copy becomes
 * currentDevice and a success message goes to the main-thread handler, which starts the read loop
 * and reports to the RespCallback. Incoming bytes are parsed into frames and posted to the same
 * handler, which runs firmware and font update transfers and hands status maps to the callback.
 * BLE output is split into chunks, queued on the device and written one at a time by the GATT
 * callback, paced by the printer's flow-control and status frames.
 */
package com.pelrotor.ctprinter.ctpl;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ctpl.util.ByteUtils;

/**
 * Singleton reached through getInstance. pendingDevice, connectingDevice, retryDevice and
 * currentDevice mark the stages of one connect attempt. A busy flag on any of the first three
 * makes connect2 refuse new attempts until the attempt ends and the field is cleared or un-busied.
 */
@SuppressLint("MissingPermission")
final class Connector {

    /**
     * The JVM initializes this holder on the first call to getInstance, so the instance is built
     * once without explicit locking.
     */
    private static class InstanceHolder {
        private static final Connector INSTANCE = new Connector();
    }

    protected Context context;
    /**
     * Both handlers are created together in initialize. mainHandler runs on the main looper and
     * receives every status and data message. bleHandler runs on the BLE_QUEUE thread and drives
     * BLE send steps. While mainHandler is null, sendConnectStatus and sendObjectMessage post
     * nothing.
     */
    protected volatile Handler mainHandler, bleHandler;
    protected LooperThread bleThread;
    /**
     * disconnect and closeConnection call shutdownNow on this pool, which also cancels the
     * scheduled read loop. ensureExecutor therefore builds a fresh three-thread pool before the
     * next background task.
     */
    protected volatile ScheduledExecutorService executor;
    /**
     * Replaced on every initialize call. While it is null, the send helpers post nothing and no
     * result reaches the app.
     */
    private RespCallback callback;

    private volatile ConnectReceiver connectReceiver;
    private volatile BroadcastReceiver bondReceiver;
    private volatile GattCallback gattCallback;

    /**
     * The copy of the device being connected, shared by connect2, its background tasks and the
     * GATT callback until it is promoted to currentDevice or cleared.
     */
    private volatile Device pendingDevice;
    private volatile Device currentDevice;
    private volatile Device connectingDevice;
    private volatile Device retryDevice;
    private volatile Device spareDevice;

    private Connector() { }

    public static Connector getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Called before each background connect task, because a pool that has been shut down rejects
     * new tasks.
     */
    private void ensureExecutor() {
        if (executor == null || executor.isShutdown() || executor.isTerminated()) {
            executor = Executors.newScheduledThreadPool(3);
        }
    }

    /**
     * Runs immediately and then 200 ms after each run finishes, on the shared pool. A BLE device
     * matches neither branch, because its data arrives through onCharacteristicChanged.
     */
    private void startReadLoop() {
        executor.scheduleWithFixedDelay(() -> {
            if (currentDevice == null) {
                return;
            }

            // available() is checked first so the pool thread does not block on a quiet socket.
            // Each pass reads at most 1024 bytes and trims the buffer to the count read. If read
            // returns -1, copyOfRange throws and the catch ends that pass.
            if (currentDevice.port == CTPL.Port.SPP) {
                InputStream istream = null;
                try {
                    istream = currentDevice.bluetoothSocket.getInputStream();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (istream == null) {
                    return;
                }
                try {
                    if (istream.available() > 0) {
                        byte[] buffer = new byte[1024];
                        buffer = Arrays.copyOfRange(buffer, 0, istream.read(buffer));
                        ArrayList<Frame> frames = CommandBuilder.parseFrames(buffer);

                        if (frames != null && frames.size() > 0) {
                            sendObjectMessage(CTPL.Port.SPP, Scene.RESP_DATA, frames, callback);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (currentDevice.port == CTPL.Port.USB) {
                // Waits up to 500 ms for a bulk IN transfer. A result of 0 or below ends the pass
                // without posting anything.
                if (currentDevice.usbConnection == null || currentDevice.usbEndpointIn == null) {
                    return;
                }
                byte[] buffer = new byte[1024];
                int ret = currentDevice.usbConnection.bulkTransfer(currentDevice.usbEndpointIn, buffer, buffer.length, 500);
                if (ret <= 0) {
                    return;
                }
                ArrayList<Frame> frames = CommandBuilder.parseFrames(Arrays.copyOfRange(buffer, 0, ret));

                if (frames != null && frames.size() > 0) {
                    sendObjectMessage(CTPL.Port.USB, Scene.RESP_DATA, frames, callback);
                }
            }
        }, 0, 200, TimeUnit.MILLISECONDS);
    }

    /**
     * Calls the callback directly on the caller's thread, unlike sendConnectStatus, which delivers
     * the result later through the main handler.
     */
    private void notifyConnectResult(CTPL.Port port, int status, RespCallback callback) {
        if (callback != null) {
            callback.onConnectRespsonse(port.ordinal(), status);
        }
    }

    /**
     * Every status goes out as INNER_CALL_ERR, with the port ordinal in arg1 and the status in
     * arg2. The main handler then treats INNER_ERR_BOND and INNER_CONTINUE_RETRY as actions and
     * reports every other status. The callback argument is only tested for null; delivery uses the
     * field.
     */
    private void sendConnectStatus(CTPL.Port port, int status, RespCallback callback) {
        if (mainHandler != null && callback != null) {
            final Message message = mainHandler.obtainMessage(Scene.INNER_CALL_ERR);
            message.arg1 = port.ordinal();
            message.arg2 = status;
            mainHandler.sendMessage(message);
        }
    }

    private void notifyNoop(CTPL.Port port, int status, RespCallback callback) { }

    /**
     * The message code goes in what, the port ordinal in arg1 and the payload (a frame list or
     * null) in obj.
     */
    private void sendObjectMessage(CTPL.Port port, int message, Object obj, RespCallback callback) {
        if (mainHandler != null && callback != null) {
            final Message msg = mainHandler.obtainMessage(message);
            msg.arg1 = port.ordinal();
            msg.obj = obj;
            mainHandler.sendMessage(msg);
        }
    }

    private String getCtplExtra(Application application) {
        String channel = "";
        try {
            ApplicationInfo appInfo = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            Object b = appInfo.metaData.get("CTPL_EXTRA");
            channel = (b == null) ? "" : b.toString();
            if (TextUtils.isEmpty(channel)) {
                channel = "9";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return channel;
    }

    /**
     * The callback is built once and reused for every later BLE connect. Its throttle counters and
     * its pause, busy and high-speed flags therefore outlive a single link, and the disconnected
     * branch resets them.
     */
    private void initGattCallback() {
        gattCallback = gattCallback != null ? gattCallback : new GattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                // getDevice returns the device the callback holds during connecting.
                // onServicesDiscovered sets it to null once the link is up, so on a live link it
                // is null, which linkDown relies on.
                Device device = getDevice();
                // The connected printer's link going down, by disconnect() or a drop with any
                // status, takes the disconnected branch and is closed and reported as 4.
                boolean linkDown = device == null && newState == BluetoothProfile.STATE_DISCONNECTED
                        && currentDevice != null && currentDevice.bluetoothGatt == gatt;
                // CONNECTED asks for a 256-byte MTU, and setup continues in onMtuChanged.
                // DISCONNECTED closes the GATT and clears all BLE pacing state so the next link
                // starts unthrottled and unpaused.
                if (status == BluetoothGatt.GATT_SUCCESS || linkDown) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        gatt.requestMtu(256);
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        gatt.close();
                        windowBytes = 0;
                        chunkBytes = 0;
                        highSpeed = false;
                        flowPaused = false;
                        statusBusy = false;
                        writing = false;

                        boolean disconnected = false;
                        CTPL.Port port = null;
                        // A device still held here means the link dropped during setup. The
                        // attempt is reported as failed only when the device was still busy, and
                        // the callback lets go of it.
                        if (device != null) {
                            // 清除队列, 设置默认值
                            device.dataQueue.clear();
                            device.blePayloadSize = 20;
                            disconnected = device.busy;
                            port = device.port;
                            setDevice(null);
                        }
                        if (disconnected) {
                            sendConnectStatus(port, Scene.CONN_ERR_FAILED, callback);
                        }
                        if (linkDown) {
                            mainHandler.sendEmptyMessage(7);
                        }
                    }
                } else if (device != null && device.retryCount > 0) {
                    gatt.disconnect();
                    gatt.close();
                    retryDevice = device;
                    retryDevice.busy = true;
                    retryDevice.retryCount--;
                    setDevice(null);
                    sendConnectStatus(CTPL.Port.BLE, Scene.INNER_CONTINUE_RETRY, callback);
                } else {
                    gatt.disconnect();
                    gatt.close();
                    sendConnectStatus(CTPL.Port.BLE, Scene.CONN_ERR_SYSTEM, callback);
                }
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                super.onMtuChanged(gatt, mtu, status);
                // When the callback no longer holds a device, the attempt was dropped, so the link
                // is closed and reported as failed instead of going on.
                Device device = getDevice();
                if (device == null) {
                    gatt.disconnect();
                    sendConnectStatus(CTPL.Port.BLE, Scene.CONN_ERR_FAILED, callback);
                    return;
                }
                // The ATT write header takes 3 bytes of the MTU, so a granted 256 gives a 253-byte
                // payload. The fallback of 20 is the payload of the 23-byte default MTU.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    device.blePayloadSize = mtu - 3;
                } else {
                    device.blePayloadSize = 20; // 默认值
                }
                gatt.discoverServices();
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                Device device = getDevice();
                if (device == null) {
                    sendConnectStatus(CTPL.Port.BLE, Scene.CONN_ERR_FAILED, callback);
                    return;
                }
                // 遍历服务并赋值
                List<BluetoothGattService> serviceList = gatt.getServices();
                // When bleServiceUuid is set, only that service is searched; otherwise every
                // service is. The comparison is case-sensitive against UUID.toString(), which is
                // lowercase. In each search the first characteristic that matches wins each role.
                // An earlier characteristic with a read, notify or indicate property is therefore
                // taken before a later one whose UUID equals bleReadUuid, and the same holds for
                // the write role and bleWriteUuid.
                for (int i = 0, serviceSize = (serviceList != null) ? serviceList.size() : 0; i < serviceSize; i++) {
                    BluetoothGattService service = serviceList.get(i);
                    if (device.bleServiceUuid != null && !device.bleServiceUuid.equals(service.getUuid().toString())) {
                        continue;
                    }
                    // 遍历特征并赋值
                    List<BluetoothGattCharacteristic> charaterList = service.getCharacteristics();
                    for (int j = 0, charSize = (charaterList != null) ? charaterList.size() : 0; j < charSize; j++) {
                        BluetoothGattCharacteristic charact = charaterList.get(j);
                        if (charact == null) continue;
                        int property = charact.getProperties();
                        boolean empty = device.gattReadCharacteristic == null;
                        if ((empty && device.bleReadUuid != null && device.bleReadUuid.equals(charact.getUuid().toString()))
                                || (empty && ((property & BluetoothGattCharacteristic.PROPERTY_READ) != 0))
                                || (empty && ((property & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0))
                                || (empty && ((property & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0))) {
                            device.gattReadCharacteristic = charact;
                        }
                        empty = device.gattWriteCharacteristic == null;
                        if ((empty && device.bleWriteUuid != null && device.bleWriteUuid.equals(charact.getUuid().toString()))
                                || (empty && ((property & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0))
                                || (empty && ((property & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0))) {
                            device.gattWriteCharacteristic = charact;
                        }
                    }
                }
                // Setup needs both roles. If setCharacteristicNotification fails, the descriptor
                // writes are skipped but the link is still kept. Otherwise every descriptor of the
                // read characteristic is written with the enable-notification value.
                if (device.gattReadCharacteristic != null
                        && device.gattWriteCharacteristic != null) {
                    boolean succeed = gatt.setCharacteristicNotification(device.gattReadCharacteristic, true);
                    if (succeed) {
                        List<BluetoothGattDescriptor> descriptors = device.gattReadCharacteristic.getDescriptors();
                        if (descriptors != null && descriptors.size() > 0) {
                            for (BluetoothGattDescriptor descriptor : descriptors) {
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                gatt.writeDescriptor(descriptor);
                            }
                        }
                    }

                    device.bluetoothGatt = gatt;
                    device.bluetoothMacAddr = gatt.getDevice().getAddress();
                    // false lets the first write2 start sending.
                    device.sending = false;
                } else {
                    sendConnectStatus(CTPL.Port.BLE, Scene.CONN_ERR_FAILED, callback);
                    gatt.disconnect();
                    return;
                }
                // busy is still true from connect2. The callback was handed pendingDevice, so that
                // same object becomes currentDevice. The callback lets go of it, and the success
                // message starts the read loop and reports the BLE port.
                if (device.busy) {
                    currentDevice = pendingDevice;
                    currentDevice.busy = false;
                    currentDevice.lastActiveTime = System.currentTimeMillis();
                    pendingDevice = null;
                    setDevice(null);
                    sendObjectMessage(CTPL.Port.BLE, Scene.CONN_SUCC_PORT_BLE, null, callback);
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                // Each notification is appended to the callback's buffer under the class lock,
                // then readFrames parses frames from it. Empty values are ignored.
                byte[] data = characteristic.getValue();
                if (data == null || data.length == 0) {
                    return;
                }

                synchronized (Connector.class) {
                    buffer.put(data);
                }
                ArrayList<Frame> frames = CommandBuilder.readFrames(buffer);

                if (frames != null && frames.size() > 0) {
                    // Only the first frame is checked. Scope 0x06 with operate 0x89 is flow
                    // control: content 0x00 pauses sending, and 0x01 resets the throttle counters
                    // and resumes. That frame is removed so it is not reported. A 0x01/0x81 status
                    // frame marks the printer busy when paper is out, the cover is open, or the
                    // printer is paused or overheated. That frame is still passed on.
                    Frame frame = frames.get(0);
                    if (frame.funcScope == (byte) 0x06 && frame.funcOperate == (byte) 0x89 && frame.contentSize > 0) {
                        if (frame.content[0] == 0x00) {
                            gattCallback.setFlowPaused(true);
                        } else if (frame.content[0] == 0x01) {
                            gattCallback.resetCounters();
                            gattCallback.setFlowPaused(false);
                        }
                        frames.remove(0);
                    }
                    else if (frame.funcScope == (byte) 0x01 && frame.funcOperate == (byte) 0x81 && frame.contentSize > 0) {
                        LinkedHashMap<String, String> props = CommandBuilder.parseStatus(frame);
                        boolean paperEmpty = "false".equals(props.get("PaperReady"));
                        boolean coverOpen = "Open".equals(props.get("DeviceCover"));
                        boolean paused = "true".equals(props.get("DevicePause"));
                        boolean overHeat = "true".equals(props.get("DeviceOverHeat"));
                        gattCallback.setStatusBusy(paperEmpty || coverOpen || paused || overHeat);
                    }
                }

                if (frames != null && frames.size() > 0) {
                    sendObjectMessage(CTPL.Port.BLE, Scene.RESP_DATA, frames, callback);
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // Read results follow the notification path, except for the flow-control and
                // status checks, and failed reads are dropped.
                super.onCharacteristicRead(gatt, characteristic, status);
                if (status != BluetoothGatt.GATT_SUCCESS) return;
                byte[] data = characteristic.getValue();
                if (data == null || data.length == 0) {
                    return;
                }

                synchronized (Connector.class) {
                    buffer.put(data);
                }
                ArrayList<Frame> frames = CommandBuilder.readFrames(buffer);
                if (frames != null && frames.size() > 0) {
                    sendObjectMessage(CTPL.Port.BLE, Scene.RESP_DATA, frames, callback);
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                if (bleHandler != null) {
                    // Each completed write posts the next step, so a failed one does not stall the
                    // rest of the queue.
                    bleHandler.sendEmptyMessage(4352);
                }
            }

            @Override
            protected void sendNext(final BluetoothGatt gatt) {
                final Device device = currentDevice;
                if (device == null || device.gattWriteCharacteristic == null) {
                    return;
                }

                if (!flowPaused && !statusBusy) {
                    Connector.getInstance().executor.execute(() -> {
                        if (flowPaused || statusBusy) {
                            return;
                        }

                        // Chains started by write2 and by each write completion may run at once;
                        // taking and writing a chunk under one lock keeps the queue's order.
                        synchronized (device) {
                            byte[] nextData = null;
                            // Null entries are skipped. At most one chunk is written per call; the
                            // next one is started by that write's completion through bleHandler.
                            while (!device.dataQueue.isEmpty()) {
                                nextData = device.dataQueue.remove(0);
                                if (nextData != null) {
                                    break;
                                }
                            }

                            if (nextData != null) {
                                // Throttling begins only after throttleKb KiB have gone out since
                                // the last reset. After that each chunk adds to windowBytes, and
                                // when the window size for the chosen model is passed, the thread
                                // sleeps for the model's delay and carries the excess forward.
                                // With a window of, say, 1000 and 253-byte chunks, the fourth
                                // chunk takes windowBytes to 1012, sleeps once and leaves 12.
                                chunkBytes += nextData.length;
                                long threshold = throttleKb * 1024L;
                                if (chunkBytes > threshold) {
                                    windowBytes += nextData.length;
                                    String model = highSpeed ? "0XFF" : "F18";
                                    long[] throttle = PrinterConstants.getThrottleWindow(model);
                                    long windowSize = throttle[0];
                                    long windowDelay = throttle[1];
                                    if (windowBytes > windowSize) {
                                        windowBytes -= windowSize;
                                        try {
                                            Thread.sleep(windowDelay);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                device.gattWriteCharacteristic.setValue(nextData);
                                // A write refused while the last one is still in flight keeps its
                                // chunk at the head; that write's completion sends it.
                                if (!gatt.writeCharacteristic(device.gattWriteCharacteristic)) {
                                    device.dataQueue.add(0, nextData);
                                }
                            }
                        }
                        // sending is recomputed after every step. When the queue is empty and
                        // writing is false, both counters reset, so the next job again gets
                        // throttleKb KiB before pacing starts.
                        device.sending = !device.dataQueue.isEmpty();
                        if (!device.sending && !writing) {
                            chunkBytes = 0;
                            windowBytes = 0;
                        }
                    });
                }
            }

            @Override
            protected void resetCounters() {
                windowBytes = 0;
                chunkBytes = 0;
            }

            @Override
            protected void setHighSpeed(boolean highSpeed) {
                this.highSpeed = highSpeed;
            }

            @Override
            protected void setFlowPaused(boolean flowPaused) {
                if (flowPaused == this.flowPaused) {
                    return;
                }
                this.flowPaused = flowPaused;
                Device device = currentDevice;
                boolean ok = !this.flowPaused && device != null
                        && device.bluetoothGatt != null
                        && !device.dataQueue.isEmpty();
                if (ok) {
                    sendNext(device.bluetoothGatt);
                }
            }

            @Override
            protected void setStatusBusy(boolean statusBusy) {
                if (statusBusy == this.statusBusy) {
                    return;
                }
                this.statusBusy = statusBusy;
                Device device = currentDevice;
                boolean ok = !this.statusBusy && device != null
                        && device.bluetoothGatt != null
                        && !device.dataQueue.isEmpty();
                if (ok) {
                    sendNext(device.bluetoothGatt);
                }
            }
        };
    }

    /**
     * Returns false and changes nothing when called in a process whose name is not the package
     * name. The receiver and both handlers are created only once. Repeat calls keep them but
     * replace the context and the callback.
     */
    public boolean initialize(Application application, RespCallback callback) {
        Context ctx = application.getApplicationContext();
        if (!SystemUtil.getProcessName(Process.myPid()).equals(application.getPackageName())) {
            return false;
        }

        this.context = ctx;
        this.callback = callback;

        if (connectReceiver == null) {
            // The receiver listens for the package-prefixed USB permission action that connect2
            // sends, and its filter is built from the callback's autoSPPBond answer.
            connectReceiver = new ConnectReceiver(context.getPackageName() + PrinterConstants.usbPermissionAction);
            final boolean autoBond = this.callback != null && this.callback.autoSPPBond();
            context.registerReceiver(connectReceiver, connectReceiver.createFilter(autoBond));
        }

        if (mainHandler == null) {
            // Any earlier BLE_QUEUE looper is quit before a new thread and handler replace it.
            if (bleThread != null) {
                bleThread.quitLooper();
            }

            bleThread = new LooperThread("BLE_QUEUE");
            bleHandler = new Handler(bleThread.getLooper()) {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    // Every message, whatever its code, runs one send step. If the queue was last
                    // seen empty, pendingAction runs first. With no currentDevice the message is
                    // dropped.
                    if (currentDevice != null) {
                        if (!currentDevice.sending && pendingAction != null) {
                            pendingAction.run();
                        }
                        gattCallback.sendNext(currentDevice.bluetoothGatt);
                    }
                }
            };

            mainHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        // The bond finished. busy is cleared so connect2's busy check passes, and
                        // the second connect2 finds the device bonded and opens the RFCOMM socket.
                        case Scene.INNER_CONTINUE_BOND: {
                            if (connectingDevice != null) {
                                connectingDevice.busy = false;
                                connect2(connectingDevice);
                            }
                            break;
                        }

                        case Scene.INNER_ERR_BOND:
                        case Scene.INNER_CALL_ERR: {
                            int port = msg.arg1;
                            // A message whose code is INNER_ERR_BOND is treated as that status
                            // whatever arg2 holds.
                            int status = msg.what == Scene.INNER_ERR_BOND ? Scene.INNER_ERR_BOND : msg.arg2;
                            // Status 1 comes from a failed or timed-out bond, a used-up PIN list or
                            // a refused USB permission (message 1), and is reported as 518 for the
                            // connecting device's port.
                            if (status == Scene.INNER_ERR_BOND) {
                                port = (connectingDevice != null && connectingDevice.port != null)
                                        ? connectingDevice.port.ordinal()
                                        : port;
                                // Every attempt field is cleared so the next connect2 is not
                                // refused as busy.
                                connectingDevice = retryDevice = pendingDevice = null;
                                if (callback != null) {
                                    callback.onConnectRespsonse(port, Scene.CONN_ERR_BOND);
                                }
                            } else if (status == Scene.INNER_CONTINUE_RETRY) {
                                // busy must be cleared first, because connect2 refuses while
                                // retryDevice is busy. connect2 then sets retryDevice to null and
                                // connects a fresh copy.
                                if (retryDevice != null) {
                                    retryDevice.busy = false;
                                }
                                connect2(retryDevice);
                            } else {
                                // The attempt fields are cleared only when a callback is set,
                                // together with reporting the status.
                                if (callback != null) {
                                    connectingDevice = retryDevice = pendingDevice = null;
                                    callback.onConnectRespsonse(port, status);
                                }
                            }
                            break;
                        }

                        // For SPP and BLE the link is closed without a report. closeConnection
                        // sets currentDevice to null before the BLE disconnect callback arrives,
                        // so that callback neither sees linkDown nor posts message 7. For USB,
                        // closeConnection reports itself.
                        case 5: {
                            if (currentDevice == null) {
                                return;
                            }
                            closeConnection();
                            break;
                        }

                        case 6:
                        case 7: {
                            // Bluetooth going off or down leaves a USB link alone, and an ACL
                            // broadcast only closes the link of the device that it names.
                            if (currentDevice == null || currentDevice.port == CTPL.Port.USB
                                    || (msg.obj instanceof BluetoothDevice && !((BluetoothDevice) msg.obj)
                                    .getAddress().equals(currentDevice.bluetoothMacAddr))) {
                                return;
                            }
                            // The port is saved first, because closeConnection sets currentDevice
                            // to null.
                            CTPL.Port closedPort = currentDevice.port;
                            closeConnection();

                            if (callback != null) {
                                callback.onConnectRespsonse(closedPort == null
                                        ? CTPL.Port.UNKNOW.ordinal()
                                        : closedPort.ordinal(), Scene.CONN_ERR_DISCONNECT);
                            }
                            break;
                        }

                        case Scene.CONN_SUCC_PORT_BLE:
                        case Scene.CONN_SUCC_PORT_SPP:
                        case Scene.CONN_SUCC_PORT_USB: {
                            // A read loop is started for every port, and the success code itself
                            // is passed to the callback as the status.
                            startReadLoop();
                            if (callback != null) {
                                callback.onConnectRespsonse(currentDevice.port.ordinal(), msg.what);
                            }
                            break;
                        }

                        case Scene.RESP_DATA: {
                            Object data = msg.obj;
                            if (data == null) {
                                return;
                            }

                            // All frames in one message merge into one status map. Update frames
                            // under scope 0x02 set local values instead, and flow-control frames
                            // are skipped. A 0x83 or 0x92 frame whose byte is not 0x00 is not
                            // consumed and falls through to parseStatus.
                            ArrayList<Frame> frames = (ArrayList<Frame>) data;
                            LinkedHashMap<String, String> status = new LinkedHashMap<>();
                            // for OTA
                            int otaPackage = -1;
                            byte otaResp = -1;
                            boolean otaContinue = false;
                            int otaFontPackage = -1;
                            byte otaFontResp = -1;
                            boolean otaFontContinue = false;
                            for (int i = 0; i < frames.size(); i++) {
                                Frame frame = frames.get(i);
                                if (frame != null) {
                                    // 拦截处理OTA相关数据
                                    if (frame.funcScope == (byte) 0x02) {
                                        if (frame.content == null || frame.content.length != frame.contentSize) {
                                            continue;
                                        }
                                        // OTA 升级
                                        if (frame.funcOperate == (byte) 0x82 && frame.contentSize == 2) {
                                            // The size is big-endian: content {0x01, 0x00} gives
                                            // 256.
                                            otaPackage = ((frame.content[0] & 0xFF) << 8) + (frame.content[1] & 0xFF);
                                            continue;
                                        } else if (frame.funcOperate == (byte) 0x83 && frame.contentSize == 1) {
                                            if (frame.content[0] == 0x00) {
                                                otaContinue = true;
                                                continue;
                                            }
                                        } else if (frame.funcOperate == (byte) 0x84 && frame.contentSize == 1) {
                                            otaResp = frame.content[0];
                                            continue;
                                        }
                                        // OTA-Font 升级
                                        else if (frame.funcOperate == (byte) 0x91 && frame.contentSize == 2) {
                                            otaFontPackage = ((frame.content[0] & 0xFF) << 8) + (frame.content[1] & 0xFF);
                                            continue;
                                        } else if (frame.funcOperate == (byte) 0x92 && frame.contentSize == 1) {
                                            if (frame.content[0] == 0x00) {
                                                otaFontContinue = true;
                                                continue;
                                            }
                                        } else if (frame.funcOperate == (byte) 0x93 && frame.contentSize == 1) {
                                            otaFontResp = frame.content[0];
                                            continue;
                                        }
                                    }

                                    if (frame.funcScope == (byte) 0x06 && frame.funcOperate == (byte) 0x89) {
                                        continue;
                                    }

                                    LinkedHashMap<String, String> props = CommandBuilder.parseStatus(frame);
                                    // One complete frame is enough to switch BLE pacing to the
                                    // high-speed window for the rest of the link.
                                    if (frame.complete && gattCallback != null) {
                                        gattCallback.setHighSpeed(true);
                                    }
                                    String printSerial = props.get("PrintSerial");
                                    // Status from a frame with a non-empty, non-zero PrintSerial
                                    // is left out of the map.
                                    if (!TextUtils.isEmpty(printSerial) && !"0".equals(printSerial)) {
                                        Integer.parseInt(printSerial);
                                    } else {
                                        if (!props.isEmpty()) {
                                            status.putAll(props);
                                        }
                                    }
                                }
                            }

                            // A package size from the printer starts the font transfer at chunk 0.
                            // Each later 0x92/0x00 acknowledgement reports index/total and sends
                            // the next chunk, and the acknowledgement of the last chunk sends the
                            // checksum instead. The total rounds up: 1000 bytes in 256-byte chunks
                            // give 4, so acks at indexes 0 to 2 send chunks 1 to 3 and the ack at
                            // index 3 finishes.
                            if (otaFontPackage > 0) {
                                otaFontIndex = 0;
                                otaFontChunkSize = otaFontPackage;
                                getInstance().sendOtaFontChunk();
                                status.put("OTAFontPackage", otaFontPackage + "");
                            } else {
                                if (otaFontContinue && otaFontChunkSize > 0) {
                                    int total = (otaFontData.length % otaFontChunkSize == 0)
                                            ? otaFontData.length / otaFontChunkSize
                                            : (otaFontData.length / otaFontChunkSize + 1);
                                    status.put("OTAFontProgress", otaFontIndex + "/" + total);
                                    if (otaFontIndex >= total - 1) {
                                        getInstance().finishOtaFont();
                                    } else {
                                        otaFontIndex++;
                                        getInstance().sendOtaFontChunk();
                                    }
                                } else if (otaFontResp != -1) {
                                    if (otaFontResp == 0x00) {
                                        status.put("OTA-Font", "true");
                                    } else {
                                        status.put("OTA-Font", "false");
                                    }
                                }
                            }

                            // The firmware transfer follows the same steps as the font transfer,
                            // with its own index, size and commands.
                            if (otaPackage > 0) {
                                otaIndex = 0;
                                otaChunkSize = otaPackage;
                                getInstance().sendOtaChunk();
                                status.put("OTAPackage", otaPackage + "");
                            } else {
                                if (otaContinue && otaChunkSize > 0) {
                                    int total = (otaData.length % otaChunkSize == 0)
                                            ? otaData.length / otaChunkSize
                                            : (otaData.length / otaChunkSize + 1);
                                    status.put("OTAProgress", otaIndex + "/" + total);
                                    if (otaIndex >= total - 1) {
                                        getInstance().finishOta();
                                    } else {
                                        otaIndex++;
                                        getInstance().sendOtaChunk();
                                    }
                                } else if (otaResp != -1) {
                                    if (otaResp == 0x00) {
                                        status.put("OTA", "true");
                                    } else {
                                        status.put("OTA", "false");
                                    }
                                }
                            }

                            // A message that produced only update traffic or flow control adds
                            // nothing to the map and raises no callback.
                            if (!status.isEmpty() && callback != null) {
                                callback.onDataResponse(status);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            };
        }
        return true;
    }

    /**
     * Runs on the BLE_QUEUE thread whenever a bleHandler message finds the queue drained. It is
     * not cleared after running, so it runs again on each such message until it is replaced.
     */
    private Runnable pendingAction;

    public void setPendingAction(Runnable pendingAction) {
        this.pendingAction = pendingAction;
    }

    /**
     * Refuses on the caller's thread when initialize has not run, the port is missing, WIFI or
     * COM, an earlier attempt is still busy, or a link is already up. Otherwise it continues with
     * device.copy(true) as pendingDevice and reports later failures through the main handler.
     */
    public void connect2(Device device) {
        if (context == null || mainHandler == null
                || device == null || device.port == null) {
            notifyConnectResult(CTPL.Port.UNKNOW, Scene.INIT_ERR_PARAM, callback);
            return;
        }

        if (device.port == CTPL.Port.WIFI || device.port == CTPL.Port.COM) {
            notifyConnectResult(CTPL.Port.UNKNOW, Scene.CONN_ERR_UNSUPPORT, callback);
            return;
        }

        if (pendingDevice != null && pendingDevice.busy) {
            notifyConnectResult(pendingDevice.port, Scene.CONN_ERR_BUSY, callback);
            return;
        }

        if (retryDevice != null && retryDevice.busy) {
            notifyConnectResult(retryDevice.port, Scene.CONN_ERR_BUSY, callback);
            return;
        }

        if (connectingDevice != null && connectingDevice.busy) {
            notifyConnectResult(connectingDevice.port, Scene.CONN_ERR_BUSY, callback);
            return;
        }

        if (isConnected()) {
            notifyConnectResult(currentDevice.port, Scene.CONN_ERR_ALREADY, callback);
            return;
        }

        final Device deviceCopy = device.copy(true);
        final SystemUtil systemUtil = new SystemUtil();
        pendingDevice = deviceCopy;
        retryDevice = connectingDevice = null;

        switch (deviceCopy.port) {
            case BLE: {
                // A check that fails here leaves the copy not busy, so the main handler's report
                // clears it and a new attempt is accepted.
                if (!systemUtil.hasBlePermissions(context)) {
                    sendConnectStatus(deviceCopy.port, Scene.CONN_ERR_PERMISSION, callback);
                    return;
                }

                if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    sendConnectStatus(deviceCopy.port, Scene.CONN_ERR_SYSTEM, callback);
                    return;
                }

                // if device is valid
                if (!systemUtil.isValidMacAddress(deviceCopy)) {
                    sendConnectStatus(deviceCopy.port, Scene.CONN_ERR_PARAM, callback);
                    return;
                }

                // try to connect BLE device
                initGattCallback();
                ensureExecutor();
                // The device is read from pendingDevice when the task runs. The connection does
                // not auto-connect and uses the LE transport, and its progress continues in the
                // callback's onConnectionStateChange.
                Runnable connectTask = () -> {
                    BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceCopy.bluetoothMacAddr);
                    gattCallback.setDevice(pendingDevice);
                    bluetoothDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                };
                // busy is set before the task is queued, so a second connect2 in the meantime is
                // refused.
                deviceCopy.busy = true;
                executor.execute(connectTask);
                break;
            }
            case SPP: {
                if (!systemUtil.hasBluetoothPermissions(context)) {
                    sendConnectStatus(deviceCopy.port, Scene.CONN_ERR_PERMISSION, callback);
                    return;
                }

                if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    sendConnectStatus(deviceCopy.port, Scene.CONN_ERR_SYSTEM, callback);
                    return;
                }

                // if device is valid
                if (!systemUtil.isValidMacAddress(deviceCopy)) {
                    sendConnectStatus(deviceCopy.port, Scene.CONN_ERR_PARAM, callback);
                    return;
                }

                deviceCopy.busy = true;
                BluetoothDevice remoteDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceCopy.getBluetoothMacAddr());
                // try to bond
                if (remoteDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                    connectingDevice = deviceCopy;
                    connectingDevice.busy = true;

                    IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                    Runnable bondRelease = () -> {
                        if (context != null && bondReceiver != null) {
                            try {
                                context.unregisterReceiver(bondReceiver);
                            } catch (Exception ignored) { }
                            bondReceiver = null;
                        }
                    };

                    // Sends status 1 and releases the bond receiver after 30 s unless a bond
                    // result clears the main handler first.
                    Runnable bondTimeout = () -> {
                        bondRelease.run();
                        if (connectingDevice != null) {
                            sendConnectStatus(CTPL.Port.SPP, Scene.INNER_ERR_BOND, callback);
                        }
                    };

                    // For automatic bonding, the connect receiver gets the default PIN list and
                    // its retry count starts again from zero.
                    if (connectReceiver != null && callback != null && callback.autoSPPBond()) {
                        connectReceiver.sppPIN = PrinterConstants.defaultPins;
                        connectReceiver.bondRetryTimes = 0;
                    }

                    // Reacts only to the device being connected. BOND_BONDED frees pendingDevice
                    // and posts INNER_CONTINUE_BOND, and BOND_NONE posts INNER_ERR_BOND. Both
                    // cancel the timeout by clearing every queued main-handler callback and
                    // message, which also drops any other message still queued there. BOND_BONDING
                    // is ignored.
                    bondReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            final BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            if (bluetoothDevice == null) {
                                // A broadcast without a device is reported through INNER_CALL_ERR
                                // and reaches the callback as CONN_ERR_BOND.
                                sendConnectStatus(CTPL.Port.SPP, Scene.CONN_ERR_BOND, callback);
                                return;
                            }
                            boolean sameDevice = connectingDevice != null && bluetoothDevice.getAddress().equals(connectingDevice.bluetoothMacAddr);
                            if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED && sameDevice) {
                                if (pendingDevice != null) {
                                    pendingDevice.busy = false;
                                    pendingDevice = null;
                                }
                                mainHandler.removeCallbacksAndMessages(null);
                                mainHandler.post(bondRelease);
                                sendObjectMessage(CTPL.Port.SPP, Scene.INNER_CONTINUE_BOND, null, callback);
                            } else if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE && sameDevice) {
                                mainHandler.removeCallbacksAndMessages(null);
                                mainHandler.post(bondRelease);
                                sendConnectStatus(CTPL.Port.SPP, Scene.INNER_ERR_BOND, callback);
                            }
                        }
                    };
                    context.registerReceiver(bondReceiver, filter);

                    // --- 开始绑定 ---
                    mainHandler.postDelayed(bondTimeout, PrinterConstants.bondTimeoutMs);
                    remoteDevice.createBond();
                } else {
                    ensureExecutor();
                    // connect() blocks on the pool thread. On IOException the socket is closed and
                    // CONN_ERR_SYSTEM is posted, and the main handler clears pendingDevice when it
                    // reports that status.
                    Runnable connTask = () -> {
                        BluetoothSocket bluetoothSocket = null;
                        try {
                            bluetoothSocket = remoteDevice.createRfcommSocketToServiceRecord(
                                    UUID.fromString(PrinterConstants.serialPortUuid));
                            bluetoothSocket.connect();
                            currentDevice = pendingDevice;
                            currentDevice.busy = false;
                            currentDevice.bluetoothSocket = bluetoothSocket;
                            currentDevice.lastActiveTime = System.currentTimeMillis();
                            pendingDevice = null;
                            sendObjectMessage(CTPL.Port.SPP, Scene.CONN_SUCC_PORT_SPP, null, callback);
                        } catch (IOException e) {
                            e.printStackTrace();
                            try {
                                if (bluetoothSocket != null) bluetoothSocket.close();
                            } catch (IOException ignored) { }
                            sendConnectStatus(CTPL.Port.SPP, Scene.CONN_ERR_SYSTEM, callback);
                        }
                    };
                    pendingDevice.busy = true;
                    executor.execute(connTask);
                }
                break;
            }
            case USB: {
                UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                HashMap<String, UsbDevice> deviceHashMap = usbManager == null
                        ? new HashMap<>()
                        : usbManager.getDeviceList();

                UsbDevice usbDevice = null;
                // Android 12 and later demand an explicit mutability flag, and this intent must be
                // mutable because UsbManager adds the grant result to it.
                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                        : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT
                        : 0);
                pendingDevice = deviceCopy;
                // A VID or PID of -1 accepts any device. Only the first candidate that passes the
                // filter is examined: it either triggers a permission request or is used.
                for (UsbDevice item : deviceHashMap.values()) {
                    // 指定了VID/PID时只接受匹配的设备
                    boolean mismatch = deviceCopy.usbVendorId != -1
                            && deviceCopy.usbProductId != -1
                            && (deviceCopy.usbVendorId != item.getVendorId()
                            || deviceCopy.usbProductId != item.getProductId());
                    if (mismatch) {
                        continue;
                    }
                    usbDevice = item;

                    // Without permission the connect stops here with the device busy, and the
                    // request uses the action registered in initialize, kept to this app's package.
                    if (!usbManager.hasPermission(usbDevice)) {
                        connectingDevice = pendingDevice;
                        connectingDevice.busy = true;
                        usbManager.requestPermission(usbDevice, PendingIntent.getBroadcast(context, 0,
                                new Intent(context.getPackageName() + PrinterConstants.usbPermissionAction)
                                        .setPackage(context.getPackageName()), flags));
                        return;
                    } else {
                        break;
                    }
                }

                // No device attached, or none that the VID/PID filter matches.
                if (usbDevice == null) {
                    // Reported directly on the caller's thread, like the early refusals.
                    pendingDevice = null;
                    notifyConnectResult(deviceCopy.port, Scene.CONN_ERR_NOT_ATTACH, callback);
                    return;
                }

                ensureExecutor();
                final UsbDevice finalDevice = usbDevice;
                // Interface 0 is claimed with force set, which detaches any kernel driver bound to
                // it. Each failure closes the connection, clears pendingDevice and reports
                // CONN_ERR_NOT_ATTACH through the main handler.
                Runnable openTask = () -> {
                    UsbInterface usbInterface = finalDevice.getInterface(0);
                    UsbDeviceConnection usbConnection = usbManager.openDevice(finalDevice);
                    CTPL.Port port = pendingDevice.port;
                    if (usbConnection == null) {
                        pendingDevice = null;
                        sendConnectStatus(port, Scene.CONN_ERR_NOT_ATTACH, callback);
                        return;
                    }
                    if (!usbConnection.claimInterface(usbInterface, true)) {
                        usbConnection.close();
                        pendingDevice = null;
                        sendConnectStatus(port, Scene.CONN_ERR_NOT_ATTACH, callback);
                        return;
                    }
                    if (!systemUtil.findBulkEndpoints(usbInterface, pendingDevice)) {
                        usbConnection.close();
                        pendingDevice = null;
                        sendConnectStatus(port, Scene.CONN_ERR_NOT_ATTACH, callback);
                        return;
                    }

                    // The actual VID and PID are recorded, replacing any -1 filter values from the
                    // request.
                    currentDevice = pendingDevice;
                    currentDevice.usbVendorId = finalDevice.getVendorId();
                    currentDevice.usbProductId = finalDevice.getProductId();
                    currentDevice.busy = false;
                    currentDevice.lastActiveTime = System.currentTimeMillis();
                    currentDevice.usbConnection = usbConnection;
                    pendingDevice = null;
                    sendObjectMessage(CTPL.Port.USB, Scene.CONN_SUCC_PORT_USB, null, callback);
                };
                pendingDevice.busy = true;
                executor.execute(openTask);
                break;
            }
            default:
                break;
        }
    }

    /**
     * A device still marked busy, during connect or retry, does not count as connected.
     */
    public boolean isConnected() {
        return currentDevice != null && !currentDevice.busy;
    }

    public String getConnectedAddress() {
        return currentDevice == null ? null : currentDevice.bluetoothMacAddr;
    }

    /**
     * Only a BLE link has a GATT to name the device, so SPP and USB links give null.
     */
    public String getConnectedName() {
        if (currentDevice != null && currentDevice.bluetoothGatt != null) {
            return currentDevice.bluetoothGatt.getDevice().getName();
        }
        return null;
    }

    /**
     * Only a fully connected device is closed. BLE teardown finishes later in
     * onConnectionStateChange, which clears currentDevice and reports 4.
     */
    public void disconnect() {
        // SPP and USB are torn down here and reported on the caller's thread. A USB report is made
        // only when a connection object exists.
        if (!isConnected()) {
            return;
        }
        if (currentDevice.port == null) {
            return;
        }

        switch (currentDevice.port) {
            case SPP: {
                if (currentDevice.bluetoothSocket != null) {
                    try {
                        currentDevice.bluetoothSocket.close();
                    } catch (IOException e) {
                        // A close failure is rethrown unchecked before currentDevice is cleared.
                        throw new RuntimeException(e);
                    }
                }
                currentDevice = pendingDevice = connectingDevice = retryDevice = null;
                if (callback != null) {
                    callback.onConnectRespsonse(CTPL.Port.SPP.ordinal(), Scene.CONN_ERR_DISCONNECT);
                }
                break;
            }
            case USB: {
                if (currentDevice.usbConnection != null) {
                    currentDevice.usbConnection.close();
                    currentDevice.usbConnection = null;
                    currentDevice.usbEndpointOut = null;
                    currentDevice.usbEndpointIn = null;
                    currentDevice.usbVendorId = -1;
                    currentDevice.usbProductId = -1;

                    currentDevice = pendingDevice = connectingDevice = retryDevice = null;
                    if (callback != null) {
                        callback.onConnectRespsonse(CTPL.Port.USB.ordinal(), Scene.CONN_ERR_DISCONNECT);
                    }
                }
                break;
            }
            case BLE: {
                if (currentDevice.bluetoothGatt != null) {
                    try {
                        currentDevice.bluetoothGatt.disconnect();
                    } catch (Exception ignored) { }
                }
                break;
            }
            default: {
                break;
            }
        }
        // Shutting the pool down also cancels the read loop and any send steps not yet run.
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    /**
     * Unlike disconnect, this also acts on a device still marked busy. It reports only for USB,
     * and it clears every attempt field for every port. For BLE the later disconnect callback
     * therefore finds neither a held device nor currentDevice and reports nothing.
     */
    protected void closeConnection() {
        if (currentDevice == null || currentDevice.port == null) {
            return;
        }

        switch (currentDevice.port) {
            case SPP: {
                if (currentDevice.bluetoothSocket != null) {
                    try {
                        currentDevice.bluetoothSocket.close();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
                break;
            }
            case USB: {
                if (currentDevice.usbConnection != null) {
                    currentDevice.usbConnection.close();
                    currentDevice.usbConnection = null;
                    currentDevice.usbEndpointOut = null;
                    currentDevice.usbEndpointIn = null;
                    currentDevice.usbVendorId = -1;
                    currentDevice.usbProductId = -1;

                    if (callback != null) {
                        callback.onConnectRespsonse(CTPL.Port.USB.ordinal(), Scene.CONN_ERR_DISCONNECT);
                    }
                }
                break;
            }
            case BLE:
                if (currentDevice.bluetoothGatt != null) {
                    try {
                        currentDevice.bluetoothGatt.disconnect();
                    } catch (Exception ignored) { }
                }
                break;
            default:
                break;
        }
        if (executor != null) {
            executor.shutdownNow();
        }

        pendingDevice = currentDevice = connectingDevice = retryDevice = null;
    }

    /**
     * Returns 0 when the bytes are accepted and -1 otherwise. For BLE, 0 means queued, not yet
     * written.
     */
    public int write2(byte[] bytes) {
        final Device device = currentDevice;
        if (device == null || bytes == null || bytes.length == 0) {
            return -1;
        }
        if (device.port == CTPL.Port.COM || device.port == CTPL.Port.WIFI) {
            return -1;
        }

        switch (device.port) {
            case SPP: {
                try {
                    device.bluetoothSocket.getOutputStream().write(bytes);
                    device.bluetoothSocket.getOutputStream().flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    return -1;
                }
                break;
            }
            case USB: {
                try {
                    // Transfers are split into 16 KiB pieces with no timeout. 40000 bytes go out
                    // as two 16384-byte pieces and then 7232 bytes. A length that is an exact
                    // multiple ends with a zero-length transfer.
                    if (bytes.length <= 16 * 1024) {
                        device.usbConnection.bulkTransfer(device.usbEndpointOut, bytes, bytes.length, 0);
                    } else {
                        int pieces = bytes.length / (16 * 1024);
                        if (pieces >= 1) {
                            byte[] temp = new byte[16 * 1024];
                            for (int j = 0; j <= pieces - 1; j++) {
                                System.arraycopy(bytes, j * (16 * 1024), temp, 0, 16 * 1024);
                                device.usbConnection.bulkTransfer(device.usbEndpointOut, temp, 16 * 1024, 0);
                            }
                            int remainder = bytes.length - (16 * 1024) * pieces;
                            temp = new byte[remainder];
                            System.arraycopy(bytes, (16 * 1024) * pieces, temp, 0, bytes.length - (16 * 1024) * pieces);
                            device.usbConnection.bulkTransfer(device.usbEndpointOut, temp, remainder, 0);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return -1;
                }
                break;
            }
            case BLE: {
                // The BLE payload size per write is mtu - 3 after the MTU exchange, or 20 otherwise.
                int payloadSize = device.blePayloadSize;

                LinkedList<byte[]> chunks = new LinkedList<>();
                int i = 0;
                // Cuts the bytes into payload-sized slices, with a shorter last slice. 600 bytes
                // at 253 give 253, 253 and 94, and the loop stops at i = 3 because 759 is past the
                // last index.
                while (i * payloadSize <= bytes.length - 1 && i * payloadSize < Math.min(bytes.length, i * payloadSize + payloadSize)) {
                    chunks.add(Arrays.copyOfRange(bytes,i * payloadSize, Math.min(bytes.length, i * payloadSize + payloadSize)));
                    i++;
                }
                if (!chunks.isEmpty()) {
                    device.dataQueue.addAll(chunks);
                }
                // sending is false only while nothing is being sent. An idle queue needs this
                // call to start, while a running send chain picks up the new chunks by itself.
                if (!device.sending && !device.dataQueue.isEmpty()) {
                    gattCallback.sendNext(device.bluetoothGatt);
                }
                break;
            }
            default: {
                return -1;
            }
        }
        return 0;
    }

    /**
     * While true, a drained BLE queue keeps its throttle counters instead of resetting them.
     */
    protected static volatile boolean writing = false;

    /**
     * Shared state for the firmware and font transfers. An index and size of -1 mean no transfer
     * is running, and the size is set from the printer's package frame.
     */
    protected static volatile byte[] otaData;
    protected static volatile int otaIndex = -1;
    protected static volatile int otaChunkSize = -1;
    protected static volatile byte[] otaFontData;
    protected static volatile int otaFontIndex = -1;
    protected static volatile int otaFontChunkSize = -1;

    /**
     * Stores the image and sends the start command with 0x01. The printer's reply carrying a
     * package size then starts the chunk sends in the main handler.
     */
    public void setOtaData(byte[] data) {
        this.otaData = data;
        byte[] oper = CommandBuilder.nextFrame(PrinterConstants.otaCommands[0], new byte[] {0x01}, false);
        getInstance().write2(oper);
    }

    /**
     * Sends the chunk at otaIndex of otaChunkSize bytes; a null chunk sends nothing. Empty or
     * missing data resets the transfer state instead.
     */
    protected void sendOtaChunk() {
        if (otaData == null || otaData.length == 0) {
            otaData = null;
            otaIndex = otaChunkSize = -1;
            return;
        }
        byte[] chunk = ByteUtils.chunk(otaData, otaIndex, otaChunkSize);
        if (chunk != null) {
            byte[] oper = CommandBuilder.nextFrame(PrinterConstants.otaCommands[1], chunk, false);
            getInstance().write2(oper);
        }
    }

    /**
     * The state is cleared before the CRC-8 of the whole image is sent, so a late acknowledgement
     * finds otaChunkSize at -1 and sends nothing more.
     */
    protected void finishOta() {
        if (otaData == null || otaData.length == 0) {
            otaData = null;
            otaIndex = otaChunkSize = -1;
            return;
        }
        byte crc8 = ByteUtils.checksumCrc8(otaData);
        otaData = null;
        otaIndex = otaChunkSize = -1;
        byte[] oper = CommandBuilder.nextFrame(PrinterConstants.otaCommands[2], new byte[] { crc8 }, false);
        getInstance().write2(oper);
    }

    /**
     * Starts a font transfer in the same way, with its own command and a 0x00 argument.
     */
    public void setOtaFontData(byte[] data) {
        this.otaFontData = data;
        byte[] oper = CommandBuilder.nextFrame(PrinterConstants.otaCommands[3], new byte[] {0x00}, false);
        getInstance().write2(oper);
    }

    /**
     * Sends the font chunk at otaFontIndex of otaFontChunkSize bytes, and resets the font state
     * when there is no data.
     */
    protected void sendOtaFontChunk() {
        if (otaFontData == null || otaFontData.length == 0) {
            otaFontData = null;
            otaFontIndex = otaFontChunkSize = -1;
            return;
        }
        byte[] chunk = ByteUtils.chunk(otaFontData, otaFontIndex, otaFontChunkSize);
        if (chunk != null) {
            byte[] oper = CommandBuilder.nextFrame(PrinterConstants.otaCommands[4], chunk, false);
            getInstance().write2(oper);
        }
    }

    /**
     * Sends the font image's CRC-8 after clearing the font state, which ends the transfer.
     */
    protected void finishOtaFont() {
        if (otaFontData == null || otaFontData.length == 0) {
            otaFontData = null;
            otaFontIndex = otaFontChunkSize = -1;
            return;
        }
        byte crc8 = ByteUtils.checksumCrc8(otaFontData);
        otaFontData = null;
        otaFontIndex = otaFontChunkSize = -1;
        byte[] oper = CommandBuilder.nextFrame(PrinterConstants.otaCommands[5], new byte[] { crc8 }, false);
        getInstance().write2(oper);
    }
}
