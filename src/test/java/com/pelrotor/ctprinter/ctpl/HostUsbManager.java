/*
 * Replaces UsbManager.requestPermission so that only the PendingIntent is kept, in the static
 * permissionReply shared by every UsbManager instance. The device argument is ignored, and each
 * new request overwrites the previous one.
 */
package com.pelrotor.ctprinter.ctpl;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * The host's permission dialog, which Robolectric's UsbManager lacks: it keeps the request so that
 * a test can answer it.
 */
@Implements(UsbManager.class)
public class HostUsbManager extends ShadowUsbManager {
    static PendingIntent permissionReply;

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        permissionReply = pi;
    }
}
