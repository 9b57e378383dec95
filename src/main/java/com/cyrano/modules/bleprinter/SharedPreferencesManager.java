/*
 * Remembers the most recently used printer between runs. Each save opens the "ble_printer"
 * preferences and writes one key; each read looks one key up. Name and address are saved
 * separately, so one can exist without the other.
 */
package com.cyrano.modules.bleprinter;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the last printer's name and address in the app's SharedPreferences; a value never saved
 * reads as null.
 */
public class SharedPreferencesManager {
    private static final String PREFERENCES_NAME = "ble_printer";
    private static final String BLUETOOTH_NAME = "bluetooth_name";
    private static final String BLUETOOTH_ADDRESS = "bluetooth_address";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void saveBluetoothName(Context context, String name) {
        // apply updates the in-memory copy at once and writes to disk later, so a read right after
        // it in this process already sees the value.
        getPreferences(context).edit().putString(BLUETOOTH_NAME, name).apply();
    }

    public static void saveBluetoothAddress(Context context, String address) {
        getPreferences(context).edit().putString(BLUETOOTH_ADDRESS, address).apply();
    }

    public static String getBluetoothName(Context context) {
        return getPreferences(context).getString(BLUETOOTH_NAME, null);
    }

    public static String getBluetoothAddress(Context context) {
        return getPreferences(context).getString(BLUETOOTH_ADDRESS, null);
    }
}
