package com.tallalix.nikhil.ringer;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin component that Home asks the user to activate and Ring uses to lock the screen.
 * Its policy, force-lock, is declared in res/xml/device_admin.xml.
 */
public class MyAdmin extends DeviceAdminReceiver {
}
