/*
 * Builds outgoing printer commands and decodes the printer's replies. Binary frames are built by
 * boxProtocol, which stamps each one with a rolling serial number from a shared static counter and
 * with a CRC8. Text commands such as SIZE, TEXT, BARCODE and PRINT are CRLF-terminated lines, most
 * of them encoded with the GB2312 charset. Incoming bytes are split into DeviceResp frames by
 * parseCommandDD, which takes either a ByteBuffer (left ready for more writes) or a byte array.
 * unboxProtocol then turns one DeviceResp into an ordered map of named string values, chosen by
 * its scope and operation bytes; the ConnectConfig key tables pick the query scopes and drive the
 * field-by-field decoding of the ranged replies in scope 0x06.
 */
package com.pelrotor.ctprinter.ctpl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelrotor.ctprinter.ctpl.param.PaperType;
import com.pelrotor.ctprinter.ctpl.param.PrintMode;
import ctpl.util.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

/**
 * 将日常操作指令封装为CTPL命令；并定义了两种设备数据点的解析操作
 * <p>
 * CTPL协议术语表
 * * box-protocol：内涵协议
 * * unbox     ...            ：解析协议
 */
public final class CommandParser
{
    /**
     * Used by every text command except print to turn the command string into bytes, so non-ASCII
     * text in TEXT or BARCODE content goes out as GB2312.
     */
    public static final Charset charset = Charset.forName("GB2312");

    /**
     * Shared by all calls of the three-argument boxProtocol; each call advances it before use, so
     * a frame never reuses the previous frame's serial until the counter wraps.
     */
    static byte serialNum = 0;

    /**
     * Builds a frame with the next serial number. Starting from 0, successive calls produce
     * serials 1, 2, … 126, then 0, then 1 again.
     */
    static byte[] boxProtocol(@NonNull byte[] scope, @Nullable byte[] origin, boolean isReadOnly) {
        serialNum++;
        // The reset happens as soon as the counter reaches 0x7F, so 0x7F itself is never sent and
        // the byte never overflows into negative values.
        if (serialNum >= 0x7F) {
            serialNum = 0x00;
        }
        return boxProtocol(scope, serialNum, origin, isReadOnly);
    }

    /**
     * Lays out a frame as 0xDD, serial, two scope bytes, two length bytes (high then low),
     * payload, CRC8, 0xDD. For example, a 2-byte payload gives a 10-byte frame: length bytes 0x00
     * 0x02, payload at indexes 6–7, CRC at 8 and the closing 0xDD at 9. scope must hold at least
     * two bytes.
     */
    static byte[] boxProtocol(@NonNull byte[] scope, byte serialNum, @Nullable byte[] origin, boolean isReadOnly) {
        // The 8 extra bytes are the six header bytes plus the CRC and the trailing marker; a null
        // payload gives a bare 8-byte frame.
        byte[] data = new byte[origin == null ? 8 : origin.length + 8];
        data[0] = (byte) 0xDD;
        data[1] = serialNum;
        data[2] = scope[0];
        data[3] = scope[1];
        // With isReadOnly the length field is written as zero even when a payload is given, but
        // the payload bytes are still copied in below.
        if (isReadOnly) {
            data[4] = 0x00;
            data[5] = 0x00;
        }
        else {
            // When a payload is null or empty, the length bytes keep their default value of zero
            // from array creation.
            if (origin != null && origin.length > 0) {
                // Splits the payload length big-endian; 300 bytes becomes 0x01 then 0x2C.
                data[4] = (byte) (origin.length >> 8);
                data[5] = (byte) (origin.length & 0x00FF);
            }
        }
        // The payload always starts at index 6, right after the length field.
        if (origin != null && origin.length > 0)
            System.arraycopy(origin, 0, data, 6, origin.length);
        // The CRC covers indexes 1 through length-3 (serial, scope, length and payload) and
        // excludes both 0xDD markers and the CRC slot itself; it must be computed only after the
        // payload is copied in.
        data[data.length - 1 - 1] = ByteUtils.checksumCrc8(Arrays.copyOfRange(data, 1, data.length - 1 - 1));
        data[data.length - 1] = (byte) 0xDD;
        return data;
    }

