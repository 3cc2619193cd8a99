/*
 * Holds package-wide constants for connecting: auto-bond PINs, timeouts, BLE retry and MTU values,
 * the SPP UUID, and function scope codes with {scope, code} pairs grouped by purpose. The static
 * block fills three SparseArray tables that map a field key byte to a field name and its width in
 * bytes. It then sums each table's widths into a byte count, so the counts are ready as soon as
 * the class loads.
 */
package com.pelrotor.ctprinter.ctpl;

import android.util.SparseArray;

import java.util.AbstractMap;

/**
 * Some data default config
 */
final class ConnectConfig {
    /**
     * BT bond pin code.
     */
    protected static final String[] sppAutoPIN = {"0000", "1234"};

    /**
     * Action suffix of the USB permission response.
     */
    protected static final String USB_PERMISSION_RESP = ".usb_permission_resp";
    /**
     * BT bond max waiting time(ms).
     */
    protected static final long SPP_BOND_TIME_OUT_MS = 1000 * 30;
    /**
     * Connect max waiting time(ms).
     */
    protected static final long CONN_TIME_OUT_MS = 1000 * 20;

    /**
     * Error value.
     */
    protected static final int VALUE_ERR = -1;
    protected static final int BLE_CONN_RETRY_DEFAULT_COUNT = 5;
    /**
     * Both MTU values are 23 bytes, the default ATT MTU of Bluetooth LE, so the hoped-for value
     * equals the default.
     */
    protected static final int BLE_ATT_MTU_HOPE = 23;
    protected static final int BLE_ATT_MTU_DEFAULT = 23;
    /**
     * Serial port profile UUID.
     */
    protected static final String UUID_SPP = "00001101-0000-1000-8000-00805F9B34FB";

    /**
     * These scope values match the first byte of the pairs in the tables below; no table uses 0,
     * and no constant has the value 3.
     */
    protected static final byte FUNC_TEST = 0;
    protected static final byte FUNC_PRINT = 1;
    protected static final byte FUNC_UPGRADE = 2;
    protected static final byte FUNC_FACTORY = 4;
    protected static final byte FUNC_SETTING = 5;
    protected static final byte FUNC_INFO = 6;
    /**
     * Each pair is {scope, code}, the first two bytes of a message in the layout DeviceResp
     * describes. Java bytes are signed, so codes of 0x80 and above are written negative: -1 is
     * 0xFF.
     */
    protected static final byte[][] scopePrint =
            {{5, 36}, {5, 34}, {5, 3}, {5, 2}, {1, 1}, {1, 22}, {5, 42}, {1, -1}, {1, 9}, {1, 16},
                    {1, 17}, {1, 20}, {1, 5}, {1, 6}, {1, 8}, {1, 18}, {1, 19}, {5, 41}, {5, 32}, {1, 21}};
    protected static final byte[][] scopeInfo =
            {{6, 2}, {4, 2}, {5, 53}, {5, 17}, {5, 7}, {5, 2}, {5, 3}, {5, 18}, {5, 51},
                    {5, 6}, {5, 52}, {6, 3}, {6, 4}};
    protected static final byte[][] scopeSetting =
            {{5, 52}, {5, 17}, {5, 7}, {5, 18}, {5, 49}};
    /**
     * Every code in this table has the top bit set; for example, -127 is 0x81 and -126 is 0x82.
     */
    protected static final byte[][] scopeResp =
            {{1, -127}, {5, -127}, {5, -126}, {5, -125}, {5, -122}, {5, -121}, {5, -120},
                    {5, -111}, {5, -110}, {5, -106}, {5, -105}, {5, -103}, {5, -95}, {5, -91},
                    {5, -90}, {5, -89}, {2, -126}};

