/*
 * Holds a package-wide delay constant of 150 milliseconds.
 */
package com.pelrotor.ctprinter.ctpl;

final class Constants {
    static final int DELAY_MS  = 150;
}