    /**
     * Decodes one parsed frame into string values. Keys follow the order in which they were put,
     * thanks to the LinkedHashMap. An unknown scope, an unknown operation, a size mismatch or an
     * unlisted value code leaves the map empty or without that key; nothing is thrown for those
     * cases.
     */
    protected static LinkedHashMap<String, String> unboxProtocol(DeviceResp item) {
        LinkedHashMap<String, String> ret = new LinkedHashMap<>();
        // Guards against a frame whose declared size disagrees with the bytes actually held, so
        // the indexed reads below stay within content for the fixed-size cases.
        if (item.content == null || item.content.length != item.contentSize) {
            return ret;
        }
        // Each case checks the operation byte and the exact content size before reading; a `break`
        // inside any branch leaves this switch and returns what has been collected so far.
        switch (item.funcScope) {
            case 0x01: {
                // 操作：cmdstatus;    功能：返回设备状态
                // 范围：系统内部・状态回包;
                if (item.funcOperate == (byte) 0x81 && item.contentSize == 6) {
                    // Status flags come from bits of the first byte. Bit 0 set means the cover is
                    // open; bits 2 and 5 are inverted, so set means paper not ready and device not
                    // idle; bit 4 means paused and bit 7 means overheated. For example, 0x21 gives
                    // cover Open, PaperReady true and DeviceIdle false.
                    ret.put("DeviceCover", (item.content[0] & 0x01) == 0x01 ? "Open" : "Close");
                    ret.put("PaperReady", (item.content[0] & 0x04) == 0x04 ? "false" : "true");
                    ret.put("DevicePause", (item.content[0] & 0x10) == 0x10 ? "true" : "false");
                    ret.put("DeviceIdle", (item.content[0] & 0x20) == 0x20 ? "false" : "true");
                    ret.put("DeviceOverHeat", (item.content[0] & 0x80) == 0x80 ? "true" : "false");
                    // Bytes 4 and 5 form a big-endian unsigned number; 0x01 0x2C gives PrintSerial
                    // "300". Bytes 1 to 3 are not read.
                    int serialNum = (((item.content[4] & 0xFF) << 8) + (item.content[5] & 0x00FF));
                    ret.put("PrintSerial", serialNum + "");
                }
                break;
            }
            case 0x04:
                // 操作：getmodel;    功能：获取打印机型号
                if (item.funcOperate == (byte) 0x82 && item.contentSize == 48) {
                    // Decodes with the platform default charset, not GB2312, and keeps the text
                    // before the first NUL, or all of it without one.
                    String str = new String(item.content);
                    str = str.indexOf(0x00) < 0 ? str : str.substring(0, str.indexOf(0x00));
                    ret.put("Model", str);
                }
                break;
            case 0x05:
                // 操作：getcmdmode    功能：获取打印机支持的指令类型
                if (item.funcOperate == (byte) 0x81) {
                    // Value codes other than 0x01 and 0x02 put no CommandMode key at all.
                    if (item.contentSize != 1) break;
                    int val = (int) (item.content[0] & 0xFF);
                    if (val == 0x01) {
                        ret.put("CommandMode", "Label");
                    }
                    else if (val == 0x02) {
                        ret.put("CommandMode", "Receipt");
                    }
                }
                // 操作：getdensity     功能：获取打印机浓度
                else if (item.funcOperate == (byte) 0x82) {
                    if (item.contentSize != 1) break;
                    ret.put("Density", ((int) (item.content[0] & 0xFF)) + "");
                }
                // 操作：getspeed       功能：获取打印机速度
                else if (item.funcOperate == (byte) 0x83) {
                    if (item.contentSize != 2) break;
                    // Two bytes big-endian, so 0x00 0x64 gives "100".
                    ret.put("Speed", ((((int) (item.content[0] & 0xFF)) << 8) + ((int) (item.content[1] & 0xFF))) + "");
                }
                // 操作：getbattery     功能：获取打印机电量
                else if (item.funcOperate == (byte) 0x86) {
                    if (item.contentSize != 1) break;
                    ret.put("Battery", ((int) (item.content[0] & 0xFF)) + "");
                }
                // 操作：getmemoryprint 功能：获取打印机是否在线打印
                else if (item.funcOperate == (byte) 0x87) {
                    if (item.contentSize != 1) break;
                    // Only zero reads as Off; any non-zero byte reads as On.
                    ret.put("MemoryPrint", ((int) (item.content[0] & 0xFF)) == 0x00 ? "Off" : "On");
                }
                // 操作：getsmartspeed  功能：获取打印机是否智能变速
                else if (item.funcOperate == (byte) 0x88) {
                    if (item.contentSize != 1) break;
                    ret.put("SmartVelocity", ((int) (item.content[0] & 0xFF)) == 0x00 ? "Off" : "On");
                }
                // 操作：getpapertype   功能：获取打印机纸张类型
                else if (item.funcOperate == (byte) 0x91) {
                    if (item.contentSize != 1) break;
                    int val = (int) (item.content[0] & 0xFF);
                    if (val == 0x00) {
                        ret.put("PaperType", "Label");
                    }
                    else if (val == 0x01) {
                        ret.put("PaperType", "Receipt");
                    }
                    else if (val == 0x02) {
                        ret.put("PaperType", "BlackMark");
                    }
                }
                // 操作：getautoshutdown 功能：获取打印机自动关机时间
                else if (item.funcOperate == (byte) 0x92) {
                    if (item.contentSize != 1) break;
                    int val = (int) (item.content[0] & 0xFF);
                    // Reported as the raw unsigned byte, 0 to 255.
                    ret.put("AutoShutdownMinute", val + "");
                }
                // 操作：getmemoryidle  功能：获取打印机在线剩余空间
                else if (item.funcOperate == (byte) 0x96) {
                    if (item.contentSize != 2) break;
                    // Big-endian unsigned 16-bit value, 0 to 65535.
                    int val = (((item.content[0] & 0xFF) << 8) + (item.content[1] & 0xFF));
                    ret.put("MemoryIdle", val + "");
                }
                // 操作：getbeepring    功能：获取打印机响铃
                else if (item.funcOperate == (byte) 0x97) {
                    // The first byte is the volume, and the next two bytes form a big-endian
                    // interval; 0x03 0x01 0xF4 gives BeepVol "3" and BeepInterval "500".
                    if (item.contentSize != 3) break;
                    int val = (((item.content[1] & 0xFF) << 8) + (item.content[2] & 0xFF));
                    ret.put("BeepVol", ((int) (item.content[0] & 0xFF)) + "");
                    ret.put("BeepInterval", val + "");
                }
                // 操作：getcloseoffset 功能：获取打印机关偏置量
                else if (item.funcOperate == (byte) 0x99) {
                    if (item.contentSize != 2) break;
                    ret.put("CloseOffset", ((((int) (item.content[0] & 0xFF)) << 8) + ((int) (item.content[1] & 0xFF))) + "");
                }
                // 操作：getprintdiec   功能：获取打印机打印方向
                else if (item.funcOperate == (byte) 0xA1) {
                    if (item.contentSize != 1) break;
                    int val = ((int) (item.content[0] & 0xFF));
                    if (val == 0x00) {
                        // Code 0x00 is stored as the string "0", and code 0x01 as "180".
                        ret.put("PrintDirection", val + "");
                    }
                    else if (val == 0x01) {
                        ret.put("PrintDirection", "180");
                    }
                }
                // 操作：resetfirmware  功能：查询打印机复位状态
                else if (item.funcOperate == (byte) 0xB1) {
                    if (item.contentSize != 1) break;
                    // Only a byte of exactly 0x01 gives "true".
                    ret.put("ResetFirmware", ((item.content[0] & 0xFF) == 0x01) + "");
                }
                // 操作：getdpi         功能：获取打印机DPI
                else if (item.funcOperate == (byte) 0xA5) {
                    if (item.contentSize != 1) break;
                    int val = ((int) (item.content[0] & 0xFF));
                    if (val == 0x00) {
                        ret.put("Dpi", "203");
                    }
                    else if (val == 0x01) {
                        ret.put("Dpi", "300");
                    }
                }
                // 操作：getprintalignment 功能：获取打印机打印对齐方式
                else if (item.funcOperate == (byte) 0xA6) {
                    if (item.contentSize != 1) break;
                    int val = ((int) (item.content[0] & 0xFF));
                    if (val == 0x00) {
                        ret.put("PrintAlignment", "Left");
                    }
                    else if (val == 0x01) {
                        ret.put("PrintAlignment", "Center");
                    }
                    else if (val == 0x02) {
                        ret.put("PrintAlignment", "Right");
                    }
                }
                // 操作：getprintmethod 功能：获取打印机打印方式
                else if (item.funcOperate == (byte) 0xA7) {
                    if (item.contentSize != 1) break;
                    int val = ((int) (item.content[0] & 0xFF));
                    if (val == 0x00) {
                        ret.put("PrintMethod", "Thermal");
                    }
                    else if (val == 0x01) {
                        ret.put("PrintMethod", "Carbon");
                    }
                }
                // 操作：gethardwareversion 功能：获取打印机硬件版本
                else if (item.funcOperate == (byte) 0xB3) {
                    // Takes the whole content as text in the platform default charset, with no NUL
                    // trimming and no size limit beyond at least one byte.
                    if (item.contentSize < 1) break;
                    ret.put("HardwareVersion", new String(item.content));
                }
                // 操作：getprintmode   功能：获取打印机打印模式
                else if (item.funcOperate == (byte) 0xB4) {
                    if (item.contentSize < 1) break;
                    // Switches on the signed byte; codes 0x00 to 0x03 match directly, and any
                    // other value puts nothing.
                    switch (item.content[0]) {
                        case 0x00:
                            ret.put("PrintMode", "Label-Gap");
                            break;
                        case 0x01:
                            ret.put("PrintMode", "Recepit-Continuous");
                            break;
                        case 0x02:
                            ret.put("PrintMode", "Label-Continuous");
                            break;
                        case 0x03:
                            ret.put("PrintMode", "Label-BlackMark");
                            break;
                    }
                }
                // 操作：getpresstype   功能：获取打印机数据压缩状态
                else if (item.funcOperate == (byte) 0xB5) {
                    if (item.contentSize != 1) break;
                    // Any non-zero byte counts as support.
                    ret.put("SupportCompress", (item.content[0] != 0x00) + "");
                }
                break;
            case 0x06: {
                // Ranged replies start with the first and last field numbers of the range, so
                // fewer than three bytes cannot carry any field.
                if (item.contentSize < 3)
                    break;
                // startNum and endNum are matched against ConnectConfig key arrays to find which
                // slice of that table the payload covers.
                byte startNum = item.content[0];
                byte endNum = item.content[1];
                // 操作：getprintermachineinfo
                // 范围：机型
                if (item.funcOperate == (byte) 0x82) {
                    // Both indexes stay 0 when a number is not found in the table, which then
                    // fails the start-before-end test and yields an empty map.
                    int forStartIndex = 0;
                    int forEndIndex = 0;
                    // 过滤起始区间
                    for (int i = 0; i < ConnectConfig.hardwareConfigKey.length; i++) {
                        // Because of the else-if, a key that matches startNum is never also taken
                        // as the end.
                        if (startNum == ConnectConfig.hardwareConfigKey[i]) forStartIndex = i;
                        else if (endNum == ConnectConfig.hardwareConfigKey[i]) forEndIndex = i;
                    }
                    // 验证起始区间有效
                    if (forStartIndex < forEndIndex && item.contentSize == ConnectConfig.hardwareConfigByteCount + 2) {
                        // 跳过起始、结束编号两个字节的起始下标
                        int currParseIndex = 2;
                        // Decoding runs only when the start index lies before the end index and
                        // the size equals the table's total field bytes plus the two range bytes.
                        // The walk then visits each key from start to end inclusive, reading that
                        // many bytes per field as given by the entry's value.
                        for (int i = forStartIndex; i <= forEndIndex; i++) {
                            // Stops once the cursor passes the last content byte, so a range
                            // shorter than the table ends cleanly.
                            if (currParseIndex > item.contentSize - 1)
                                break;
                            // Each map entry pairs the output key name with the field's width in
                            // bytes.
                            AbstractMap.SimpleEntry<String, Integer> entry = ConnectConfig.hardwareConfigMap.get(ConnectConfig.hardwareConfigKey[i]);

                            // Every case advances currParseIndex by the entry's width, keeping the
                            // cursor aligned with the next field in the payload.
                            switch (entry.getKey()) {
                                case "Model": {
                                    // Trims trailing NULs from a 16-byte field: bytes 'A' 'B'
                                    // followed by 14 zeros leave strMaxIndex at 2 and give "AB".
                                    // All zeros leave it at 0 and put no key.
                                    int strMaxIndex = 16;
                                    for (int j = strMaxIndex - 1; j >= 0; j--) {
                                        if (item.content[currParseIndex + j] != 0x00) break;
                                        else strMaxIndex = j;
                                    }
                                    if (strMaxIndex > 0) {
                                        // Decoded with the platform default charset.
                                        byte[] strBytes = Arrays.copyOfRange(item.content, currParseIndex, currParseIndex + strMaxIndex);
                                        ret.put(entry.getKey(), new String(strBytes));
                                    }
                                    currParseIndex += entry.getValue();
                                    break;
                                }
                                case "Dpi": {
                                    // Code 0x00 means 203 and 0x01 means 300; other codes put
                                    // nothing, but the cursor still advances.
                                    int val = (int) (item.content[currParseIndex] & 0xFF);
                                    if (val == 0x00) {
                                        ret.put(entry.getKey(), "203");
                                    }
                                    else if (val == 0x01) {
                                        ret.put(entry.getKey(), "300");
                                    }
                                    currParseIndex += entry.getValue();
                                    break;
                                }
                                case "TwoColor":
                                case "DeviceCutter":
                                case "SupportCompress":
                                case "SupportCarbonDetection": {
                                    int val = (int) (item.content[currParseIndex] & 0xFF);
                                    // Only a byte of exactly 0x01 gives "true"; any other value
                                    // gives "false".
                                    ret.put(entry.getKey(), (val == 0x01) + "");
                                    currParseIndex += entry.getValue();
                                    break;
                                }
                                case "DevicePrintMaxWidthMM": {
                                    ret.put(entry.getKey(), ((int) (item.content[currParseIndex] & 0xFF)) + "");
                                    currParseIndex += entry.getValue();
                                    break;
                                }
                                case "PrintAligment": {
                                    int val = (int) (item.content[currParseIndex] & 0xFF);
                                    if (val == 0x00) {
                                        ret.put(entry.getKey(), "Left");
                                    }
                                    else if (val == 0x01) {
                                        ret.put(entry.getKey(), "Center");
                                    }
                                    else if (val == 0x02) {
                                        ret.put(entry.getKey(), "Right");
                                    }
                                    currParseIndex += entry.getValue();
                                    break;
                                }
                                case "DevicePrintMaxHeightMM": {
                                    // Two-byte big-endian height: 0x01 0x2C gives "300".
                                    ret.put(entry.getKey(), ((((int) (item.content[currParseIndex] & 0xFF)) << 8) + ((int) (item.content[currParseIndex + 1] & 0xFF))) + "");
                                    currParseIndex += entry.getValue();
                                    break;
                                }
                            }
                        }
                    }
                }
                // 操作：getfirmwareinfo
                // 范围：固件
                else if (item.funcOperate == (byte) 0x83) {
                    // The firmware table is walked the same way, with its own key array, width map
                    // and total byte count.
                    int forStartIndex = 0;
                    int forEndIndex = 0;
                    // 过滤起始区间
                    for (int i = 0; i < ConnectConfig.firmwareInfoKey.length; i++) {
                        if (startNum == ConnectConfig.firmwareInfoKey[i]) forStartIndex = i;
                        else if (endNum == ConnectConfig.firmwareInfoKey[i]) forEndIndex = i;
                    }
                    // 验证起始区间有效
                    if (forStartIndex < forEndIndex && item.contentSize == ConnectConfig.firmwareInfoByteCount + 2) {
                        // 跳过起始、结束编号两个字节的起始下标
                        int currParseIndex = 2;
                        for (int i = forStartIndex; i <= forEndIndex; i++) {
                            // Here the entry lookup comes before the bounds check, unlike the
                            // other two walks; the result is the same because the loop exits
                            // before the entry is used.
                            AbstractMap.SimpleEntry<String, Integer> entry = ConnectConfig.firmwareInfoMap.get(ConnectConfig.firmwareInfoKey[i]);
                            if (currParseIndex > item.contentSize - 1)
                                break;

                            switch (entry.getKey()) {
                                case "FeedOffsetMM":
                                case "PrintOffsetXMM":
                                case "PrintOffsetYMM":
                                case "AutoShutdownMinute":
                                case "CalibrationMM":
                                case "Density":
                                case "Direction":
                                case "GapHeightMM": {
                                    // All of these single-byte fields are reported as unsigned
                                    // 0–255 numbers.
                                    int val = (int) (item.content[currParseIndex] & 0xFF);
                                    ret.put(entry.getKey(), val + "");
                                    currParseIndex += entry.getValue();
                                    break;
                                }
                                case "Speed": {
                                    // The two bytes are combined big-endian.
                                    ret.put(entry.getKey(), ((((int) (item.content[currParseIndex] & 0xFF)) << 8) + ((int) (item.content[currParseIndex + 1] & 0xFF))) + "");
                                    currParseIndex += entry.getValue();
                                    break;
                                }
                                case "MemoryBufferIdle": {
                                    // A four-byte big-endian value: 0x00 0x01 0x00 0x00 gives
                                    // 65536.
                                    int byte4 = (int) ((item.content[currParseIndex] & 0xFF) << 24);
                                    int byte3 = (int) ((item.content[currParseIndex + 1] & 0xFF) << 16);
                                    int byte2 = (int) ((item.content[currParseIndex + 2] & 0xFF) << 8);
                                    int byte1 = (int) (item.content[currParseIndex + 3] & 0xFF);
                                    ret.put(entry.getKey(), byte4 + byte3 + byte2 + byte1 + "");
                                    currParseIndex += entry.getValue();
                                    break;
                                }

                                case "FunctionStatus": {
                                    // Only the third and fourth bytes of this four-byte field are
                                    // decoded; the first two are read but not stored.
                                    int bit32 = (int) (item.content[currParseIndex] & 0xFF);
                                    int bit24 = (int) (item.content[currParseIndex + 1] & 0xFF);
                                    int bit16 = (int) (item.content[currParseIndex + 2] & 0xFF);
                                    int bit8 = (int) (item.content[currParseIndex + 3] & 0xFF);
                                    // In the third byte, bit 1 controls smart speed and bit 0
                                    // controls memory print.
                                    ret.put("SmartVelocity", (bit16 & 0x02) == 0x02 ? "On" : "Off");
                                    ret.put("MemoryPrint", (bit16 & 0x01) == 0x01 ? "On" : "Off");

                                    // These use the same bit layout as the status reply in scope
                                    // 0x01, with added bits 6 (beep), 3 (cutter) and 1 (carbon).
                                    // DeviceIdle and PaperReady are inverted here too: a set bit
                                    // reports "false".
                                    ret.put("DeviceOverHeat", ((bit8 & 0x80) == 0x80) + "");
                                    ret.put("SupportBeep", ((bit8 & 0x40) == 0x40) + "");
                                    ret.put("DeviceIdle", ((bit8 & 0x20) != 0x20) + "");
                                    ret.put("DevicePause", ((bit8 & 0x10) == 0x10) + "");
                                    ret.put("CutterReady", ((bit8 & 0x08) == 0x08) + "");
                                    ret.put("PaperReady", ((bit8 & 0x04) != 0x04) + "");
                                    ret.put("CarbonReady", ((bit8 & 0x02) == 0x02) + "");
                                    ret.put("DeviceCover", (bit8 & 0x01) == 0x01 ? "Open" : "Close");
                                    currParseIndex += entry.getValue();
                                    break;
                                }

                                case "PaperType": {
                                    int val = (int) (item.content[currParseIndex] & 0xFF);
                                    if (val == 0x00) {
                                        ret.put(entry.getKey(), "Label");
                                    }
                                    else if (val == 0x01) {
                                        ret.put(entry.getKey(), "Receipt");
                                    }
                                    else if (val == 0x02) {
                                        ret.put(entry.getKey(), "BlackMark");
                                    }
                                    currParseIndex += entry.getValue();
                                    break;
                                }
                            }
                        }
                    }
                }
                // 操作：getdisplayinfo
                // 范围：串口读屏
                else if (item.funcOperate == (byte) 0x84) {
                    // The display table is walked the same way again, using the display key array,
                    // width map and byte count.
                    int forStartIndex = 0;
                    int forEndIndex = 0;
                    // 过滤起始区间
                    for (int i = 0; i < ConnectConfig.displayInfoKey.length; i++) {
                        if (startNum == ConnectConfig.displayInfoKey[i]) forStartIndex = i;
                        else if (endNum == ConnectConfig.displayInfoKey[i]) forEndIndex = i;
                    }
                    // 验证起始区间有效
                    if (forStartIndex < forEndIndex && item.contentSize == ConnectConfig.displayInfoByteCount + 2) {
                        // 跳过起始、结束编号两个字节的起始下标
                        int currParseIndex = 2;
                        for (int i = forStartIndex; i <= forEndIndex; i++) {
                            if (currParseIndex > item.contentSize - 1)
                                break;
                            AbstractMap.SimpleEntry<String, Integer> entry = ConnectConfig.displayInfoMap.get(ConnectConfig.displayInfoKey[i]);

                            switch (entry.getKey()) {
                                case "Battery": {
                                    // Battery is two bytes big-endian here, unlike the single-byte
                                    // battery reply to operation 0x86 in scope 0x05.
                                    ret.put(entry.getKey(), ((((int) (item.content[currParseIndex] & 0xFF)) << 8) + ((int) (item.content[currParseIndex + 1] & 0xFF))) + "");
                                    currParseIndex += entry.getValue();
                                    break;
                                }
                                case "SerialNumber": {
                                    // Same trailing-NUL trim as Model, but over a 48-byte field.
                                    int strMaxIndex = 48;
                                    for (int j = strMaxIndex - 1; j >= 0; j--) {
                                        if (item.content[currParseIndex + j] != 0x00) break;
                                        else strMaxIndex = j;
                                    }
                                    if (strMaxIndex > 0) {
                                        byte[] strBytes = Arrays.copyOfRange(item.content, currParseIndex, currParseIndex + strMaxIndex);
                                        ret.put(entry.getKey(), new String(strBytes));
                                    }
                                    currParseIndex += entry.getValue();
                                    break;
                                }
                                case "FirmwareVersion": {
                                    // Same trailing-NUL trim, over a 16-byte field.
                                    int strMaxIndex = 16;
                                    for (int j = strMaxIndex - 1; j >= 0; j--) {
                                        if (item.content[currParseIndex + j] != 0x00) break;
                                        else strMaxIndex = j;
                                    }
                                    if (strMaxIndex > 0) {
                                        byte[] strBytes = Arrays.copyOfRange(item.content, currParseIndex, currParseIndex + strMaxIndex);
                                        ret.put(entry.getKey(), new String(strBytes));
                                    }
                                    currParseIndex += entry.getValue();
                                    break;
                                }
                                case "HardwareVersion": {
                                    // Same trailing NUL trim, over the 6-byte field.
                                    int strMaxIndex = 6;
                                    for (int j = strMaxIndex - 1; j >= 0; j--) {
                                        if (item.content[currParseIndex + j] != 0x00) break;
                                        else strMaxIndex = j;
                                    }
                                    if (strMaxIndex > 0) {
                                        byte[] strBytes = Arrays.copyOfRange(item.content, currParseIndex, currParseIndex + strMaxIndex);
                                        ret.put(entry.getKey(), new String(strBytes));
                                    }
                                    currParseIndex += entry.getValue();
                                    break;
                                }
                                case "PrintMode": {
                                    // Uses the same code-to-name mapping as the 0xB4 reply in
                                    // scope 0x05.
                                    if (item.content[currParseIndex] == 0x00) {
                                        ret.put("PrintMode", "Label-Gap");
                                    }
                                    else if (item.content[currParseIndex] == 0x01) {
                                        ret.put("PrintMode", "Recepit-Continuous");
                                    }
                                    else if (item.content[currParseIndex] == 0x02) {
                                        ret.put("PrintMode", "Label-Continuous");
                                    }
                                    else if (item.content[currParseIndex] == 0x03) {
                                        ret.put("PrintMode", "Label-BlackMark");
                                    }
                                    currParseIndex += entry.getValue();
                                    break;
                                }
                            }
                        }
                    }
                }
                break;
            }
        }
        // The map may be empty, but it is never null.
        return ret;
    }

