/*
 * Stand-in for the device's remote-config client (com.amazon.arcus), which no registry serves.
 * Its config server is a map that the host run fills: syncId fetches the config held for an app
 * id, stores it on the device and broadcasts whether it changed, as the real client does.
 */
package com.amazon.arcus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class ArcusFwkManager {
    private static final String TAG = "ArcusFwkManager";
    private static final Map<String, String> SERVER = new HashMap<>();

    private final Context mContext;
    private final SharedPreferences mStore;

    private ArcusFwkManager(Context context) {
        mContext = context;
        mStore = context.getSharedPreferences("arcus_configurations", Context.MODE_PRIVATE);
    }

    public static ArcusFwkManager getInstance(Context context) {
        return new ArcusFwkManager(context.getApplicationContext());
    }

    /** Host run: what the config server holds for an app id; null for nothing. */
    public static void setServerConfig(String appId, String json) {
        if (json == null) {
            SERVER.remove(appId);
        } else {
            SERVER.put(appId, json);
        }
    }

    public void register(String appId) {
        Log.i(TAG, "register " + appId);
    }

    public void addAttribute(String appId, String key, String value) {
        Log.i(TAG, "attribute " + appId + " " + key + "=" + value);
    }

    /** Fetches appId's config on the main looper, stores it and broadcasts the outcome. */
    public void syncId(final String appId) {
        Log.i(TAG, "sync " + appId);
        new Handler(Looper.getMainLooper()).post(() -> {
            String config = SERVER.get(appId);
            String action;
            if (config == null) {
                action = "amazon.arcus.sync.failure." + appId;
            } else if (config.equals(openConfiguration(appId))) {
                action = "amazon.arcus.sync.unmod." + appId;
            } else {
                mStore.edit().putString(appId, config).apply();
                action = "amazon.arcus.sync." + appId;
            }
            Log.i(TAG, "sync result " + action);
            mContext.sendBroadcast(new Intent(action));
        });
    }

    public String openConfiguration(String appId) {
        return mStore.getString(appId, null);
    }
}
