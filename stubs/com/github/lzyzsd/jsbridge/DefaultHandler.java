// Stand-in for JsBridge's DefaultHandler (com.github.lzyzsd.jsbridge); no registry serves it.
// Answers the page's calls that no registered handler takes, with a null answer.
package com.github.lzyzsd.jsbridge;

/**
 * Answers null; JsBridge's own DefaultHandler answers with a fixed text instead.
 */
public class DefaultHandler implements BridgeHandler {

    @Override
    public void handler(String data, CallBackFunction function) {
        if (function != null) {
            function.onCallBack(null);
        }
    }
}