    /**
     * Extracts every complete frame from a buffer that arrives in write mode, then puts the buffer
     * back into write mode with any unconsumed tail moved to the front. A frame split across reads
     * therefore stays in the buffer until the rest arrives. Returns null when no frame was found.
     */
    @Nullable
    static ArrayList<DeviceResp> parseCommandDD(ByteBuffer buffer) {
        // flip switches to read mode over the bytes written so far; the mark at 0 marks the start
        // of the unconsumed data until a frame is taken.
        buffer.flip();
        buffer.mark();
        int writeIndex = buffer.limit();
        // After flip the limit never exceeds the capacity, so this array holds exactly the written
        // bytes.
        byte[] temp = new byte[Math.min(writeIndex, buffer.capacity())];
        buffer.get(temp);
        int lastIndex = temp.length - 1;
        // Holds the index of the last trailer position examined, whether or not a 0xDD was found
        // there; it decides how the buffer is left below.
        int endTag = -1;
        boolean hasConsume = false;
        ArrayList<DeviceResp> parseResult = null;
        // Scans byte by byte for a 0xDD start marker. A candidate whose trailer is not 0xDD is
        // skipped, and scanning resumes at the next byte.
        for (int i = 0; i < temp.length; i++) {
            int parseIndex = i;
            if (temp[i] == (byte) 0xDD) {
                // CTPL protocol rule:
                // DD Serial FuncL FuncR ByteCountH ByteCountL ...(content) CRC8 DD;
                //
                // 包解析
                // Step 1: 读序列号标志
                // 防止索引越界
                if (++parseIndex <= lastIndex) {
                    byte serial = temp[parseIndex];
                    // Step 2: 读功能范围标志
                    // 防止索引越界
                    if (++parseIndex <= lastIndex) {
                        byte scope = (byte) (temp[parseIndex] & 0xFF);
                        // Step 3: 读功能项标识
                        // 防止索引越界
                        if (++parseIndex <= lastIndex) {
                            byte operate = (byte) (temp[parseIndex] & 0xFF);
                            // Step 4: 读有效负载字节数（2字节高低位）
                            // 防止索引越界
                            if ((parseIndex + 1) <= lastIndex && (parseIndex + 2) <= lastIndex) {
                                // Both length bytes must be present before they are read; the
                                // length is unsigned big-endian, 0 to 65535.
                                int contentLength = ((int) (temp[++parseIndex] & 0xFF)) << 8;
                                contentLength += ((int) (temp[++parseIndex] & 0xFF));
                                // Step 5: 读有效负载部分
                                //         CRC部分
                                //         结束字节: 0xDD
                                // 防止索引越界
                                if ((parseIndex + (contentLength + 1 + 1)) <= lastIndex) {
                                    // Java evaluates the arguments left to right, so parseIndex is
                                    // incremented first. For DD 05 01 81 00 06 followed by six
                                    // content bytes, the CRC and DD, the copy covers indexes 6 to
                                    // 11, the CRC sits at 12 and endTag is 13.
                                    byte[] content = Arrays.copyOfRange(temp, ++parseIndex, parseIndex + contentLength);
                                    // The CRC byte is stored on the response as read; it is not
                                    // compared with a computed value here.
                                    byte crc = temp[parseIndex += contentLength];
                                    // Step 6: 读包尾部分
                                    endTag = ++parseIndex;
                                    // Step 7: 验证包尾部分，并将结构化数据添加到集合
                                    if (temp[endTag] == (byte) 0xDD) {
                                        // Jumps past the whole frame, so 0xDD bytes inside its
                                        // content are not taken as new start markers.
                                        i = endTag;
                                        if (endTag + 1 <= lastIndex) {
                                            // Moves the mark to the first byte after this frame,
                                            // so the later reset and compact keep only unconsumed
                                            // bytes.
                                            buffer.position(endTag + 1);
                                            buffer.mark();
                                        }
                                        if (parseResult == null) {
                                            parseResult = new ArrayList<>();
                                        }
                                        DeviceResp deviceResp = new DeviceResp();
                                        deviceResp.serialNum = serial;
                                        deviceResp.funcScope = scope;
                                        deviceResp.funcOperate = operate;
                                        deviceResp.contentSize = contentLength;
                                        deviceResp.content = content;
                                        deviceResp.crc = crc;
                                        // Marks status replies (scope 0x01, operation 0x81) so
                                        // callers can tell them apart from answers to queries.
                                        deviceResp.internal = scope == (byte) 0x01 && operate == (byte) 0x81;
                                        parseResult.add(deviceResp);
                                        hasConsume = true;
                                    }
                                }
                                else
                                    break;
                            }
                            else
                                break;
                        }
                        else
                            break;
                    }
                    else
                        break;
                }
                else
                    break;
            }
        }
        // No frame reached its trailer: the buffer returns to write mode with all bytes kept, and
        // new bytes append after them.
        if (endTag == -1) {
            buffer.position(writeIndex);
            buffer.limit(buffer.capacity());
            buffer.mark();
        }
        else if (endTag == temp.length - 1) {
            // The last frame ended on the last byte, so everything was consumed and the buffer is
            // emptied for reuse.
            buffer.position(0);
            buffer.limit(buffer.capacity());
            buffer.mark();
        }
        else {
            // Rewinds to the mark, which is either 0 or just after the last accepted frame.
            // compact then moves the remaining bytes up to writeIndex to the front and leaves the
            // buffer in write mode after them.
            buffer.reset();
            buffer.limit(writeIndex);
            buffer.compact();
        }
        return parseResult;
    }

