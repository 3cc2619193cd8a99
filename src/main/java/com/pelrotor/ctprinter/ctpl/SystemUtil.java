/*
 * Static and instance helpers that query the running system: reading a process name from the proc
 * filesystem, finding a running service by class name, checking groups of Bluetooth and Wi-Fi
 * permissions for the calling process, testing address text, and picking USB bulk endpoints. The
 * methods share no state. Each reads only its arguments and the system, and only findBulkEndpoints
 * writes anything, into the passed Device.
 */
package com.pelrotor.ctprinter.ctpl;

import android.Manifest;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SystemUtil {

	/**
	 * Returns the first line of the process command line, trimmed, or null when the file is empty,
	 * missing or unreadable; any throwable is printed and swallowed.
	 */
	public static String getProcessName(int pid) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
			String processName = reader.readLine();
			if (!TextUtils.isEmpty(processName)) {
				// The kernel separates cmdline arguments with NUL characters, and trim strips
				// every char at or below a space at the ends, so "app\0" comes back as "app".
				processName = processName.trim();
			}
			return processName;
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

    /**
     * Matches serviceName exactly against the class name of every running service the
     * ActivityManager reports, so it must be the fully qualified class name.
     */
    public static boolean isServiceRunning(Context context, String serviceName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServices = am.getRunningServices(Integer.MAX_VALUE);
        // A null or empty list leaves nothing to match and is reported as not running.
        if(runningServices==null||runningServices.size()==0)
            return false;
        for (ActivityManager.RunningServiceInfo runningServiceInfo : runningServices) {
            if (runningServiceInfo.service.getClassName().equals(serviceName))
                return true;
        }
        return false;
    }

  /**
   * Checks, for the calling pid and uid, the Bluetooth permission set that applies to the device's
   * Android release, and returns true only if every one of them is granted.
   */
  protected boolean hasBlePermissions(Context context) {
    boolean blePermissions = true;
    boolean hasBluetooth;
    boolean hasBluetoothAdmin;
    boolean hasBluetoothAdvertise;
    boolean hasBluetoothConnect;
    boolean hasLocationCoarse;
    boolean hasLocationFine;

    // Before Android 12 (S), Bluetooth access rests on the legacy BLUETOOTH and BLUETOOTH_ADMIN
    // permissions plus both location permissions.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      hasBluetooth = context.checkPermission(Manifest.permission.BLUETOOTH, android.os.Process.myPid(), android.os.Process.myUid()) ==
              PackageManager.PERMISSION_GRANTED;
      hasBluetoothAdmin = context.checkPermission(Manifest.permission.BLUETOOTH_ADMIN, android.os.Process.myPid(), android.os.Process.myUid()) ==
              PackageManager.PERMISSION_GRANTED;
      hasLocationCoarse = context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, android.os.Process.myPid(), android.os.Process.myUid()) ==
              PackageManager.PERMISSION_GRANTED;
      hasLocationFine = context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, android.os.Process.myPid(), android.os.Process.myUid()) ==
              PackageManager.PERMISSION_GRANTED;

      blePermissions = hasBluetooth && hasBluetoothAdmin && hasLocationCoarse && hasLocationFine;
    } else {
      // From Android 12 on, the advertise and connect permissions replace the legacy pair, and
      // only fine location is still checked.
      hasLocationFine = context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, android.os.Process.myPid(), android.os.Process.myUid()) ==
              PackageManager.PERMISSION_GRANTED;
      hasBluetoothAdvertise = context.checkPermission(Manifest.permission.BLUETOOTH_ADVERTISE, android.os.Process.myPid(), android.os.Process.myUid()) ==
              PackageManager.PERMISSION_GRANTED;
      hasBluetoothConnect = context.checkPermission(Manifest.permission.BLUETOOTH_CONNECT, android.os.Process.myPid(), android.os.Process.myUid()) ==
              PackageManager.PERMISSION_GRANTED;

      blePermissions = hasBluetoothAdvertise && hasBluetoothConnect && hasLocationFine;
    }

    return blePermissions;
  }

  /**
   * Checks the legacy set, the same four permissions hasBlePermissions uses before Android 12,
   * whatever the release.
   */
  protected boolean hasBluetoothPermissions(Context context) {
    boolean hasBluetooth;
    boolean hasBluetoothAdmin;
    boolean hasLocationCoarse;
    boolean hasLocationFine;
    boolean bluetoothPermissions;

    hasBluetooth = context.checkPermission(Manifest.permission.BLUETOOTH, android.os.Process.myPid(), android.os.Process.myUid()) ==
            PackageManager.PERMISSION_GRANTED;
    hasBluetoothAdmin = context.checkPermission(Manifest.permission.BLUETOOTH_ADMIN, android.os.Process.myPid(), android.os.Process.myUid()) ==
            PackageManager.PERMISSION_GRANTED;
    hasLocationCoarse = context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, android.os.Process.myPid(), android.os.Process.myUid()) ==
            PackageManager.PERMISSION_GRANTED;
    hasLocationFine = context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, android.os.Process.myPid(), android.os.Process.myUid()) ==
            PackageManager.PERMISSION_GRANTED;

    bluetoothPermissions = hasBluetooth && hasBluetoothAdmin && hasLocationCoarse && hasLocationFine;

    return bluetoothPermissions;
  }

  /** Determine if wifi and network permissions are granted.<br>
   * @param context Context
   * @return true if all of these permissions are granted
   */
  protected boolean hasWifiPermissions(Context context) {
    // Each flag compares checkPermission for this process's pid and uid against
    // PERMISSION_GRANTED.
    boolean hasWifiState, changeWifiState, accessNetworkState, changeNetworkState;
    boolean wifiPermissions;

    hasWifiState = context.checkPermission(Manifest.permission.ACCESS_WIFI_STATE, android.os.Process.myPid(), android.os.Process.myUid()) ==
            PackageManager.PERMISSION_GRANTED;
    changeWifiState = context.checkPermission(Manifest.permission.CHANGE_WIFI_STATE, android.os.Process.myPid(), android.os.Process.myUid()) ==
            PackageManager.PERMISSION_GRANTED;
    accessNetworkState = context.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, android.os.Process.myPid(), android.os.Process.myUid()) ==
            PackageManager.PERMISSION_GRANTED;
    changeNetworkState = context.checkPermission(Manifest.permission.CHANGE_NETWORK_STATE, android.os.Process.myPid(), android.os.Process.myUid()) ==
            PackageManager.PERMISSION_GRANTED;
    wifiPermissions = hasWifiState && changeWifiState && accessNetworkState && changeNetworkState;

    return wifiPermissions;
  }

  /**
   * checkBluetoothAddress accepts only the colon-separated form with uppercase hex, such as
   * 00:11:22:AA:BB:CC, so lowercase text is rejected.
   */
  protected boolean isValidMacAddress(Device device) {
    return BluetoothAdapter.checkBluetoothAddress(device.getBluetoothMacAddr());
  }

  // Check whether the text contains something shaped like an ip address
  protected boolean isIpAddress(String address) {
    // Default: Not applicable
    boolean result = false;

    // Check for 4 numbers of 1 to 3 digits each delimited by a period.
    final String ZERO_TO_255 = "([0-9]{1,3}\\.)";

    Pattern pattern = Pattern.compile(ZERO_TO_255 + ZERO_TO_255 + ZERO_TO_255 + "([0-9]{1,3})");
    Matcher matcher = pattern.matcher(address);

    while (matcher.find()) {
      // groupCount counts the pattern's groups rather than the matched ones, so it is 4 for every
      // match, and result becomes true as soon as find locates any match.
      if (matcher.groupCount() == 4)
        result = true;
    }

    return result;
  }

  // Find the bulk in and out endpoints and store them in the device
  protected boolean findBulkEndpoints(UsbInterface usbInterface, Device device) {
    // Candidates are collected in temporaries so the device stays untouched unless both directions
    // are found.
    UsbEndpoint tmpEndpointIn = null;
    UsbEndpoint tmpEndpointOut = null;

    for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
      UsbEndpoint ep = usbInterface.getEndpoint(i);
      // Only bulk endpoints count; if an interface has several bulk endpoints in one direction,
      // the one with the highest index is kept.
      if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
        if (ep.getDirection() == UsbConstants.USB_DIR_OUT)
          tmpEndpointOut = ep;
        else if (ep.getDirection() == UsbConstants.USB_DIR_IN)
          tmpEndpointIn = ep;
      }
    }
    // Both endpoints are written together, so on false the device keeps whatever endpoints it had
    // before.
    if (tmpEndpointOut != null && tmpEndpointIn != null) {
      device.usbEndpointOut = tmpEndpointOut;
      device.usbEndpointIn = tmpEndpointIn;
      return true;
    } else
      return false;
  }

}
