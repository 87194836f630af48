/*
 * Sets up process-wide services at app start: leak watching, a private preferences store, log
 * switching, push registration and the customer-service chat SDK. onCreate fills refWatcher,
 * preferences and appContext before calling initPush. The push success callback later reads
 * preferences and appContext, so that order must hold. getRefWatcher lets other code reach the
 * watcher through any Context whose application object is this class.
 */
package com.galletia.huirong.Application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.apkfuns.logutils.LogUtils;
import com.meiqia.core.callback.OnInitCallback;
import com.meiqia.meiqiasdk.util.MQConfig;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.galletia.huirong.Utils.HttpUtils;
import com.galletia.huirong.config.AppConfig;

import java.util.HashMap;
import java.util.Map;

public class MyApplication extends Application {

    private RefWatcher refWatcher;
    Application appContext;
    SharedPreferences preferences;
    PushAgent pushAgent;

    /**
     * Casts the application context, so it throws ClassCastException if the running Application is
     * another class. It returns null when onCreate returned early in the analyzer process.
     */
    public static RefWatcher getRefWatcher(Context context) {
        MyApplication application = (MyApplication) context.getApplicationContext();
        return application.refWatcher;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The leak analyzer runs in its own process, which also creates this Application.
        // Returning here keeps that process from installing a watcher, registering push or
        // starting the chat SDK.
        if (LeakCanary.isInAnalyzerProcess(this)) {
            return;
        }

        refWatcher = LeakCanary.install(this);
        preferences = getApplicationContext().getSharedPreferences("APP_DATA", Context.MODE_PRIVATE);
        appContext = this;
        LogUtils.getLogConfig().configAllowLog(AppConfig.environment == "production" ? false : true);

        initPush();
        initMeiqia();
    }

    //Push初始化
    private void initPush() {
        pushAgent = PushAgent.getInstance(getApplicationContext());
        pushAgent.setDebugMode(true);
        //注册推送服务
        pushAgent.register(new IUmengRegisterCallback() {

            // Stores the token under device_token before posting it, so the stored copy survives
            // even if the upload throws. The post sends service account.setDeviceToken with no
            // response callback, and an exception from it is only logged.
            @Override
            public void onSuccess(String deviceToken) {
                //注册成功会返回device token
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("device_token", deviceToken);
                editor.commit();

                Map<String, Object> param = new HashMap<>();
                param.put("service", "account.setDeviceToken");
                param.put("device_token", deviceToken);

                LogUtils.d("DEVICE_TOKEN -----" + deviceToken);

                try {
                    HttpUtils.postJson(appContext, param, null);
                } catch (Exception e) {
                    LogUtils.e(e.getMessage());
                }
            }

            @Override
            public void onFailure(String s, String s1) {
                // On registration failure both values are only logged; no token is stored or sent.
                LogUtils.d("DEVICE_TOKEN -----" + s + "====" + s1);
            }
        });
    }

    private void initMeiqia() {
        // Initialises the chat SDK with the configured app key. The client id is only logged on
        // success, and a failure is ignored.
        MQConfig.init(this, AppConfig.meiqiaAppKey, new OnInitCallback() {

            @Override
            public void onSuccess(String clientId) {
                //初始化成功
                LogUtils.d(clientId);
            }

            @Override
            public void onFailure(int code, String message) {
                //初始化失败
            }
        });
    }
}
