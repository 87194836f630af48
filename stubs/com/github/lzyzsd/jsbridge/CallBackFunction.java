// Stand-in for JsBridge's CallBackFunction (com.github.lzyzsd.jsbridge); no registry serves it.
// Receives the answer of a call across the bridge.
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {

    void onCallBack(String data);
}
