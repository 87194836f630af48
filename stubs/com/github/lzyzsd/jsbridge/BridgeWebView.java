// Stand-in for JsBridge's BridgeWebView (com.github.lzyzsd.jsbridge); no registry serves it.
// A WebView where Java and the page's script call each other's handlers by name: Java -> page runs
// window.bridgeHandlers[name](data, respond) through evaluateJavascript, the page answering through
// window.AndroidBridge.respond(id, data); page -> Java calls window.AndroidBridge.send(name, data).
// Calls made before the page has finished loading wait and are sent when it has.
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridgeWebView extends WebView {

    public static final String INTERFACE_NAME = "AndroidBridge";

    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Map<String, CallBackFunction> callbacks = new HashMap<>();
    private final List<String> pendingScripts = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BridgeHandler defaultHandler;
    private boolean pageReady;
    private int nextCallbackId;

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new PageInterface(), INTERFACE_NAME);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pageReady = true;
                for (String script : pendingScripts) {
                    evaluateJavascript(script, null);
                }
                pendingScripts.clear();
            }
        });
    }

    @Override
    public void loadUrl(String url) {
        pageReady = false;
        super.loadUrl(url);
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        handlers.put(handlerName, handler);
    }

    public void setDefaultHandler(BridgeHandler handler) {
        this.defaultHandler = handler;
    }

    /** Calls the page's handler handlerName with data; its answer goes to callBack. */
    public void callHandler(String handlerName, String data, CallBackFunction callBack) {
        String id = null;
        if (callBack != null) {
            id = "java_cb_" + (++nextCallbackId);
            callbacks.put(id, callBack);
        }
        // The page must define window.bridgeHandlers in this stub, while JsBridge pages register
        // their handlers through window.WebViewJavascriptBridge.registerHandler.
        String script = "(function(){var h=window.bridgeHandlers&&window.bridgeHandlers["
                + JSONObject.quote(handlerName) + "];if(h){h(" + literal(data) + ",function(r){"
                + (id == null ? "" : "window." + INTERFACE_NAME + ".respond(" + JSONObject.quote(id)
                + ",r==null?null:String(r));")
                + "});}})();";
        if (pageReady) {
            evaluateJavascript(script, null);
        } else {
            pendingScripts.add(script);
        }
    }

    private static String literal(String s) {
        return s == null ? "null" : JSONObject.quote(s);
    }

    /** The object the page's script sees as window.AndroidBridge; its calls come on another thread. */
    public class PageInterface {

        @JavascriptInterface
        public void send(final String handlerName, final String data) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    BridgeHandler handler = handlers.get(handlerName);
                    if (handler == null) {
                        handler = defaultHandler;
                    }
                    if (handler == null) {
                        return;
                    }
                    // Handlers get null for function in this stub, so they cannot answer the page,
                    // and calling it throws. JsBridge always passes a function, which returns the
                    // answer to the page's callback or does nothing when the page gave none.
                    handler.handler(data, null);
                }
            });
        }

        @JavascriptInterface
        public void respond(final String callbackId, final String data) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    CallBackFunction callBack = callbacks.remove(callbackId);
                    if (callBack != null) {
                        callBack.onCallBack(data);
                    }
                }
            });
        }
    }
}
