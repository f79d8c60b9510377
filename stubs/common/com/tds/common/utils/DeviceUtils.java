package com.tds.common.utils;

import android.os.Build;

/** Stand-in for the common library's device facts. */
public class DeviceUtils {
    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }
}
