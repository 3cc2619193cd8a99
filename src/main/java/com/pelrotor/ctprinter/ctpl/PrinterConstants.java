/*
 * Collects the fixed parameters of the printer link: connection settings, timeouts, frame type
 * codes, tables of {frame type, command code} pairs grouped by purpose, and per-model throttle
 * pairs. Three field tables map a field id to a name and a length for the model, setting and
 * status records. The first static block fills them from the id arrays, and the second, which must
 * run after it, sums the lengths into total record sizes. Everything is static, so the tables are
 * built once when the class loads.
 */
package com.pelrotor.ctprinter.ctpl;

import android.text.TextUtils;
import android.util.SparseArray;

import java.util.AbstractMap;

final class PrinterConstants {

    /**
     * The well-known Bluetooth Serial Port Profile service UUID.
     */
    protected static final String serialPortUuid = "00001101-0000-1000-8000-00805F9B34FB";
    protected static final int protocolVersion = 23;

    protected static final int bufferSize = 256;
    protected static final int retryCount = 5;

    protected static final String[] defaultPins = new String[]{"0000", "1234"};

    protected static final String usbPermissionAction = ".usb_permission_resp";

    /**
     * Written as 1000L times seconds so the product is a long: 30000 ms here and 20000 ms for the
     * read timeout.
     */
    protected static final long bondTimeoutMs = 1000L * 30;
    protected static final long readTimeoutMs = 1000L * 20;

    /**
     * As a compile-time int constant it narrows into the byte tables without a cast, where it is
     * stored as -1, the same bits as 0xFF.
     */
    protected final static int NO_VALUE = -1;

    /**
     * Frame type codes, used as the first element of each command table entry.
     */
    protected final static byte frameTypeNone = 0;
    protected final static byte frameTypeCommand = 1;
    protected final static byte frameTypeQuery = 2;
    protected final static byte frameTypeAck = 4;
    protected final static byte frameTypeData = 5;
    protected final static byte frameTypeError = 6;

    // Each entry: {frame type, command code}
    protected final static byte[][] otaCommands = {
            {frameTypeQuery, 0x02},
            {frameTypeQuery, 0x03},
            {frameTypeQuery, 0x04},
            {frameTypeQuery, 0x11},
            {frameTypeQuery, 0x12},
            {frameTypeQuery, 0x13}
    };

    /**
     * One entry carries NO_VALUE, so its code byte is -1 rather than a listed command code.
     */
    protected final static byte[][] printCommands = {
            {frameTypeData, 0x24},
            {frameTypeData, 0x22},
            {frameTypeData, 0x03},
            {frameTypeData, 0x02},
            {frameTypeCommand, 0x01},
            {frameTypeCommand, 0x16},
            {frameTypeData, 0x2A},
            {frameTypeCommand, NO_VALUE},
            {frameTypeCommand, 0x09},
            {frameTypeCommand, 0x10},
            {frameTypeCommand, 0x11},
            {frameTypeCommand, 0x14},
            {frameTypeCommand, 0x05},
            {frameTypeCommand, 0x06},
            {frameTypeCommand, 0x08},
            {frameTypeCommand, 0x12},
            {frameTypeCommand, 0x13},
            {frameTypeData, 0x29},
            {frameTypeData, 0x20},
            {frameTypeCommand, 0x15}
    };

    /**
     * Code 0x02 appears under the error, ack and data types, so a lookup must compare both bytes
     * of an entry, not the code alone.
     */
    protected final static byte[][] infoCommands = {
            {frameTypeError, 0x02},
            {frameTypeAck, 0x02},
            {frameTypeData, 0x35},
            {frameTypeData, 0x11},
            {frameTypeData, 0x07},
            {frameTypeData, 0x02},
            {frameTypeData, 0x03},
            {frameTypeData, 0x12},
            {frameTypeData, 0x33},
            {frameTypeData, 0x06},
            {frameTypeData, 0x34},
            {frameTypeError, 0x03},
            {frameTypeError, 0x04},
            {frameTypeData, 0x04},
            {frameTypeError, 0x08}
    };

    /**
     * Codes 0x34, 0x11, 0x07 and 0x12 also occur in infoCommands with the same data type, so one
     * pair can match more than one table.
     */
    protected final static byte[][] settingCommands = {
            {frameTypeData, 0x34},
            {frameTypeData, 0x11},
            {frameTypeData, 0x07},
            {frameTypeData, 0x12},
            {frameTypeData, 0x31},
    };

