/*
 * Holds the fields of one device response in the layout above: a serial number, scope and code
 * bytes matching the pairs in ConnectConfig, the content length and bytes, and a crc byte.
 */
package com.pelrotor.ctprinter.ctpl;

/**
 * &lt;FUNC_SCOPE&gt; &lt;FUNC_CODE&gt; &lt;resp_content_size&gt; &lt;resp_content&gt; &lt;crc&gt;
 */
final class DeviceResp {
    boolean internal = false;
    byte serialNum;
    byte funcScope;
    byte funcOperate;
    int contentSize;
    byte[] content;
    byte crc;

    public int getContentSize() {
        return contentSize;
    }

    public byte[] getContent() {
        return content;
    }

    @Override
    public String toString() {
        // %02x formats a byte as unsigned, so -127 prints as 81.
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