    /**
     * Same frame scan as the ByteBuffer version, but it keeps no leftover bytes, and it returns an
     * empty list rather than null when nothing is found.
     */
    @Nullable
    static ArrayList<DeviceResp> parseCommandDD(byte[] temp) {
        ArrayList<DeviceResp> parseResult = new ArrayList<>();
        // Null or empty input returns the empty list right away.
        if (temp == null || temp.length == 0) return parseResult;
        int lastIndex = temp.length - 1;
        int endTag = -1;
        for (int i = 0; i < temp.length; i++) {
            int parseIndex = i;
            if (temp[i] == (byte) 0xDD) {
                // CTPL protocol rule:
                // DD Serial FuncL FuncR ByteCountH ByteCountL ...(content) CRC8 DD;
                //
                // 包解析
                // Step 1: 读序列号标志
                // 防止索引越界
                if (++parseIndex <= lastIndex) {
                    byte serial = temp[parseIndex];
                    // Step 2: 读功能范围标志
                    // 防止索引越界
                    if (++parseIndex <= lastIndex) {
                        byte scope = (byte) (temp[parseIndex] & 0xFF);
                        // Step 3: 读功能项标识
                        // 防止索引越界
                        if (++parseIndex <= lastIndex) {
                            byte operate = (byte) (temp[parseIndex] & 0xFF);
                            // Step 4: 读有效负载字节数（2字节高低位）
                            // 防止索引越界
                            if ((parseIndex + 1) <= lastIndex && (parseIndex + 2) <= lastIndex) {
                                int contentLength = ((int) (temp[++parseIndex] & 0xFF)) << 8;
                                contentLength += ((int) (temp[++parseIndex] & 0xFF));
                                // Step 5: 读有效负载部分
                                //         CRC部分
                                //         结束字节: 0xDD
                                // 防止索引越界
                                if ((parseIndex + (contentLength + 1 + 1)) <= lastIndex) {
                                    byte[] content = Arrays.copyOfRange(temp, ++parseIndex, parseIndex + contentLength);
                                    byte crc = temp[parseIndex += contentLength];
                                    // Step 6: 读包尾部分
                                    endTag = ++parseIndex;
                                    // Step 7: 验证包尾部分，并将结构化数据添加到集合
                                    if (temp[endTag] == (byte) 0xDD) {
                                        // Skips past the accepted frame, as in the buffer version;
                                        // endTag is assigned but not used afterwards in this
                                        // method.
                                        i = endTag;
                                        DeviceResp deviceResp = new DeviceResp();
                                        deviceResp.serialNum = serial;
                                        deviceResp.funcScope = scope;
                                        deviceResp.funcOperate = operate;
                                        deviceResp.contentSize = contentLength;
                                        deviceResp.content = content;
                                        deviceResp.crc = crc;
                                        deviceResp.internal = scope == (byte) 0x01 && operate == (byte) 0x81;
                                        parseResult.add(deviceResp);
                                    }
                                }
                                else
                                    break;
                            }
                            else
                                break;
                        }
                        else
                            break;
                    }
                    else
                        break;
                }
                else
                    break;
            }
        }
        return parseResult;
    }