    /**
     * Each table maps a key byte to an entry holding the field name and the field width in bytes.
     * The summing loops below walk the key arrays by position.
     */
    protected static final SparseArray<AbstractMap.SimpleEntry<String, Integer>> hardwareConfigMap = new SparseArray<>();
    protected static final SparseArray<AbstractMap.SimpleEntry<String, Integer>> firmwareInfoMap = new SparseArray<>();
    protected static final SparseArray<AbstractMap.SimpleEntry<String, Integer>> displayInfoMap = new SparseArray<>();
    protected static final byte[] hardwareConfigKey = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09};
    protected static final byte[] firmwareInfoKey = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c};
    protected static final byte[] displayInfoKey = {0x01, 0x02, 0x03, 0x04, 0x05};
    /**
     * These hold the total field widths per table and are assigned once in the static block; with
     * the widths given, they come to 25, 19 and 73 bytes.
     */
    protected static final int hardwareConfigByteCount;
    protected static final int firmwareInfoByteCount;
    protected static final int displayInfoByteCount;

    static {
        hardwareConfigMap.put(hardwareConfigKey[0], new AbstractMap.SimpleEntry<>("Model", 0x10));
        hardwareConfigMap.put(hardwareConfigKey[1], new AbstractMap.SimpleEntry<>("Dpi", 0x01));
        hardwareConfigMap.put(hardwareConfigKey[2], new AbstractMap.SimpleEntry<>("SupportCompress", 0x01));
        hardwareConfigMap.put(hardwareConfigKey[3], new AbstractMap.SimpleEntry<>("TwoColor", 0x01));
        hardwareConfigMap.put(hardwareConfigKey[4], new AbstractMap.SimpleEntry<>("DeviceCutter", 0x01));
        hardwareConfigMap.put(hardwareConfigKey[5], new AbstractMap.SimpleEntry<>("SupportCarbonDetection", 0x01));
        hardwareConfigMap.put(hardwareConfigKey[6], new AbstractMap.SimpleEntry<>("DevicePrintMaxWidthMM", 0x01));
        hardwareConfigMap.put(hardwareConfigKey[7], new AbstractMap.SimpleEntry<>("DevicePrintMaxHeightMM", 0x02));
        hardwareConfigMap.put(hardwareConfigKey[8], new AbstractMap.SimpleEntry<>("PrintAlignment", 0x01));

        firmwareInfoMap.put(firmwareInfoKey[0], new AbstractMap.SimpleEntry<>("FunctionStatus", 0x04));
        firmwareInfoMap.put(firmwareInfoKey[1], new AbstractMap.SimpleEntry<>("PaperType", 0x01));
        firmwareInfoMap.put(firmwareInfoKey[2], new AbstractMap.SimpleEntry<>("GapHeightMM", 0x01));
        firmwareInfoMap.put(firmwareInfoKey[3], new AbstractMap.SimpleEntry<>("FeedOffsetMM", 0x01));
        firmwareInfoMap.put(firmwareInfoKey[4], new AbstractMap.SimpleEntry<>("Density", 0x01));
        firmwareInfoMap.put(firmwareInfoKey[5], new AbstractMap.SimpleEntry<>("Speed", 0x02));
        firmwareInfoMap.put(firmwareInfoKey[6], new AbstractMap.SimpleEntry<>("Direction", 0x01));
        firmwareInfoMap.put(firmwareInfoKey[7], new AbstractMap.SimpleEntry<>("PrintOffsetYMM", 0x01));
        firmwareInfoMap.put(firmwareInfoKey[8], new AbstractMap.SimpleEntry<>("PrintOffsetXMM", 0x01));
        firmwareInfoMap.put(firmwareInfoKey[9], new AbstractMap.SimpleEntry<>("CalibrationMM", 0x01));
        firmwareInfoMap.put(firmwareInfoKey[10], new AbstractMap.SimpleEntry<>("AutoShutdown", 0x01));
        firmwareInfoMap.put(firmwareInfoKey[11], new AbstractMap.SimpleEntry<>("MemoryBufferIdle", 0x04));

        displayInfoMap.put(displayInfoKey[0], new AbstractMap.SimpleEntry<>("PrintMode", 0x01));
        // SerialNumber is 0x30 = 48 bytes, nearly two thirds of the 73-byte display total.
        displayInfoMap.put(displayInfoKey[1], new AbstractMap.SimpleEntry<>("SerialNumber", 0x30));
        displayInfoMap.put(displayInfoKey[2], new AbstractMap.SimpleEntry<>("FirmwareVersion", 0x10));
        displayInfoMap.put(displayInfoKey[3], new AbstractMap.SimpleEntry<>("HardwareVersion", 0x06));
        displayInfoMap.put(displayInfoKey[4], new AbstractMap.SimpleEntry<>("Battery", 0x02));

        // Total byte sizes of the fields in each map
        int resultTargetSize = 0;
        // The loop reads keys by position, so each map must hold an entry for every key in its
        // array. If a key were missing, get would return null and getValue would throw a
        // NullPointerException.
        for (int i = 0; i < hardwareConfigMap.size(); i++) {
            // For hardware: 16 + 1 + 1 + 1 + 1 + 1 + 1 + 2 + 1 = 25.
            resultTargetSize += hardwareConfigMap.get(hardwareConfigKey[i]).getValue();
        }
        hardwareConfigByteCount = resultTargetSize;
        // The sum is reset before each table so totals do not carry over.
        resultTargetSize = 0;
        for (int i = 0; i < firmwareInfoMap.size(); i++) {
            // For firmware: 4 + 1 + 1 + 1 + 1 + 2 + 1 + 1 + 1 + 1 + 1 + 4 = 19.
            resultTargetSize += firmwareInfoMap.get(firmwareInfoKey[i]).getValue();
        }
        firmwareInfoByteCount = resultTargetSize;
        resultTargetSize = 0;
        for (int i = 0; i < displayInfoMap.size(); i++) {
            // For display: 1 + 48 + 16 + 6 + 2 = 73.
            resultTargetSize += displayInfoMap.get(displayInfoKey[i]).getValue();
        }
        displayInfoByteCount = resultTargetSize;
    }
}
