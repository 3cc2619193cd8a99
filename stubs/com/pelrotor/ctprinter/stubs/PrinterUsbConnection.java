/*
 * With no attached printer every transfer returns -1; OUT transfers ignore the timeout and always
 * report all length bytes sent.
 */
package com.pelrotor.ctprinter.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Arrays;

/**
 * Part of the printer stand-in: the far end of a USB connection. Robolectric's connection writes
 * every bulk transfer into one pipe whatever the endpoint; this sends bulk OUT transfers to the
 * attached PrinterStandIn and fills bulk IN transfers with its replies.
 */
@Implements(UsbDeviceConnection.class)
public class PrinterUsbConnection extends ShadowUsbDeviceConnection {

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        PrinterStandIn printer = PrinterStandIn.usbAttached;
        if (printer == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            printer.receive(Arrays.copyOf(buffer, length));
            return length;
        }
        return printer.readUsbReply(buffer, length, timeout);
    }
}
