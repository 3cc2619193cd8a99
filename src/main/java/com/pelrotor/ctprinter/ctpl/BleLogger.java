/*
 * Declares an empty public class with no fields or methods.
 */
package com.pelrotor.ctprinter.ctpl;

public class BleLogger {
}
