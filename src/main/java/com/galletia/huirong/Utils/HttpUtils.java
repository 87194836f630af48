/*
 * Sends the app's HTTP requests through OkGo: JSON posts to the main and secondary API URLs, a GET
 * to any URL, and a multipart file upload. Every call re-runs OkGo.init with the given
 * Application, installs a new persistent cookie store and tags the request with the application
 * context. Each request also gets the same three version and platform headers before the caller's
 * callback receives the response. Only postJson adds a timestamp and passes the parameters through
 * ParamUtils.buildRequestParams; postJsonSecondary sends the map as given.
 */
package com.galletia.huirong.Utils;

import okhttp3.MediaType;

import android.app.Application;

import com.apkfuns.logutils.LogUtils;
import com.alibaba.fastjson.JSONObject;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cookie.store.PersistentCookieStore;
import com.galletia.huirong.config.AppConfig;

import java.io.File;
import java.util.Map;

public final class HttpUtils {

    public static void postJson(Application app, Map<String, Object> param, JsonDecryptCallback callback) throws Exception {
        // Changes the caller's map: the timestamp key is added or replaced before the request
        // parameters are built, so buildRequestParams sees it. The logged map is this input, not
        // the built body.
        param.put("timestamp", System.currentTimeMillis());

        Map<String, Object> requestParam = ParamUtils.buildRequestParams(param, app.getApplicationContext());
        LogUtils.d("Http Post Data:");
        LogUtils.d(param);
        OkGo.init(app);
        OkGo.getInstance().setCookieStore(new PersistentCookieStore());

        // fastjson serialises the built map, which is sent as a raw JSON body rather than as form
        // fields.
        OkGo.post(AppConfig.apiUrl).tag(app.getApplicationContext())
                .headers("x-app-version", AppConfig.appVersion)
                .headers("x-api-version", AppConfig.apiVersion)
                .headers("x-plateform", "Android")
                .upString(JSONObject.toJSONString(requestParam), MediaType.parse("application/json;charset=utf-8"))
                .execute(callback);
    }

    public static void getJson(Application app, String downUrl, BitmapResultCallback callback) throws Exception {
        OkGo.init(app);
        OkGo.getInstance().setCookieStore(new PersistentCookieStore());

        OkGo.get(downUrl).tag(app.getApplicationContext())
                .headers("x-app-version", AppConfig.appVersion)
                .headers("x-api-version", AppConfig.apiVersion)
                .headers("x-plateform", "Android")
                .execute(callback);
    }

    /**
     * The file is sent as a multipart part named keyStr.
     */
    public static void uploadFile(Application app, String keyStr, File file, JsonDecryptCallback callback) throws Exception {
        OkGo.init(app);
        OkGo.getInstance().setCookieStore(new PersistentCookieStore());

        OkGo.post(AppConfig.uploadUrl).tag(app.getApplicationContext())
                .headers("x-app-version", AppConfig.appVersion)
                .headers("x-api-version", AppConfig.apiVersion)
                .headers("x-plateform", "Android")
                .params(keyStr, file)
                .execute(callback);

    }

    public static void postJsonSecondary(Application app, Map<String, Object> param, JsonDecryptCallback callback) throws Exception {
        OkGo.init(app);
        OkGo.getInstance().setCookieStore(new PersistentCookieStore());

        OkGo.post(AppConfig.secondaryApiUrl).tag(app.getApplicationContext())
                .headers("x-app-version", AppConfig.appVersion)
                .headers("x-api-version", AppConfig.apiVersion)
                .headers("x-plateform", "Android")
                .upString(JSONObject.toJSONString(param), MediaType.parse("application/json;charset=utf-8"))
                .execute(callback);
    }
}
