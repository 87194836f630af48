// Stand-in for Meiqia's MQConfig (com.meiqia.meiqiasdk.util), the chat SDK's set-up; no registry
// serves Meiqia. init reports this device's client id: made once at random and kept in the
// stand-in's own SharedPreferences. No chat service is contacted.
package com.meiqia.meiqiasdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.meiqia.core.callback.OnInitCallback;

import java.util.UUID;

public class MQConfig {

    private static final String PREFS_NAME = "meiqia";
    private static final String KEY_CLIENT_ID = "client_id";

    /**
     * appKey is never read here, while Meiqia's init uses it to register the app with its service.
     */
    public static void init(Context context, String appKey, final OnInitCallback callback) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_CLIENT_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_CLIENT_ID, id).commit();
        }
        final String clientId = id;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(clientId);
            }
        });
    }
}
