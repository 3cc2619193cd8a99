/*
 * Builds framed binary commands and plain text commands for a printer, and decodes the framed
 * replies it sends back. Every binary frame goes through nextFrame, which numbers it from a shared
 * static counter, and then buildFrame, which adds markers, length and checksum; the query and
 * setting methods only choose a command code from PrinterConstants and a payload. Text commands
 * are unframed lines ending in CR LF. Incoming bytes become Frame objects through readFrames,
 * which keeps a ByteBuffer's unread rest between calls, or through parseFrames, which reads one
 * array. parseStatus then maps one Frame's payload to string keys and values, using the
 * PrinterConstants field tables for range replies.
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

public final class CommandBuilder {
    /**
     * Encoding for every text command except printCommand, and for the model and binary-version
     * strings decoded from replies.
     */
    public static final Charset charset = Charset.forName("GB2312");
    /**
     * Frame counter shared by every frame this class builds; nextFrame is its only writer here.
     */
    static byte sequence = 0;

    /**
     * The shared counter is advanced before building, so the first frame gets 1. After 126 the
     * counter drops to 0, which gives the cycle 1, 2, ..., 126, 0, 1. The payload and the empty
     * flag pass to buildFrame unchanged.
     */
    static byte[] nextFrame(@NonNull byte[] command, @Nullable byte[] para, boolean empty) {
        sequence += 1;
        if (sequence >= 127) sequence = 0;
        return buildFrame(command, sequence, para, empty);
    }

    /**
     * Frame layout: 0xDD, sequence, command (2 bytes), payload length (2 bytes), payload, checksum, 0xDD.
     */
    static byte[] buildFrame(@NonNull byte[] command, byte sequence, @Nullable byte[] para, boolean empty) {
        // Eight fixed bytes: start marker, sequence, two command bytes, two length bytes, checksum
        // and end marker. A 2-byte payload therefore yields a 10-byte frame.
        int arrayLength = 8;
        if (para != null) arrayLength += para.length;

        byte[] frame = new byte[arrayLength];
        frame[0] = (byte) 0xDD;
        frame[1] = sequence;
        frame[2] = command[0];
        frame[3] = command[1];

        // With empty set, the length field is zero. It also stays zero when no payload is given,
        // because a new array is already zero-filled.
        if (empty) {
            frame[4] = (byte) (0);
            frame[5] = (byte) (0);
        } else {
            if (para != null && para.length > 0) {
                // The length is big-endian, so a 300-byte payload is written as 0x01 and 0x2C.
                frame[4] = (byte) (para.length >> 8);
                frame[5] = (byte) (para.length & 0xff);
            }
        }

        if (para != null && para.length > 0) {
            System.arraycopy(para, 0, frame, 6, para.length);
        }
        // The CRC-8 covers indices 1 through arrayLength - 3: sequence, command, length and
        // payload, without the start marker or the checksum slot. For a 10-byte frame it is
        // computed over bytes 1 to 7 and stored at index 8.
        frame[arrayLength - 2] = ByteUtils.checksumCrc8(Arrays.copyOfRange(frame, 1, arrayLength - 2));
        frame[arrayLength - 1] = (byte) 0xDD;
        return frame;
    }

    /**
     * Decodes the payload of a device response into named values, keyed by funcScope and funcOperate.
     */
    protected static LinkedHashMap<String, String> parseStatus(Frame response) {
        // Insertion order keeps the keys in the order they are decoded.
        LinkedHashMap<String, String> valueMap = new LinkedHashMap<>();
        // A missing payload, or one whose array size disagrees with the declared length, yields an
        // empty map instead of an exception.
        if (response.content == null || response.content.length != response.contentSize) {
            return valueMap;
        }
        byte[] content =  response.content;
        int length =  response.contentSize;

        // The scope selects a group of replies, and funcOperate, a signed byte, selects the reply
        // within it; -127 is 0x81, -126 is 0x82, and so on.
        switch (response.funcScope) {
            case 1:
                // A 6-byte status reply carries the flag byte plus a print serial; a 1-byte reply
                // carries only the flag byte.
                if (response.funcOperate == -127) {
                    if (length == 6) {
                        // Bit meanings: bit 0 set is cover open, bit 2 set is no paper, bit 4 set
                        // is paused, bit 5 set is busy, and bit 7 set is overheated.
                        valueMap.put("DeviceCover", ((response.content[0] & 0x1) == 1 ? "Open" : "Close"));
                        valueMap.put("PaperReady", ((response.content[0] & 0x4) == 4 ? "false" : "true"));
                        valueMap.put("DevicePause", ((response.content[0] & 0x10) == 16 ? "true" : "false"));
                        valueMap.put("DeviceIdle", ((response.content[0] & 0x20) == 32 ? "false" : "true"));
                        valueMap.put("DeviceOverHeat", ((response.content[0] & 0x80) == 128 ? "true" : "false"));
                        // Bytes 4 and 5 form a big-endian value whose top bit must be set, and
                        // subtracting 32768 removes that bit. So 0x80 0x05 gives 5, while 0x00
                        // 0x05 gives -32763 and the serial is left out; the flags above are
                        // already stored.
                        int printSerial = ((response.content[4] & 0xff) << 8) + (response.content[5] & 0xff) - 32768;
                        if (printSerial < 0) break;
                        valueMap.put("PrintSerial", printSerial + "");
                    }
                    else if (length == 1) {
                        // Same flag decoding as the 6-byte form, with no serial.
                        valueMap.put("DeviceCover", ((response.content[0] & 0x01) == 0x01 ? "Open" : "Close"));
                        valueMap.put("PaperReady", ((response.content[0] & 0x04) == 0x04 ? "false" : "true"));
                        valueMap.put("DevicePause", ((response.content[0] & 0x10) == 0x10 ? "true" : "false"));
                        valueMap.put("DeviceIdle", ((response.content[0] & 0x20) == 0x20 ? "false" : "true"));
                        valueMap.put("DeviceOverHeat", ((response.content[0] & 0x80) == 0x80 ? "true" : "false"));
                    }
                }
                break;

            case 4: {
                // Any other operation or length in this scope leaves the map empty.
                if (response.funcOperate != -126 || length != 48) break;
                String model = new String(content);
                // The model name is the text before the first zero byte of the 48-byte payload,
                // or all of it without one, decoded with the platform default charset.
                valueMap.put("Model", model.indexOf(0) < 0 ? model : model.substring(0, model.indexOf(0)));
                break;
            }

            case 5:
                // Each operation of this scope checks its exact payload length and stores nothing
                // when it differs. A code that matches no branch below adds no entry.
                if (response.funcOperate == -127) {
                    if (length != 1)
                        break;
                    // Codes other than 1 and 2 add no CommandMode.
                    switch (response.content[0]) {
                        case 1:
                            valueMap.put("CommandMode", "Label");
                            break;
                        case 2:
                            valueMap.put("CommandMode", "Receipt");
                            break;
                    }
                    break;
                }
                if (response.funcOperate == -126) {
                    if (length != 1)
                        break;
                    // One unsigned byte, so 0xFF reads as "255".
                    valueMap.put("Density", (response.content[0] & 0xff) + "");
                    break;
                }
                if (response.funcOperate == -125) {
                    if (length != 2)
                        break;
                    // A two-byte big-endian speed, so 0x00 0x04 gives "4".
                    valueMap.put("Speed", (((response.content[0] & 0xff) << 8) + (response.content[1] & 0xff)) + "");
                    break;
                }
                if (response.funcOperate == -124) {
                    if (length != 48)
                        break;
                    String version = new String(content, charset);
                    try {
                        // The version ends at the first zero byte, but its length is held between
                        // 1 and 16 characters. A zero at index 10 keeps 10 characters, a zero at
                        // index 20 keeps 16, and a zero at index 0, or no zero at all (indexOf
                        // gives -1), keeps one. If substring throws, BinaryVersion is left out and
                        // decoding goes on.
                        valueMap.put("BinaryVersion", version.substring(0, Math.max(1, Math.min(16, version.indexOf(0)))));
                    } catch (Exception e) {
                    }
                    // Bit 0x20 of byte 44 is also written back to the frame's validFlag, so the
                    // caller's Frame changes as a side effect.
                    response.validFlag = (content[44] & 0x20) == 0x20;
                    valueMap.put("BleFlowControl", response.validFlag ? true + "" : false + "");
                    break;
                }
                if (response.funcOperate == -122) {
                    if (length != 1)
                        break;
                    valueMap.put("Battery", (response.content[0] & 0xff) + "");
                    break;
                }
                if (response.funcOperate == -121) {
                    if (length != 1)
                        break;
                    // Any nonzero byte reads as On.
                    valueMap.put("MemoryPrint", (content[0]  & 0xff) == 0?"Off":"On");
                    break;
                }
                if (response.funcOperate == -120) {
                    if (length != 1)
                        break;
                    valueMap.put("SmartVelocity", (content[0]  & 0xff) == 0?"Off":"On");
                    break;
                }
                if (response.funcOperate == -111) {
                    if (length != 1)
                        break;
                    // Codes outside 0 to 2 add no PaperType.
                    switch (content[0] & 0xff) {
                        case 0:
                            valueMap.put("PaperType", "Label");
                            break;
                        case 1:
                            valueMap.put("PaperType", "Receipt");
                            break;
                        case 2:
                            valueMap.put("PaperType", "BlackMark");
                            break;
                    }
                    break;
                }
                if (response.funcOperate == -110) {
                    if (length != 1)
                        break;
                    // Minutes as one unsigned byte, from 0 to 255.
                    valueMap.put("AutoShutdownMinute", (content[0] & 0xff) + "");
                    break;
                }
                if (response.funcOperate == -106) {
                    if (length != 2)
                        break;
                    // A big-endian 16-bit count, so 0x01 0x00 gives "256".
                    valueMap.put("MemoryIdle", (((content[0] & 0xff) << 8) + (content[1] & 0xff))  + "");
                    break;
                }
                if (response.funcOperate == -105) {
                    if (length != 3)
                        break;
                    // The first byte is the volume and the next two a big-endian interval, so 0x03
                    // 0x01 0xF4 gives volume 3 and interval 500.
                    valueMap.put("BeepVol", (response.content[0] & 0xff)  + "");
                    valueMap.put("BeepInterval", (((content[1] & 0xff) << 8) + (content[2] & 0xff))  + "");
                    break;
                }
                if (response.funcOperate == -103) {
                    if (length != 2)
                        break;
                    // A big-endian 16-bit value read as unsigned.
                    valueMap.put("CloseOffset", (((content[0]  & 0xff) << 8) + (content[1] & 0xff)) + "");
                    break;
                }
                if (response.funcOperate == -95) {
                    if (length != 1)
                        break;
                    switch (content[0] & 0xff) {
                        case 0:
                            // Code 1 is reported as 180 degrees; other codes add nothing.
                            valueMap.put("PrintDirection", 0 + "");
                            break;
                        case 1:
                            valueMap.put("PrintDirection", 180 + "");
                            break;
                    }
                    break;
                }
                if (response.funcOperate == -79) {
                    if (length != 1)
                        break;
                    // Only the value 1 reads as true; any other byte gives false.
                    valueMap.put("ResetFirmware", ((response.content[0] & 0xff) == 0x01) + "");
                    break;
                }
                if (response.funcOperate == -91) {
                    if (length != 1)
                        break;
                    switch (content[0] & 0xff) {
                        case 0:
                            valueMap.put("Dpi", "203");
                            break;
                        case 1:
                            valueMap.put("Dpi", "300");
                            break;
                    }
                    break;
                }
                if (response.funcOperate == -90) {
                    if (length != 1)
                        break;
                    switch (content[0] & 0xff) {
                        case 0:
                            valueMap.put("PrintAlignment", "Left");
                            break;
                        case 1:
                            valueMap.put("PrintAlignment", "Center");
                            break;
                        case 2:
                            valueMap.put("PrintAlignment", "Right");
                            break;
                    }
                    break;
                }
                if (response.funcOperate == -89) {
                    if (length != 1)
                        break;
                    // The signed byte is compared directly. For codes 0 and 1 this matches the
                    // unsigned value used in the other switches.
                    switch (content[0]) {
                        case 0:
                            valueMap.put("PrintMethod", "Thermal");
                            break;
                        case 1:
                            valueMap.put("PrintMethod", "Carbon");
                            break;
                    }
                    break;
                }
                if (response.funcOperate == -77) {
                    if (length < 1)
                        break;
                    // Any nonzero length is accepted, and the whole payload is decoded with the
                    // platform default charset.
                    valueMap.put("HardwareVersion", new String(content));
                    break;
                }
                if (response.funcOperate == -76) {
                    if (length < 1)
                        break;
                    // Only the first byte is read, even when the payload is longer.
                    switch (response.content[0]) {
                        case 0:
                            valueMap.put("PrintMode", "Label-Gap");
                            break;
                        case 1:
                            valueMap.put("PrintMode", "Recepit-Continuous");
                            break;
                        case 2:
                            valueMap.put("PrintMode", "Label-Continuous");
                            break;
                        case 3:
                            valueMap.put("PrintMode", "Label-BlackMark");
                            break;
                    }
                    break;
                }
                if (response.funcOperate == -75) {
                    if (length != 1) {
                        break;
                    }
                    // Any nonzero byte counts as true.
                    valueMap.put("SupportCompress", (response.content[0] == 0 ? false : true) + "");
                }
                break;

            case 6: {
                // Range replies need at least the two id bytes plus one data byte.
                if (length < 3)
                    break;
                // the first two payload bytes name the first and last field id contained in the payload
                byte startCode = content[0];
                byte endCode = content[1];
                if (response.funcOperate == -126) {
                    int startIndex = 0;
                    int endIndex = 0;
                    // The lookup keeps the last matching position. Because of the else-if, equal
                    // start and end ids set only startIndex, and ids missing from the table leave
                    // 0, so both cases end at the check below.
                    for (int i = 0; i < PrinterConstants.modelFieldIds.length; i++) {
                        if (startCode == PrinterConstants.modelFieldIds[i]) {
                            startIndex = i;
                        } else if (endCode == PrinterConstants.modelFieldIds[i]) {
                            endIndex = i;
                        }
                    }
                    // A range must span at least two fields in table order, and the payload must
                    // hold the whole table: modelLength data bytes after the two ids.
                    if (startIndex >= endIndex) break;
                    if (response.contentSize != PrinterConstants.modelLength + 2)
                        break;
                    // Data starts after the two id bytes. Each decoded field then moves index on
                    // by the width stored with its table entry.
                    int index = 2;
                    // The loop stops at endIndex, or once index passes the last payload byte.
                    for (int keyIndex = startIndex; keyIndex <= endIndex && index <= response.contentSize - 1; keyIndex++) {
                        AbstractMap.SimpleEntry<String, Integer> field = PrinterConstants.modelFields.get(
                                PrinterConstants.modelFieldIds[keyIndex]);
                        String realKey = field.getKey();
                        String findValue = null;
                        switch (realKey) {
                            case "Model": {
                                // strip the trailing zero padding of the 16 byte field
                                int trimmedLength = 16;
                                // Walks back from the last byte while it is zero, so trimmedLength
                                // ends at the start of the zero run. "AB" followed by fourteen
                                // zeros gives 2; sixteen zeros give 0 and no Model entry.
                                for (int pos = 15; pos >= 0 && response.content[index + pos] == 0; pos--) {
                                    trimmedLength = pos;
                                }
                                if (trimmedLength > 0) {
                                    byte[] bt = Arrays.copyOfRange(response.content, index, (index + trimmedLength));
                                    findValue = new String(bt, charset);
                                }
                                break;
                            }

                            case "PrintAlignment":
                                switch (response.content[index]) {
                                    case 0:
                                        findValue = "Left";
                                        break;
                                    case 1:
                                        findValue = "Center";
                                        break;
                                    case 2:
                                        findValue = "Right";
                                        break;
                                }
                                break;

                            case "Dpi":
                                // 0 means 203 dpi and 1 means 300. Any other code leaves the value
                                // null, so nothing is stored, but index still advances.
                                switch (response.content[index] & 0xff) {
                                    case 0:
                                        findValue = "203";
                                        break;
                                    case 1:
                                        findValue = "300";
                                        break;
                                }
                                break;

                            case "DevicePrintMaxWidthMM":
                                findValue = (response.content[index] & 0xff) + "";
                                break;

                            case "DevicePrintMaxHeightMM":
                                // A two-byte big-endian height; for example, 0x01 0x2C gives
                                // "300".
                                findValue = (((response.content[index] & 0xff) << 8) + (response.content[index + 1] & 0xff)) + "";
                                break;

                            case "TwoColor":
                            case "SupportCompress":
                            case "DeviceCutter":
                            case "SupportCarbonDetection":
                                // Exactly 1 is true; 0 and every other byte are false.
                                findValue = ((response.content[index] & 0xff) == 1) + "";
                                break;

                            default:
                                continue;
                        }
                        // A null value, from an unknown code or an all-zero text field, adds no
                        // entry for this key.
                        if (findValue != null) {
                            valueMap.put(field.getKey(), findValue);
                        }
                        index += field.getValue();
                    }
                }
                else if (response.funcOperate == -125) {
                    int startIndex = 0;
                    int endIndex = 0;
                    // Same lookup and checks as the model range, against the settings table and
                    // settingsLength.
                    for (int i = 0; i < PrinterConstants.settingFieldIds.length; i++) {
                        if (startCode == PrinterConstants.settingFieldIds[i]) {
                            startIndex = i;
                        } else if (endCode == PrinterConstants.settingFieldIds[i]) {
                            endIndex = i;
                        }
                    }
                    if (startIndex >= endIndex)
                        break;
                    if (response.contentSize != PrinterConstants.settingsLength + 2)
                        break;
                    int index = 2;
                    for (int keyIndex = startIndex; keyIndex <= endIndex; keyIndex++) {
                        AbstractMap.SimpleEntry<String, Integer> field = PrinterConstants.settingFields.get(
                                PrinterConstants.settingFieldIds[keyIndex]);
                        // Stops before reading a field that would start past the end of the
                        // payload.
                        if (index > response.contentSize - 1)
                            break;
                        String realKey = field.getKey();
                        String findValue = null;
                        switch (realKey) {
                            case "FunctionStatus":
                                // The flag bytes sit at offsets 2 and 3 within this field. The
                                // status keys go straight into the map, so findValue stays null
                                // and only index advances.
                                int functionStatus = response.content[index+2] & 0xff;
                                int deviceStatus = response.content[index + 3] & 0xff;

                                valueMap.put("SmartVelocity", (functionStatus & 0x02) == 2 ? "On" : "Off");
                                valueMap.put("MemoryPrint", (functionStatus & 0x01) == 1 ? "On" : "Off");
                                valueMap.put("DeviceOverHeat", ((deviceStatus & 0x80) == 0x80) + "");
                                valueMap.put("SupportBeep", ((deviceStatus & 0x40) == 0x40) + "");
                                // Inverted like the flag-byte reply above: a set 0x20 bit gives
                                // DeviceIdle false, and a set 0x04 bit gives PaperReady false.
                                valueMap.put("DeviceIdle", ((deviceStatus & 0x20) == 0x20 ? false : true) + "");
                                valueMap.put("DevicePause", ((deviceStatus & 0x10) == 0x10) + "");
                                valueMap.put("CutterReady", ((deviceStatus & 0x08) == 0x08) + "");
                                valueMap.put("PaperReady", (((deviceStatus & 0x04) == 0x04) ? false : true) + "");
                                valueMap.put("CarbonReady", (((deviceStatus & 0x02) == 0x02)) + "");
                                valueMap.put("DeviceCover", (((deviceStatus & 0x01) == 0x01) ? "Open" : "Close"));
                                break;

                            case "AutoShutdownMinute":
                            case "Direction":
                            case "GapHeightMM":
                            case "CalibrationMM":
                            case "PrintOffsetXMM":
                            case "PrintOffsetYMM":
                            case "Density":
                            case "FeedOffsetMM":
                                // Each of these is one unsigned byte shown as its decimal value,
                                // so 0xFF gives "255".
                                findValue = (response.content[index] & 0xff) + "";
                                break;

                            case "Speed":
                                findValue = (((response.content[index] & 0xff) << 8) + (response.content[index + 1] & 0xff)) + "";
                                break;

                            case "PaperType":
                                switch (response.content[index] & 0xff) {
                                    case 0:
                                        findValue = "Label";
                                        break;
                                    case 1:
                                        findValue = "Receipt";
                                        break;
                                    case 2:
                                        findValue = "BlackMark";
                                        break;
                                }
                                break;

                            case "MemoryBufferIdle":
                                // Four bytes, big-endian; 0x00 0x01 0x00 0x00 gives "65536".
                                findValue = (((response.content[index] & 0xff) << 24) + ((response.content[index + 1] & 0xff ) << 16) + ((response.content[index + 2]  & 0xff) << 8) + (response.content[index + 3] & 0xff )) + "";
                                break;

                            default:
                                continue;
                        }
                        if (findValue != null) {
                            valueMap.put(field.getKey(), findValue);
                        }
                        index += field.getValue();
                    }
                }
                else if (response.funcOperate == -124) {
                    int startIndex = 0;
                    int endIndex = 0;
                    // Same lookup and checks as the model range, against the status table and
                    // statusLength.
                    for (int i = 0; i < PrinterConstants.statusFieldIds.length; i++) {
                        if (startCode == PrinterConstants.statusFieldIds[i]) {
                            startIndex = i;
                        } else if (endCode == PrinterConstants.statusFieldIds[i]) {
                            endIndex = i;
                        }
                    }
                    if (startIndex >= endIndex)
                        break;
                    if (response.contentSize != PrinterConstants.statusLength + 2)
                        break;
                    int index = 2;
                    for (int keyIndex = startIndex; keyIndex <= endIndex && index <= response.contentSize - 1; keyIndex++) {
                        AbstractMap.SimpleEntry<String, Integer> field = PrinterConstants.statusFields.get(
                                PrinterConstants.statusFieldIds[keyIndex]);
                        String realKey = field.getKey();
                        String findValue = null;
                        switch (realKey) {
                            case "FirmwareVersion": {
                                // strip the trailing zero padding of the 16 byte field
                                int trimmedLength = 16;
                                for (int pos = 15; pos >= 0 && response.content[index + pos] == 0; pos--) {
                                    trimmedLength = pos;
                                }
                                if (trimmedLength > 0) {
                                    byte[] bt = Arrays.copyOfRange(response.content, index, index + trimmedLength);
                                    // Unlike Model, the firmware text is decoded with the platform
                                    // default charset instead of charset.
                                    findValue = new String(bt);
                                }
                                break;
                            }

                            case "PrintMode":
                                switch (response.content[index]) {
                                    case 0:
                                        findValue = "Label-Gap";
                                        break;
                                    case 1:
                                        findValue = "Recepit-Continuous";
                                        break;
                                    case 2:
                                        findValue = "Label-Continuous";
                                        break;
                                    case 3:
                                        findValue = "Label-BlackMark";
                                        break;
                                }
                                break;

                            case "SerialNumber": {
                                // Reads the 48 bytes and keeps the text before the first zero byte, or
                                // all of it without one.
                                String serial = new String(Arrays.copyOfRange(response.content, index, index + 48));
                                findValue = serial.indexOf(0) < 0 ? serial : serial.substring(0, serial.indexOf(0));
                                break;
                            }

                            case "Battery":
                                // Battery is one unsigned byte.
                                findValue = (response.content[index] & 0xff) + "";
                                break;

                            case "HardwareVersion": {
                                // strip the trailing zero padding of the 6 byte field
                                int trimmedLength = 6;
                                // This uses the same trimming rule as the model name, over six
                                // bytes.
                                for (int pos = 5; pos >= 0 && response.content[index + pos] == 0; pos--) {
                                    trimmedLength = pos;
                                }
                                if (trimmedLength > 0) {
                                    byte[] bt = Arrays.copyOfRange(response.content, index, index + trimmedLength);
                                    // Also decoded with the platform default charset.
                                    findValue = new String(bt);
                                }
                                break;
                            }

                            default:
                                continue;
                        }
                        if (findValue != null) {
                            valueMap.put(field.getKey(), findValue);
                        }
                        index += field.getValue();
                    }
                }
                else if (response.funcOperate == -120 && length == 4) {
                    int vid = ((content[0] & 0xff) << 8) + (content[1] & 0xff);
                    int pid = ((content[2] & 0xff) << 8) + (content[3] & 0xff);
                    valueMap.put("VID", vid + "");
                    valueMap.put("PID", pid + "");
                }
                break;
            }

            default:
                break;
        }
        return valueMap;
    }

    /**
     * Reads complete frames from the buffer and leaves any unread rest in it for the next call.
     */
    @Nullable
    static ArrayList<Frame> readFrames(ByteBuffer buffer) {
        // Expects the buffer in write mode, as left after bytes were put into it. flip makes the
        // received bytes readable from 0, and mark records 0 as the fallback point for reset.
        buffer.flip();
        buffer.mark();
        // The original limit is the count of received bytes; it is restored before compact.
        int limit = buffer.limit();
        int count = Math.min(buffer.limit(), buffer.capacity());
        byte[] bytes = new byte[count];
        buffer.get(bytes);

        // length is the last valid index, not the count, so each "> length" test asks whether that
        // byte has arrived yet.
        int length = bytes.length - 1;
        ArrayList<Frame> responses = null;


        int lastId = -1;
        for (int j = 0; j < bytes.length; j++) {
            // The scan looks for 0xDD at each position, so stray bytes before a frame are skipped.
            if (bytes[j] == (byte) 0xDD) {
                // An incomplete header ends the scan. The bytes from here on are kept for the next
                // call by the handling after the loop.
                if (j + 1 > length) {
                    break;
                }
                byte sequence = bytes[j + 1];
                if (j + 2 > length) {
                    break;
                }
                byte funcType = (byte) (bytes[j + 2] & 0xff);
                if (j + 3 > length) {
                    break;
                }
                byte funcCode = (byte) (bytes[j + 3] & 0xff);
                if (j + 4 > length || j + 5 > length) {
                    break;
                }

                int arrayLength = ((bytes[j + 4] & 0xff) << 8) + (bytes[j + 5] & 0xff);
                    // The end marker at j + 6 + arrayLength + 1 must also have arrived. With a
                    // 1-byte payload at j = 0 that is index 8, so nine bytes are needed.
                    if (j + 6 + arrayLength + 1 > length) {
                        break;
                    }

                byte[] array = Arrays.copyOfRange(bytes, j + 6, j + 6 + arrayLength);
                byte last = bytes[j + 6 + arrayLength];
                // the end position is tracked even when the closing marker does not match
                lastId = j + 6 + arrayLength + 1;
                if (bytes[lastId] == (byte) 0xDD) {
                    // After a full frame, the position and mark move just past its end marker, so
                    // reset below returns to the first unread byte. When the frame ends the data,
                    // the mark stays where it was and the lastId == length branch empties the
                    // buffer.
                    if (lastId + 1 <= length){
                        buffer.position(lastId + 1);
                        buffer.mark();
                    }
                    if (responses == null) {
                        responses = new ArrayList<>();
                    }
                    Frame deviceResponse = new Frame();
                    deviceResponse.serialNum = sequence;
                    deviceResponse.funcScope = funcType;
                    deviceResponse.funcOperate = funcCode;
                    deviceResponse.contentSize = arrayLength;
                    deviceResponse.content = array;
                    // The checksum byte is stored as read; this method does not compare it with
                    // ByteUtils.checksumCrc8.
                    deviceResponse.crc = last;
                    // Only the 0x81 reply of scope 1 is flagged complete.
                    deviceResponse.complete = (deviceResponse.funcScope == 1 && deviceResponse.funcOperate == -127);
                    responses.add(deviceResponse);
                    // The loop increment then resumes the scan at the byte after the end marker.
                    j = lastId;
                }
            }
        }

        // No frame end was ever reached. The position returns to the old limit and the limit to
        // capacity, so the buffer is back in write mode with all its bytes kept, and more can be
        // appended.
        if (lastId == -1) {
            buffer.position(limit);
            buffer.limit(buffer.capacity());
            buffer.mark();
        } else if (lastId == length) {
            buffer.position(0);
            buffer.limit(buffer.capacity());
            buffer.mark();
        } else {
            // Unread bytes remain. Reset goes to the last mark, just past the last good frame or
            // at 0, and compact moves the rest to the front. For example, 12 bytes holding one
            // 9-byte frame and then 3 header bytes give a mark of 9; the 3 bytes move to indices 0
            // to 2 and the position becomes 3.
            buffer.reset();
            buffer.limit(limit);
            buffer.compact();
        }
        return responses;
    }

    @Nullable
    static ArrayList<Frame> parseFrames(byte[] bytes) {
        ArrayList<Frame> responses = new ArrayList<>();
        if (bytes == null || bytes.length == 0) {
            return responses;
        }
        int length = bytes.length - 1;
        int lastId = -1;
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == (byte) 0xDD) {
                if (i + 1 > length) {
                    return responses;
                }
                byte sequence = bytes[i + 1];
                if (i + 2 > length) {
                    return responses;
                }
                byte funcType = (byte) (bytes[i + 2] & 0xff);
                if (i + 3 > length) {
                    return responses;
                }
                byte funcCode = (byte) (bytes[i + 3] & 0xff);
                if (i + 4 > length || i + 5 > length) {
                    return responses;
                }

                int arrayLength = ((bytes[i + 4] & 0xff) << 8) + (bytes[i + 5] & 0xff);
                if (i + 6 + arrayLength + 1 > length) {
                    return responses;
                }

                byte[] array = Arrays.copyOfRange(bytes, i + 6, i + 6 + arrayLength);
                byte last = bytes[i + 6 + arrayLength];
                // The header and end-marker checks match readFrames. Here lastId changes only when
                // the end marker is 0xDD; otherwise the scan resumes at the next byte.
                if (bytes[i + 6 + arrayLength + 1] == (byte) 0xDD) {
                    lastId = i + 6 + arrayLength + 1;

                    Frame deviceResponse = new Frame();
                    deviceResponse.serialNum = sequence;
                    deviceResponse.funcScope = funcType;
                    deviceResponse.funcOperate = funcCode;
                    deviceResponse.contentSize = arrayLength;
                    deviceResponse.content = array;
                    deviceResponse.crc = last;
                    deviceResponse.complete = (deviceResponse.funcScope == 1 && deviceResponse.funcOperate == -127);
                    responses.add(deviceResponse);
                    i = lastId;
                }
            }
        }
        return responses;
    }

    /**
     * Queries the device parameters from the first to the last model field id.
     */
    static byte[] rangeCommand() {
        // A two-byte payload holding the first and the last id of modelFieldIds, which asks for
        // the whole table in one range.
        byte[] array = new byte[2];
        array[0] = PrinterConstants.modelFieldIds[0];
        array[1] = PrinterConstants.modelFieldIds[PrinterConstants.modelFieldIds.length - 1];
        return nextFrame(PrinterConstants.infoCommands[0], array, false);
    }

    /**
     * Each query below is an 8-byte frame with a zero length field and no payload; the queries
     * differ only in command code and sequence.
     */
    static byte[] queryModel() {
        return nextFrame(PrinterConstants.infoCommands[1], null, true);
    }

    static byte[] queryCompress() {
        return nextFrame(PrinterConstants.infoCommands[2], null, true);
    }

    static byte[] queryPaperType() {
        return nextFrame(PrinterConstants.infoCommands[3], null, true);
    }

    static byte[] queryMemoryPrint() {
        return nextFrame(PrinterConstants.infoCommands[4], null, true);
    }

    static byte[] queryDensity() {
        return nextFrame(PrinterConstants.infoCommands[5], null, true);
    }

    static byte[] querySpeed() {
        return nextFrame(PrinterConstants.infoCommands[6], null, true);
    }

    static byte[] queryAutoShutdown() {
        return nextFrame(PrinterConstants.infoCommands[7], null, true);
    }

    static byte[] queryHardwareVersion() {
        return nextFrame(PrinterConstants.infoCommands[8], null, true);
    }

    static byte[] queryBattery() {
        return nextFrame(PrinterConstants.infoCommands[9], null, true);
    }

    static byte[] queryPrintMode() {
        return nextFrame(PrinterConstants.infoCommands[10], null, true);
    }

    static byte[] querySettings() {
        return nextFrame(PrinterConstants.infoCommands[11], null, true);
    }

    static byte[] queryDeviceInfo() {
        return nextFrame(PrinterConstants.infoCommands[12], null, true);
    }

    /**
     * This shares infoCommands[14] with offsetCommand. The query sends no payload, while
     * offsetCommand sends four bytes.
     */
    static byte[] queryOffsets() {
        return nextFrame(PrinterConstants.infoCommands[14], null, true);
    }

    static byte[] queryStatus() {
        // The status query takes its code from printCommands, not infoCommands.
        return nextFrame(PrinterConstants.printCommands[4], null, true);
    }

    static byte[] queryFirmwareVersion() {
        return nextFrame(PrinterConstants.infoCommands[13], null, true);
    }


    static byte[] printModeCommand(PrintMode mode) {
        // Each setting below sends a one-byte payload built from the enum value or flag.
        return nextFrame(PrinterConstants.settingCommands[0], new byte[]{(byte) mode.getValue()}, false);
    }

    static byte[] paperTypeCommand(PaperType paperType) {
        return nextFrame(PrinterConstants.settingCommands[1], new byte[]{(byte) paperType.getValue()}, false);
    }

    static byte[] memoryPrintCommand(boolean open) {
        // true sends 1 and false sends 0.
        return nextFrame(PrinterConstants.settingCommands[2], new byte[]{(byte) (open ? 0x01 : 0x00)}, false);
    }

    static byte[] autoShutdownCommand(int value) {
        // The cast keeps only the low eight bits, so 300 is sent as 44.
        return nextFrame(PrinterConstants.settingCommands[3], new byte[]{(byte) value}, false);
    }

    static byte[] resetCommand() {
        // Reset carries no payload, like the queries.
        return nextFrame(PrinterConstants.settingCommands[4], null, true);
    }

    /**
     * CLS\r\n
     */
    static byte[] clearCommand() {
        // From here the commands are unframed text lines, each ending in CR LF and encoded with
        // charset.
        return "CLS\r\n".getBytes(charset);
    }

    /**
     * SIZE width mm,height mm\r\n
     */
    static byte[] sizeCommand(int width, int height) {
        // For example, sizeCommand(40, 30) yields "SIZE 40 mm,30 mm" followed by CR LF.
        return ("SIZE " + width + " mm," + height + " mm\r\n").getBytes(charset);
    }

    /**
     * SPEED speed\r\n
     */
    static byte[] speedCommand(int speed) {
        return ("SPEED " + speed + "\r\n").getBytes(charset);
    }

    /**
     * DENSITY density\r\n
     */
    static byte[] densityCommand(int density) {
        return ("DENSITY " + density + "\r\n").getBytes(charset);
    }

    /**
     * DIRECTION grade,direction\r\n
     */
    static byte[] directionCommand(int grade, int direction) {
        // The char ',' joins the string as a comma character, so directionCommand(1, 0) gives
        // "DIRECTION 1,0".
        return ("DIRECTION " + grade + ',' + direction + "\r\n").getBytes(charset);
    }

    /**
     * REVERSE x_start,y_start,x_end,y_end\r\n
     */
    static byte[] reverseCommand(int xStart, int yStart, int xEnd, int yEnd) {
        return ("REVERSE " + xStart + "," + yStart + "," + xEnd + "," + yEnd + "\r\n").getBytes(charset);
    }

    /**
     * TEMPMAP x,y,rotation"template",
     */
    static byte[] tempMapCommand(int xPosi, int yPosi, int rotate, String tmpName) {
        return ("TEMPMAP " + xPosi + "," + yPosi + "," + rotate + "\"" + tmpName + "\",").getBytes(charset);
    }

    /**
     * Framed offset command; each offset is sent as two big-endian bytes.
     */
    static byte[] offsetCommand(int xPosi, int yPosi) {
        byte[] offsets = new byte[4];
        // Only the low 16 bits of each offset are sent: x = 300 gives 0x01 0x2C, and -1 gives 0xFF
        // 0xFF.
        offsets[0] = (byte) ((xPosi & 0xff00) >> 8);
        offsets[1] = (byte) (xPosi & 0xff);
        offsets[2] = (byte) ((yPosi & 0xff00) >> 8);
        offsets[3] = (byte) (yPosi & 0xff);
        // Uses the same code as queryOffsets, but with the four-byte payload.
        return CommandBuilder.nextFrame(PrinterConstants.infoCommands[14], offsets, false);
    }

    /**
     * SHIFT x,y\r\n
     */
    static byte[] shiftCommand(int xPosi, int yPosi) {
        return ("SHIFT " + xPosi + "," + yPosi + "\r\n").getBytes(charset);
    }

    /**
     * FORMFEED\r\n
     */
    static byte[] formFeedCommand() {
        return "FORMFEED\r\n".getBytes(charset);
    }

    /**
     * SELFTEST\r\n
     */
    static byte[] selfTestCommand() {
        return "SELFTEST\r\n".getBytes(charset);
    }

    static byte[] emptyCommand(int first, int second) {
        // Returns a zero-length array whatever the arguments.
        return new byte[0];
    }

    static byte[] barCommand(int xPosi, int yPosi, int width, int height) {
        // Delegates unchanged to barCommandImpl.
        return barCommandImpl(xPosi, yPosi, width, height);
    }

    /**
     * BAR x,y,width,height\r\n
     */
    static byte[] barCommandImpl(int xPosi, int yPosi, int width, int height) {
        return ("BAR " + xPosi + "," + yPosi + "," + width + "," + height + "\r\n").getBytes(charset);
    }

    /**
     * BOX x_start,y_start,x_end,y_end,thickness\r\n
     */
    static byte[] boxCommand(int xStart, int yStart, int xEnd, int yEnd, int thickness) {
        return ("BOX " + xStart + "," + yStart + "," + xEnd + "," + yEnd + "," + thickness + "\r\n").getBytes(charset);
    }

    /**
     * TEXT x,y,"font",rotation,x-multiplication,y-multiplication,space,"text"\r\n
     */
    static byte[] textCommand(int xPosi, int yPosi, String font, int rotate, int xMultiple, int yMultiple, int space, String text) {
        // For example, textCommand(10, 20, "3", 0, 1, 1, 0, "Hi") yields TEXT
        // 10,20,"3",0,1,1,0,"Hi" followed by CR LF.
        return ("TEXT " + xPosi + "," + yPosi + ",\"" + font + "\"," + rotate + "," + xMultiple + "," + yMultiple + "," + space + ",\"" + text + "\"\r\n").getBytes(charset);
    }

    /**
     * BARCODE x,y,"type",height,readable,rotation,narrow,wide,"content"\r\n
     */
    static byte[] barcodeCommand(int xPosi, int yPosi, String type, int height, int readable, int rotate, int narrow, int wide, String content) {
        // Same pattern: type and content are quoted and the numbers are plain.
        return ("BARCODE " + xPosi + "," + yPosi + ",\"" + type + "\"," + height + "," + readable + "," + rotate + "," + narrow + "," + wide + ",\""
                + content + "\"\r\n").getBytes(charset);
    }

    /**
     * QRCODE x,y,level,cell width,model,0,"content"\r\n; the rotation is always sent as 0.
     */
    static byte[] qrCodeCommand(int xPosi, int yPosi, String level, int cellWidth, String mode, int rotate, String content) {
        // Level and model are inserted without quotes, unlike content, and the rotate argument is
        // not used.
        return new StringBuilder().append("QRCODE ").append(xPosi).append(",").append(yPosi).append(",").append(level).append(",")
                .append(cellWidth).append(",").append(mode).append(",").append(0).append(",\"").append(content).append("\"\r\n").toString().getBytes(charset);
    }

    /**
     * BITMAP x,y,width in bytes,height,1, followed by the bitmap data.
     */
    static byte[] bitmapCommand(int xPosi, int yPosi, int width, int height, byte[] bitmap) {
        // The width is given in dots and sent as bytes per row, rounded up: 20 dots give (20 + 7)
        // / 8 = 3. The bitmap bytes follow the header directly, with no trailing line break.
        return ByteUtils.concat(("BITMAP " + xPosi + "," + yPosi + "," + (width + 7) / 8 + "," + height + ",1,").getBytes(charset), bitmap);
    }

    /**
     * BITMAP header for compressed (mode 4) or uncompressed (mode 3) data of the given length.
     */
    static byte[] bitmapHeaderCommand(int xPosi, int yPosi, int width, int height, int length, boolean compress) {
        // Mode 4 marks compressed data and mode 3 uncompressed data. The length follows, and the
        // header ends with a comma, with no data or line break of its own.
        return new StringBuilder().append("BITMAP ").append(xPosi).append(",").append(yPosi).append(",").append((width + 7) / 8).append(",")
                .append(height).append(compress ? ",4," : ",3,").append(length).append(",").toString().getBytes(charset);
    }

    /**
     * PRINT quantity,sets\r\n
     */
    static byte[] printCommand(int number, int sets) {
        // Only ASCII digits and letters appear, encoded with the platform default charset instead
        // of charset.
        return ("PRINT " + number + "," + sets + "\r\n").getBytes();
    }
}
