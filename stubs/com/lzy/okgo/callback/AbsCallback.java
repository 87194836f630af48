// Stand-in for OkGo's AbsCallback (com.lzy.net:okgo), the callback that request.execute takes.
// convertSuccess runs on okhttp's thread; onSuccess and onError run on the main thread.
package com.lzy.okgo.callback;

import okhttp3.Call;
import okhttp3.Response;

public abstract class AbsCallback<T> {

    public abstract T convertSuccess(Response response) throws Exception;

    public abstract void onSuccess(T t, Call call, Response response);

    /** A failed request, a non-2xx reply or a failed convertSuccess; response is null when none came. */
    public void onError(Call call, Response response, Exception e) {
    }
}
