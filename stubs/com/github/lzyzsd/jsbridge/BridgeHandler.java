// Stand-in for JsBridge's BridgeHandler (com.github.lzyzsd.jsbridge); no registry serves it.
// Answers a call made by the page's script; function sends the answer back to the page.
package com.github.lzyzsd.jsbridge;

public interface BridgeHandler {

    void handler(String data, CallBackFunction function);
}