    /**
     * Codes above 0x7F need the (byte) cast and are stored as negatives, so 0x81 becomes -127;
     * compare them as bytes, or mask with 0xFF before comparing with ints.
     */
    protected final static byte[][] notifyCommands = {
            {frameTypeCommand, (byte) 0x81},
            {frameTypeData, (byte) 0x81},
            {frameTypeData, (byte) 0x82},
            {frameTypeData, (byte) 0x83},
            {frameTypeData, (byte) 0x86},
            {frameTypeData, (byte) 0x87},
            {frameTypeData, (byte) 0x88},
            {frameTypeData, (byte) 0x91},
            {frameTypeData, (byte) 0x92},
            {frameTypeData, (byte) 0x96},
            {frameTypeData, (byte) 0x97},
            {frameTypeData, (byte) 0x99},
            {frameTypeData, (byte) 0xA1},
            {frameTypeData, (byte) 0xA5},
            {frameTypeData, (byte) 0xA6},
            {frameTypeData, (byte) 0xA7},
            {frameTypeQuery, (byte) 0x82}
    };

    // Table: Key: field id, Value: [Field Name, Field Length]
    protected final static SparseArray<AbstractMap.SimpleEntry<String, Integer>> modelFields;

    /**
     * Builds a new two-element array on each call, so callers may change it freely. Matching is
     * exact and case-sensitive: CT230B, F18 and K20F get {2048, 375}, the string "0XFF" gets {307,
     * 180}, and every other name, null and empty included, gets {1433, 350}.
     */
    protected static long[] getThrottleWindow(String model) {

        // TextUtils.isEmpty is true for null as well as for empty, so mapping to "" avoids the
        // NullPointerException a switch on a null String throws.
        if (TextUtils.isEmpty(model)) model = "";

        switch (model) {
            case "CT320B": {
                return new long[]{1433, 350};
            }
            case "CT230B": {
                return new long[]{2048, 375};
            }
            case "F18": {
                return new long[]{2048, 375};
            }
            case "K20F": {
                return new long[]{2048, 375};
            }
            case "": {
                return new long[]{1433, 350};
            }
            case "0XFF": {
                return new long[]{307, 180};
            }
            case "K30F":
                return new long[]{1433, 350};
            default:
                return new long[]{1433, 350};
        }
    }

    /**
     * Model field ids 0x01 to 0x09, the keys of modelFields.
     */
    private static final byte modelId = 0x01;
    private static final byte modelDpi = 0x02;
    private static final byte modelSupportCompress = 0x03;
    private static final byte modelTwoColor = 0x04;
    private static final byte modelDeviceCutter = 0x05;
    private static final byte modelSupportCarbonDetection = 0x06;
    private static final byte modelPrintMaxWidthMm = 0x07;
    private static final byte modelPrintMaxHeightMm = 0x08;
    private static final byte modelAlignment = 0x09;

    // Table: Key: field id, Value: [Field Name, Field Length]
    protected final static SparseArray<AbstractMap.SimpleEntry<String, Integer>> settingFields;

    /**
     * Setting field ids 0x01 to 0x0C reuse the same numbers as the model ids, so each table must
     * be read with its own id set.
     */
    private static final byte settingFeatures = 0x01;
    private static final byte settingPaperType = 0x02;
    private static final byte settingGapHeight = 0x03;
    private static final byte settingFeedOffset = 0x04;
    private static final byte settingDarkness = 0x05;
    private static final byte settingSpeed = 0x06;
    private static final byte settingDirection = 0x07;
    private static final byte settingYOffset = 0x08;
    private static final byte settingXOffset = 0x09;
    private static final byte settingCalibrationMm = 0x0A;
    private static final byte settingAutoShutdown = 0x0B;
    private static final byte settingMemoryBufferIdle = 0x0C;

    // Table: Key: field id, Value: [Field Name, Field Length]
    protected static final SparseArray<AbstractMap.SimpleEntry<String, Integer>> statusFields;

    /**
     * Status field ids 0x01 to 0x05, the keys of statusFields.
     */
    private static final byte statusPrintMode = 0x01;
    private static final byte statusSerialNumber = 0x02;
    private static final byte statusFirmwareVersion = 0x03;
    private static final byte statusHardwareVersion = 0x04;
    private final static byte statusBattery = 0x05;

    /**
     * The static blocks address these arrays by position. Each array must list its ids in the same
     * order as the puts below and hold as many ids as its table has entries.
     */
    protected final static byte[] modelFieldIds = {
            modelId, modelDpi, modelSupportCompress, modelTwoColor, modelDeviceCutter,
            modelSupportCarbonDetection, modelPrintMaxWidthMm, modelPrintMaxHeightMm, modelAlignment
    };

    protected final static byte[] settingFieldIds = {
            settingFeatures, settingPaperType, settingGapHeight, settingFeedOffset, settingDarkness,
            settingSpeed, settingDirection, settingYOffset, settingXOffset, settingCalibrationMm,
            settingAutoShutdown, settingMemoryBufferIdle
    };

