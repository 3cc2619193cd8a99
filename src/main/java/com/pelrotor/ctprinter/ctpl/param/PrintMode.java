/*
 * Maps four print modes to int codes 0 to 3 and back; each constant's code matches its position.
 */
package com.pelrotor.ctprinter.ctpl.param;

public enum PrintMode {
    Label_Divide(0),
    Recepit_Continuous(1),
    Label_Continuous(2),
    Label_BlackMark(3);

    protected int value;

    PrintMode(int value) {
        this.value = value;
    }

    /**
     * Any code outside 1 to 3, such as 4 or -1, yields Label_Divide.
     */
    public static PrintMode valueOf(int value) {
        if (value == 1) {
            return Recepit_Continuous;
        } else if (value == 2) {
            return Label_Continuous;
        } else if (value == 3) {
            return Label_BlackMark;
        }

        return Label_Divide;
    }

    public int getValue() {
        return value;
    }
}
