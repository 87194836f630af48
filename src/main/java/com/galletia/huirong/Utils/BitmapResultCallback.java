/*
 * Decodes a whole reply body into a Bitmap for okgo, and offers subclasses an empty
 * onBitmapSuccess hook.
 */
package com.galletia.huirong.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lzy.okgo.callback.AbsCallback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * The callback of HttpUtils.getJson: the reply is decoded into a Bitmap, which the callers' onSuccess
 * hands on to onBitmapSuccess.
 */
public abstract class BitmapResultCallback extends AbsCallback<Object> {

    @Override
    public Object convertSuccess(Response response) throws Exception {
        // decodeStream returns null when the bytes are not an image, so onSuccess can receive
        // null.
        return BitmapFactory.decodeStream(response.body().byteStream());
    }

    public void onBitmapSuccess(Bitmap bitmap, Call call, Response response) {

    }
}
