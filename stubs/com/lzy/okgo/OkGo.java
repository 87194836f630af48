// Stand-in for OkGo (com.lzy.net:okgo), the HTTP library the app calls; no registry serves it.
// Sends real requests through okhttp3 and keeps cookies in the cookie store it is given.
package com.lzy.okgo;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.cookie.store.PersistentCookieStore;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;

import okhttp3.OkHttpClient;

public class OkGo {

    private static OkGo instance;
    private static Application context;
    private static Handler mainHandler;

    private OkHttpClient client = new OkHttpClient();

    public static void init(Application app) {
        context = app;
    }

    /**
     * Gives null before init in this stub, whereas OkGo's getContext throws an
     * IllegalStateException until init is called.
     */
    public static Context getContext() {
        return context;
    }

    public static synchronized OkGo getInstance() {
        if (instance == null) {
            instance = new OkGo();
        }
        return instance;
    }

    /** Main-thread handler on which callbacks get their results. */
    public static synchronized Handler getDelivery() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public OkGo setCookieStore(PersistentCookieStore cookieStore) {
        // newBuilder shares the connection pool and dispatcher of the current client
        client = client.newBuilder().cookieJar(cookieStore).build();
        return this;
    }

    public OkHttpClient getOkHttpClient() {
        return client;
    }

    public static PostRequest post(String url) {
        return new PostRequest(url);
    }

    public static GetRequest get(String url) {
        return new GetRequest(url);
    }
}
