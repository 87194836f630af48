/*
 * Decrypts and parses server replies for okgo. convertSuccess turns the body into a JSONObject,
 * and onSuccess checks it for the forced-update answer before subclasses handle it. onError hides
 * the shared loading overlay and toasts the exception message. It uses the same AES key from
 * AppConfig that ParamUtils uses to encrypt request bodies.
 */
package com.galletia.huirong.Utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.alibaba.fastjson.JSONObject;
import com.galletia.huirong.config.AppConfig;
import com.lzy.okgo.callback.AbsCallback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * The callback of HttpUtils' posts: the reply is decrypted with the API key into a JSONObject,
 * which onSuccess gets. Screens override onSuccess and call super first.
 */
public class JsonDecryptCallback extends AbsCallback<Object> {

    protected Context context;

    public JsonDecryptCallback(Context context) {
        this.context = context;
    }

    @Override
    public Object convertSuccess(Response response) throws Exception {
        String body = response.body().string();
        // postJsonSecondary's replies come as plain JSON, all others encrypted.
        if (!body.startsWith("{")) {
            body = new AesCipher().decrypt(body, AppConfig.apiKey);
        }
        return JSONObject.parseObject(body);
    }

    @Override
    public void onSuccess(Object object, Call call, Response response) {
        JSONObject rs = (JSONObject) object;
        // 版本过低, 必须升级
        if ("n".equals(rs.getString("status")) && rs.getIntValue("errcode") == 426) {
            ToastUtils.showUpdateDialog(context, rs.getString("msg"), new JsonCallback() {
                @Override
                public void onFinish() {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.DOWNLOAD_URL)));
                }
            });
        }
    }

    @Override
    public void onError(Call call, Response response, Exception e) {
        super.onError(call, response, e);
        // Hides the singleton overlay, which covers whatever layout the current screen registered
        // with it.
        LoadingOverlay.getInstance().hide();
        ToastUtils.getInstance().showToast(e.getMessage());
    }
}