    /**
     * 硬件配置信息
     */
    static byte[] queryHardwareConfig() {
        // Sends the first and last hardware key as the range, asking for the whole table. That
        // matches the reply check in unboxProtocol, which needs the start key to come before the
        // end key.
        return boxProtocol(ConnectConfig.scopeInfo[0], new byte[]{
                ConnectConfig.hardwareConfigKey[0],
                ConnectConfig.hardwareConfigKey[ConnectConfig.hardwareConfigKey.length - 1]
        }, false);
    }

    /**
     * 机器型号
     */
    static byte[] queryMachineModel() {
        // A read-only query with no payload is a bare 8-byte frame, with a zero length field and a
        // fresh serial number.
        return boxProtocol(ConnectConfig.scopeInfo[1], null, true);
    }

    /**
     * 是否压缩打印
     */
    static byte[] queryCompressPrint() {
        return boxProtocol(ConnectConfig.scopeInfo[2], null, true);
    }

    /**
     * 纸张类型
     */
    static byte[] queryPaperType() {
        return boxProtocol(ConnectConfig.scopeInfo[3], null, true);
    }

    /**
     * 是否在线打印
     */
    static byte[] queryMemoryPrint() {
        return boxProtocol(ConnectConfig.scopeInfo[4], null, true);
    }

