package com.galsario.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Facts about this device and this install.
 */
public class DeviceInfo {

    private static final String CLIENT_ID_KEY = "KEY_CLIENT_ID";

    private DeviceInfo() {
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * The name the user gave the device in the system settings, else the model.
     */
    public static String getDeviceName(Context context) {
        String name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        if (TextUtils.isEmpty(name)) {
            name = Build.MODEL;
        }
        return name;
    }

    /**
     * A random UUID made on first use and kept in the default preferences, so it stays the same
     * for this install.
     */
    public static synchronized String getClientId(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String clientId = preferences.getString(CLIENT_ID_KEY, null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString();
            preferences.edit().putString(CLIENT_ID_KEY, clientId).commit();
        }
        return clientId;
    }

    /**
     * The device token sent as the device's name when it registers with the API server: the model.
     */
    public static String getToken() {
        return Build.MODEL;
    }
}
