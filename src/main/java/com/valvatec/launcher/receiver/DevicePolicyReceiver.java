package com.valvatec.launcher.receiver;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device administrator that lets the quick-settings lock switch call DevicePolicyManager.lockNow
 * (policies in res/xml/device.xml).
 */
public class DevicePolicyReceiver extends DeviceAdminReceiver {
}
