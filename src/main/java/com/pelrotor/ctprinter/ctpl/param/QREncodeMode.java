/*
 * Pairs automatic and manual QR encoding with the one-letter code that getValue returns.
 */
package com.pelrotor.ctprinter.ctpl.param;

public enum QREncodeMode {
    AUTO("A"),
    MANUAL("M");

    String value;

    private QREncodeMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