    /**
     * 打印浓度
     */
    static byte[] queryDensity() {
        return boxProtocol(ConnectConfig.scopeInfo[5], null, true);
    }

    /**
     * 打印速度
     */
    static byte[] querySpeed() {
        return boxProtocol(ConnectConfig.scopeInfo[6], null, true);
    }

    /**
     * 关机时间
     */
    static byte[] queryAutoShutdown() {
        return boxProtocol(ConnectConfig.scopeInfo[7], null, true);
    }

    /**
     * 硬件版本
     */
    static byte[] queryHardwareVersion() {
        return boxProtocol(ConnectConfig.scopeInfo[8], null, true);
    }

    /**
     * battery electricity
     */
    static byte[] queryBattery() {
        return boxProtocol(ConnectConfig.scopeInfo[9], null, true);
    }

    /**
     * get print mode
     */
    static byte[] queryPrintMode() {
        return boxProtocol(ConnectConfig.scopeInfo[10], null, true);
    }

    /**
     * get firmware info
     */
    static byte[] queryFirmwareInfo() {
        // The reply is decoded by the firmware-table walk only if it carries a start and end field
        // number, the way the hardware query's payload does.
        return boxProtocol(ConnectConfig.scopeInfo[11], null, true);
    }

    /**
     * get displayInfo
     */
    static byte[] queryDisplayInfo() {
        // Sent without a range payload, like the firmware query.
        return boxProtocol(ConnectConfig.scopeInfo[12], null, true);
    }

