/*
 * Pairs each of the four QR error-correction levels with its one-letter code from getValue.
 */
package com.pelrotor.ctprinter.ctpl.param;

public enum QRLevel {
    ECC_L("L"),
    ECC_M("M"),
    ECC_Q("Q"),
    ECC_H("H");

    String value;

    private QRLevel(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