    protected final static byte[] statusFieldIds = {
            statusPrintMode, statusSerialNumber, statusFirmwareVersion, statusHardwareVersion, statusBattery
    };

    // Static Constructor
    static {

        // SparseArray keys are ints, so each byte id widens to itself; all ids are below 0x80, so
        // none becomes negative.
        modelFields = new SparseArray<>();
        settingFields = new SparseArray<>();
        statusFields = new SparseArray<>();


        modelFields.put(modelFieldIds[0], new AbstractMap.SimpleEntry<>("Model", 16));
        modelFields.put(modelFieldIds[1], new AbstractMap.SimpleEntry<>("Dpi", 1));
        modelFields.put(modelFieldIds[2], new AbstractMap.SimpleEntry<>("SupportCompress", 1));
        modelFields.put(modelFieldIds[3], new AbstractMap.SimpleEntry<>("TwoColor", 1));
        modelFields.put(modelFieldIds[4], new AbstractMap.SimpleEntry<>("DeviceCutter", 1));
        modelFields.put(modelFieldIds[5], new AbstractMap.SimpleEntry<>("SupportCarbonDetection", 1));
        modelFields.put(modelFieldIds[6], new AbstractMap.SimpleEntry<>("DevicePrintMaxWidthMM", 1));
        modelFields.put(modelFieldIds[7], new AbstractMap.SimpleEntry<>("DevicePrintMaxHeightMM", 2));
        modelFields.put(modelFieldIds[8], new AbstractMap.SimpleEntry<>("PrintAlignment", 1));

        settingFields.put(settingFieldIds[0], new AbstractMap.SimpleEntry<>("FunctionStatus", 4));
        settingFields.put(settingFieldIds[1], new AbstractMap.SimpleEntry<>("PaperType", 1));
        settingFields.put(settingFieldIds[2], new AbstractMap.SimpleEntry<>("GapHeightMM", 1));
        settingFields.put(settingFieldIds[3], new AbstractMap.SimpleEntry<>("FeedOffsetMM", 1));
        settingFields.put(settingFieldIds[4], new AbstractMap.SimpleEntry<>("Density", 1));
        settingFields.put(settingFieldIds[5], new AbstractMap.SimpleEntry<>("Speed", 2));
        settingFields.put(settingFieldIds[6], new AbstractMap.SimpleEntry<>("Direction", 1));
        settingFields.put(settingFieldIds[7], new AbstractMap.SimpleEntry<>("PrintOffsetYMM", 1));
        settingFields.put(settingFieldIds[8], new AbstractMap.SimpleEntry<>("PrintOffsetXMM", 1));
        settingFields.put(settingFieldIds[9], new AbstractMap.SimpleEntry<>("CalibrationMM", 1));
        settingFields.put(settingFieldIds[10], new AbstractMap.SimpleEntry<>("AutoShutdownMinute", 1));
        settingFields.put(settingFieldIds[11], new AbstractMap.SimpleEntry<>("MemoryBufferIdle", 4));

        statusFields.put(statusFieldIds[0], new AbstractMap.SimpleEntry<>("PrintMode", 1));
        statusFields.put(statusFieldIds[1], new AbstractMap.SimpleEntry<>("SerialNumber", 48));
        statusFields.put(statusFieldIds[2], new AbstractMap.SimpleEntry<>("FirmwareVersion", 16));
        statusFields.put(statusFieldIds[3], new AbstractMap.SimpleEntry<>("HardwareVersion", 6));
        statusFields.put(statusFieldIds[4], new AbstractMap.SimpleEntry<>("Battery", 1));

    }

    /**
     * Assigned only in the second static block. Java runs static initializers in textual order, so
     * the tables exist when the sums are taken; moving that block above the first would hit null
     * tables.
     */
    protected final static int modelLength;
    protected final static int settingsLength;
    protected final static int statusLength;

    static {

        int length = 0;

        // Loops up to the table size but reads entries through the id array, so an id with no
        // table entry yields null and getValue throws while the class loads. With the current
        // table this gives 16+1+1+1+1+1+1+2+1 = 25.
        for (int i = 0; i < modelFields.size(); i++)
            length += modelFields.get(modelFieldIds[i]).getValue();

        modelLength = length;

        length = 0;

        // With the current table, 4+1+1+1+1+2+1+1+1+1+1+4 gives 19.
        for (int i = 0; i < settingFields.size(); i++)
            length += settingFields.get(settingFieldIds[i]).getValue();

        settingsLength = length;

        length = 0;

        // With the current table, 1+48+16+6+1 gives 72.
        for (int i = 0; i < statusFields.size(); i++)
            length += statusFields.get(statusFieldIds[i]).getValue();

        statusLength = length;

    }
}