    static byte[] setPrintMode(PrintMode mode) {
        // Each setter sends a one-byte payload with a non-zero length field, because isReadOnly is
        // false.
        return boxProtocol(ConnectConfig.scopeSetting[0], new byte[]{
                (byte) mode.getValue()
        }, false);
    }

    static byte[] setPaperType(PaperType type) {
        return boxProtocol(ConnectConfig.scopeSetting[1], new byte[]{
                (byte) type.getValue()
        }, false);
    }

    static byte[] setMemoryPrint(boolean toggle) {
        // true is sent as 0x01 and false as 0x00.
        return boxProtocol(ConnectConfig.scopeSetting[2], new byte[]{
                (byte) (toggle ? 0x01 : 0x00)
        }, false);
    }

    static byte[] setAutoShutdown(int minutes) {
        // The cast keeps only the low 8 bits, so 300 minutes is sent as 44; only values from 0 to
        // 255 arrive unchanged.
        return boxProtocol(ConnectConfig.scopeSetting[3], new byte[]{
                (byte) minutes
        }, false);
    }

    static byte[] resetFirmware() {
        // No payload, so it goes out as a bare 8-byte frame like the queries.
        return boxProtocol(ConnectConfig.scopeSetting[4], null, true);
    }

    static byte[] clearCanvas() {
        // Text commands are complete lines ending in CR LF and carry no serial number or CRC.
        return "CLS\r\n".getBytes(charset);
    }

