/*
 * Maps three paper kinds to int codes 0 to 2 and back.
 */
package com.pelrotor.ctprinter.ctpl.param;

public enum PaperType {
    Label(0),
    Receipt(1),
    BlackMark(2);

    protected int value;

    PaperType(int value) {
        this.value = value;
    }

    /**
     * Codes other than 1 or 2, such as 7, fall back to Label.
     */
    public static PaperType valueOf(int value) {
        if (value == 1) {
            return Receipt;
        } else if (value == 2) {
            return BlackMark;
        }

        return Label;
    }

    public int getValue() {
        return value;
    }
}
