package com.pelrotor.ctprinter.ctpl;

/**
 * The library's public entry.
 */
public final class CTPL {
    /**
     * The order is fixed: Scene's RESP_PORT_* codes are RESP_DATA plus the ordinal.
     */
    public enum Port {
        UNKNOW, BLE, SPP, USB, WIFI, COM
    }
}
