package com.pelrotor.ctprinter.ctpl;

/**
 * Status codes of scene.
 */
public final class Scene {
    /**
     * 0.Connect success.
     */
    public static final int CONN_SUCC = 0;
    public static final int INIT_ERR_PARAM = 1;

    /**
     * WIFI and COM share 0 with CONN_SUCC, so by value they cannot be told apart from plain
     * success.
     */
    public static final int CONN_SUCC_PORT_BLE = 256;
    public static final int CONN_SUCC_PORT_SPP = 257;
    public static final int CONN_SUCC_PORT_USB = 258;
    public static final int CONN_SUCC_PORT_WIFI = 0;
    public static final int CONN_SUCC_PORT_COM = 0;
    //--
    /**
     * 1.System do not support the operation.
     */
    public static final int CONN_ERR_UNSUPPORT = 0x01 << 9;
    /**
     * 2.Service busy.
     */
    public static final int CONN_ERR_BUSY = 0x01 << 9 | 1;
    /**
     * 3.Already connected.
     */
    public static final int CONN_ERR_ALREADY = 0x01 << 9 | 2;
    /**
     * 4.Parameter error.
     */
    public static final int CONN_ERR_PARAM = 0x01 << 9 | 3;
    /**
     * 5.Permission denied.
     */
    public static final int CONN_ERR_PERMISSION = 0x01 << 9 | 4;
    /**
     * 6.System error.
     */
    public static final int CONN_ERR_SYSTEM = 0x01 << 9 | 5;
    /**
     * 7.BT bond failed.
     */
    public static final int CONN_ERR_BOND = 0x01 << 9 | 6;
    /**
     * 8.Connect failed.
     */
    public static final int CONN_ERR_FAILED = 0x01 << 9 | 7;
    /**
     * 9.Can not find the device.
     */
    public static final int CONN_ERR_NOT_ATTACH = 0x01 << 9 | 8;
    //--
    public static final int CONN_ERR_TIME_OUT = CONN_SUCC;
    /**
     * 10.Already disconnected.
     */
    public static final int CONN_ERR_DISCONNECT = (CONN_SUCC | 4);//(port), 已断开连接
    //--
    /**
     * 11-15.Abort reason from system.
     */
    public static final int ABORT_SYSTEM_TOGGLE_WIFI = (CONN_SUCC | 8);//(port), 系统切换至其他wifi
    /**
     * These equal their low number alone (CONN_SUCC is 0), e.g. 6 and 5. They overlap
     * INIT_ERR_PARAM and the INNER_ codes, so the value only has meaning together with where it
     * was reported.
     */
    public static final int ABORT_SYSTEM_TOGGLE_BLUETOOTH = (CONN_SUCC | 6);//(port), 系统切换至其他蓝牙连接
    public static final int ABORT_SYSTEM_TOGGLE_USB = (CONN_SUCC | 5);//(port), 系统切换至其他USB连接
    public static final int ABORT_SYSTEM_CLOSE_BLUETOOTH = (CONN_SUCC | 7);//(port), 系统关闭蓝牙
    public static final int ABORT_SYSTEM_CLOSE_WIFI = (CONN_SUCC | 9);//(port), 系统关闭WiFi
    /**
     * 16.Response data from device.
     */
    public static final int RESP_DATA = 0x0001 << 12;
    /**
     * RESP_DATA is 1 << 12 = 4096. The low bits name the port, so BLE is 4097 and COM is 4101.
     */
    public static final int RESP_PORT_BLE = RESP_DATA | 1;
    public static final int RESP_PORT_SPP = RESP_DATA | 2;
    public static final int RESP_PORT_USB = RESP_DATA | 3;
    public static final int RESP_PORT_WIFI = RESP_DATA | 4;
    public static final int RESP_PORT_COM = RESP_DATA | 5;
    /**
     * 17.Internal states.
     */
    public static final int INNER_CONTINUE_BOND = 0;
    /**
     * Values 0 to 3 collide with CONN_SUCC, INIT_ERR_PARAM and other small codes, so they are told
     * apart only by the context they are sent in.
     */
    public static final int INNER_ERR_BOND = 1;
    public static final int INNER_CONTINUE_RETRY = 2;
    public static final int INNER_CALL_ERR = 3;
    //--
}
