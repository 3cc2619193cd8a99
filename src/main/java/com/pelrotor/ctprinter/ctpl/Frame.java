/*
 * Holds one decoded protocol frame (serial number, function scope and operation bytes, content
 * with its size, checksum byte and completion state) and renders them as text with the single
 * bytes in hex.
 */
package com.pelrotor.ctprinter.ctpl;

final class Frame {

    byte serialNum;
    byte funcScope;
    byte funcOperate;
    int contentSize;
    byte[] content;
    byte crc;
    boolean complete;
    /**
     * Boxed, so it stays null until something assigns a result, giving a third state besides true
     * and false.
     */
    Boolean validFlag;

    public int getContentSize() {
        return contentSize;
    }

    public byte[] getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "DeviceResp{" +
                "serialNum=" + serialNum +
                ", funcScope= 0x" + String.format("%02x ", funcScope) +
                ", funcOperate= 0x" + String.format("%02x ", funcOperate) +
                ", contentSize=" + contentSize +
                ", content=" + ctpl.util.ByteUtils.toHexString(content) +
                ", crc=" + String.format("%02x ", crc) +
                '}';
    }
}