    static byte[] setSize(int widthMM, int heightMM) {
        // For example, (40, 30) gives "SIZE 40 mm,30 mm\r\n".
        return ("SIZE " + widthMM + " mm,"
                + heightMM + " mm\r\n").getBytes(charset);
    }

    static byte[] setPrintSpeed(int speed) {
        // The number is written in decimal exactly as given; no range is enforced.
        return ("SPEED " + speed + "\r\n").getBytes(charset);
    }

    static byte[] setPrintDensity(int density) {
        return ("DENSITY " + density + "\r\n").getBytes(charset);
    }

    static byte[] setOrientation(int d, int m) {
        // The char ',' is appended as text, because the left operand is already a String; (1, 0)
        // gives "DIRECTION 1,0\r\n".
        return ("DIRECTION " + d + ',' + m + "\r\n").getBytes(charset);
    }

    static byte[] setOffset(int xDot, int yDot) {
        return new byte[]{};
    }

    static byte[] drawLine(int p1X, int p1Y, int p2X, int p2Y, int boldDot) {
        // Draws from point (p1X, p1Y) to (p2X, p2Y), with boldDot as the line thickness.
        return ("DIAGONAL " + p1X + ","
                + p1Y + ","
                + p2X + ","
                + p2Y + ","
                + boldDot + "\r\n").getBytes(charset);
    }

    static byte[] drawRect(int p1X, int p1Y, int width, int height) {
        // BAR takes a corner plus width and height, while BOX below takes two corners plus a
        // thickness.
        return ("BAR " + p1X + ","
                + p1Y + ","
                + width + ","
                + height + "\r\n").getBytes(charset);
    }

    static byte[] drawBorder(int p1X, int p1Y, int p2X, int p2Y, int boldDot) {
        return ("BOX " + p1X + ","
                + p1Y + ","
                + p2X + ","
                + p2Y + ","
                + boldDot + "\r\n").getBytes(charset);
    }

    static byte[] drawText(int x, int y, String font, int rotateDegree, int xScale, int yScale, int alignment, String content) {
        // Font and content are each wrapped in double quotes; content is inserted as given,
        // without escaping.
        return ("TEXT " + x + ","
                + y + ","
                + "\"" + font + '\"' + ","
                + rotateDegree + ","
                + xScale + ","
                + yScale + ","
                + alignment + ","
                + "\"" + content + '\"' + "\r\n").getBytes(charset);
    }

    static byte[] drawBarCode(int x, int y, String bar, int heightDot, int align, int rotateDegree, int narrowRatio, int wideRatio, String content) {
        // The barcode type and content are quoted, while the numeric fields are plain decimals.
        return ("BARCODE " + x + ","
                + y + ","
                + "\"" + bar + '\"' + ","
                + heightDot + ","
                + align + ","
                + rotateDegree + ","
                + narrowRatio + ","
                + wideRatio + ","
                + "\"" + content + '\"' + "\r\n").getBytes(charset);
    }

    static byte[] drawQRCode(int x, int y, String eccLevel, int cellWidth, String encodeMode, String content) {
        // The ECC level and encode mode are written unquoted, and a fixed 0 is written as the
        // sixth field.
        return ("QRCODE " + x + ","
                + y + ","
                + eccLevel + ","
                + cellWidth + ","
                + encodeMode + ","
                + 0 + ","
                + "\"" + content + '\"' + "\r\n").getBytes(charset);
    }

    static byte[] drawBitmapNormal(int x, int y, int widthDot, int heightDot, byte[] bitmap) {
        // Width in bytes rounds up to whole bytes: 100 dots gives (100+7)/8 = 13. The header ends
        // with a comma, and the raw bitmap bytes follow directly, with no CRLF added.
        byte[] header = ("BITMAP " + x + ","
                + y + ","
                + ((widthDot + 7) / 8) + ","
                + heightDot + ","
                + 1 + ",").getBytes(charset);
        return ByteUtils.concat(header, bitmap);
    }

    static byte[] drawBitmapFastlyHeader(int x, int y, int widthDot, int heightDot, int dataLength) {
        // Uses mode 3 and writes dataLength as an extra field; only the header is returned, so the
        // dataLength data bytes must be sent after it.
        byte[] header = ("BITMAP " + x + ","
                + y + ","
                + ((widthDot + 7) / 8) + ","
                + heightDot + ","
                + 3 + ","
                + dataLength + ",").getBytes(charset);
        return header;
    }

    static byte[] print(int groupNum, int count) {
        // Unlike the other text commands, this one uses the platform default charset rather than
        // charset; the output is the same for its digits and ASCII text.
        return ("PRINT " + groupNum + ',' + count + "\r\n").getBytes();
    }
}
