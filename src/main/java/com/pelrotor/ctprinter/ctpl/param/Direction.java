/*
 * Maps two print directions to int codes and back.
 */
package com.pelrotor.ctprinter.ctpl.param;

public enum Direction {
    Degree0(0),
    Degree180(1);

    protected int value;

    Direction(int value) {
        this.value = value;
    }

    /**
     * Any nonzero code, such as 5 or -1, yields Degree180.
     */
    public static Direction valueOf(int value) {
        return (value == 0 ? Degree0 : Degree180);
    }

    public int getValue() {
        return value;
    }
}
