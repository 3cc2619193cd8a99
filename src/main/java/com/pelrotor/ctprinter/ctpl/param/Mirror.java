/*
 * Maps normal and flipped printing to int codes and back.
 */
package com.pelrotor.ctprinter.ctpl.param;

public enum Mirror {
    Normal(0),
    Flip(1);

    protected int value;

    Mirror(int value) {
        this.value = value;
    }

    /**
     * Any nonzero code yields Flip.
     */
    public static Mirror valueOf(int value) {
        return (value == 0 ? Normal : Flip);
    }

    public int getValue() {
        return value;
    }
}
