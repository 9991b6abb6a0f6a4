/*
 * Gives each install a lasting random id, kept in the SDK's SharedPreferences under "uuid".
 */
package com.bi.demo.utils;

import android.content.Context;

import java.util.UUID;

public class BiUtils {

    /**
     * A random UUID made on the first call and kept, so the device keeps it from one start to the
     * next.
     */
    public static String createDeviceUUID(Context context) {
        String uuid = SharedUtils.getString(context, "uuid");
        // SharedUtils.getString gives "" for a missing key, and that is what triggers the first
        // creation.
        if ("".equals(uuid)) {
            uuid = UUID.randomUUID().toString();
            SharedUtils.putString(context, "uuid", uuid);
        }
        return uuid;
    }
}
