/*
 * Turns a BluetoothClass's major class number and full device class number into constant names. It
 * reflectively scans the public static int fields of a framework constants class and takes the
 * first field whose value matches. A value that no constant holds is reported as "UNKNOWN (n)".
 */
package com.norvavo.android.device;

import android.bluetooth.BluetoothClass;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Names a Bluetooth device's major and minor class by the framework's constants, for example
 * PHONE and PHONE_SMART.
 */
public class BluetoothDeviceClassMapper {

    private final BluetoothClass bluetoothClass;

    public BluetoothDeviceClassMapper(BluetoothClass bluetoothClass) {
        this.bluetoothClass = bluetoothClass;
    }

    public String getMajorClass() {
        return nameOf(BluetoothClass.Device.Major.class, bluetoothClass.getMajorDeviceClass());
    }

    public String getMinorClass() {
        // The full device class is matched against BluetoothClass.Device's constants, such as
        // PHONE_SMART, and not against the major-only values.
        return nameOf(BluetoothClass.Device.class, bluetoothClass.getDeviceClass());
    }

    private static String nameOf(Class<?> constants, int value) {
        // getFields lists public fields only, and the first field in the order reflection returns
        // them wins.
        for (Field field : constants.getFields()) {
            try {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class
                        && field.getInt(null) == value) {
                    return field.getName();
                }
            } catch (IllegalAccessException e) {
                // public constants only
            }
        }
        // For example, a value of -1 that no field holds gives "UNKNOWN (-1)".
        return "UNKNOWN (" + value + ")";
    }
}
