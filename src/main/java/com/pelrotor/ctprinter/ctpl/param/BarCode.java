/*
 * Lists the barcode symbologies and pairs each one with the short text code that getValue returns
 * for it.
 */
package com.pelrotor.ctprinter.ctpl.param;

public enum  BarCode {
    CODE_BAR("CODA"),
    CODE_39("39"),
    CODE_93("93"),
    CODE_128("128"),
    UPC_A("UPCA"),
    UPC_E("UPCE"),
    EAN_8("EAN8"),
    EAN_13("EAN13"),
    EAN_128("EAN128"),
    ITF("ITF");

    String value;

    private BarCode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
