// Stand-in for OkGo's BaseRequest (com.lzy.net:okgo): the chained settings shared by PostRequest
// and GetRequest, and execute(callback), which sends the request through okhttp3.
package com.lzy.okgo.request;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.AbsCallback;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class BaseRequest<R extends BaseRequest<R>> {

    protected final String url;
    protected Object tag;
    protected final Headers.Builder headers = new Headers.Builder();

    protected BaseRequest(String url) {
        this.url = url;
    }

    @SuppressWarnings("unchecked")
    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R headers(String key, String value) {
        headers.set(key, value);
        return (R) this;
    }

    /** The body to send, or null for a GET. */
    protected abstract RequestBody body();

    /**
     * Sends the request; a null callback sends it and ignores the reply. A request that cannot be
     * sent (nothing takes a connection at its address) throws here, to the caller; the screens
     * then show their error view. Later failures reach the callback.
     */
    public <T> void execute(final AbsCallback<T> callback) throws IOException {
        RequestBody body = body();
        Request request = new Request.Builder()
                .url(url)
                .tag(tag)
                .headers(headers.build())
                .method(body == null ? "GET" : "POST", body)
                .build();
        // This probe blocks the calling thread for up to 2000 ms and throws to it. OkGo's execute
        // declares no exception, returns at once and reports every failure to onError.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(request.url().host(), request.url().port()), 2000);
        }
        OkGo.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    deliverError(callback, call, null, e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (callback == null) {
                    response.close();
                    return;
                }
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " " + response.message());
                    }
                    final T t = callback.convertSuccess(response);
                    OkGo.getDelivery().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(t, call, response);
                        }
                    });
                } catch (Exception e) {
                    deliverError(callback, call, response, e);
                } finally {
                    response.close();
                }
            }
        });
    }

    private static void deliverError(final AbsCallback<?> callback, final Call call,
                                     final Response response, final Exception e) {
        OkGo.getDelivery().post(new Runnable() {
            @Override
            public void run() {
                callback.onError(call, response, e);
            }
        });
    }
}
