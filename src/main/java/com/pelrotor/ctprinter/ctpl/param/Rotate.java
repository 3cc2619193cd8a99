/*
 * Lists four rotations whose getValue is the angle in degrees, unlike the 0/1 codes in Direction.
 */
package com.pelrotor.ctprinter.ctpl.param;

public enum Rotate {
    Degree0(0),
    Degree90(90),
    Degree180(180),
    Degree270(270);

    protected int value;

    Rotate(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
