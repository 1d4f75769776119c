/*
 * The constructor enables JavaScript, exposes this object to the page as INTERFACE, and installs a
 * WebViewClient. On each finished page of the accepted host, that client injects SCRIPT and
 * flushes the startup queue once. Native to page: callHandler stores an optional callback under a
 * new id, then queues or dispatches the message, and dispatch evaluates it on the UI thread. Page
 * to native: send hops to the UI thread, checks the host again, then either completes a stored
 * callback or runs the named handler with a reply that dispatches back. callbacks, startupQueue
 * and uid are shared across threads under the bridge's lock.
 */
package com.cyrara.service.hybrid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Two-way bridge between native handlers and the page of a WebView. The page gets a global
 * WebViewJavascriptBridge with registerHandler(name, fn(data, responseCallback)) and
 * callHandler(name, data, responseCallback), and hears the document event
 * "WebViewJavascriptBridgeReady". Messages are JSON objects: {handlerName, data, callbackId}, or
 * {responseId, responseData} for an answer. Handlers run on the UI thread; callHandler may be
 * called from any thread. With a host, only pages of that host are served.
 */
public class WebViewJavascriptBridge {

    public interface WVJBHandler {
        void handle(String data, WVJBResponseCallback jsCallback);
    }

    public interface WVJBResponseCallback {
        void callback(String data);
    }

    private static final String INTERFACE = "WebViewJavascriptBridgeAndroid";
    /**
     * The guard at the start stops a second injection into the same page from replacing its
     * handlers and pending callbacks. A message for an unregistered page handler is still
     * answered, with null.
     */
    private static final String SCRIPT = "(function(){if(window.WebViewJavascriptBridge)return;"
            + "var handlers={},callbacks={},uid=0;"
            + "function send(m){" + INTERFACE + ".send(JSON.stringify(m));}"
            + "window.WebViewJavascriptBridge={"
            + "registerHandler:function(n,f){handlers[n]=f;},"
            + "callHandler:function(n,d,cb){var m={handlerName:n,data:d};if(cb){m.callbackId='js_'+(++uid);callbacks[m.callbackId]=cb;}send(m);},"
            + "_handleMessageFromNative:function(m){"
            + "if(m.responseId){var cb=callbacks[m.responseId];delete callbacks[m.responseId];if(cb)cb(m.responseData);return;}"
            + "var h=handlers[m.handlerName],id=m.callbackId;"
            + "var reply=function(r){if(id)send({responseId:id,responseData:r});};"
            + "if(h)h(m.data,reply);else reply(null);}};"
            + "var e=document.createEvent('Events');e.initEvent('WebViewJavascriptBridgeReady');document.dispatchEvent(e);})();";

    private final Activity activity;
    private final WebView webView;
    private final WVJBHandler defaultHandler;
    private final String host;
    private final Map<String, WVJBHandler> handlers = new HashMap<>();
    private final Map<String, WVJBResponseCallback> callbacks = new HashMap<>();
    /**
     * Holds callHandler messages until the first accepted page finishes. It is then set to null
     * and never recreated, so later messages are dispatched at once whatever page is loading.
     */
    private List<JSONObject> startupQueue = new ArrayList<>();
    /**
     * Counter for native callback ids, read and written only under the bridge's lock.
     */
    private long uid = 0;

    public WebViewJavascriptBridge(Activity activity, WebView webView, WVJBHandler defaultHandler) {
        this(activity, webView, defaultHandler, null);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public WebViewJavascriptBridge(Activity activity, WebView webView, WVJBHandler defaultHandler, String host) {
        this.activity = activity;
        this.webView = webView;
        this.defaultHandler = defaultHandler;
        this.host = host;
        webView.getSettings().setJavaScriptEnabled(true);
        // Only methods marked @JavascriptInterface, here send, are callable from the page.
        webView.addJavascriptInterface(this, INTERFACE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // A page of another host gets neither the script nor the queue, and the queue
                // waits for a later page of the accepted host.
                if (!isTrusted(url))
                    return;
                view.evaluateJavascript(SCRIPT, null);
                List<JSONObject> queued;
                // Swapping the queue out under the lock sends each queued message exactly once, in
                // order, and makes later callHandler calls dispatch directly.
                synchronized (WebViewJavascriptBridge.this) {
                    queued = startupQueue;
                    startupQueue = null;
                }
                if (queued != null)
                    for (JSONObject message : queued)
                        dispatch(message);
            }
        });
    }

    private boolean isTrusted(String url) {
        // getHost must equal host, ignoring case, so a subdomain of host does not match. A null
        // host accepts every page.
        return host == null || (url != null && host.equalsIgnoreCase(Uri.parse(url).getHost()));
    }

    public void registerHandler(String handlerName, WVJBHandler handler) {
        // Registering a name again replaces the earlier handler.
        handlers.put(handlerName, handler);
    }

    public void callHandler(String handlerName, String data, WVJBResponseCallback callback) {
        try {
            JSONObject message = new JSONObject().put("handlerName", handlerName).put("data", data);
            synchronized (this) {
                if (callback != null) {
                    // Ids run native_1, native_2 and so on. The page echoes the id back as
                    // responseId.
                    String callbackId = "native_" + (++uid);
                    callbacks.put(callbackId, callback);
                    message.put("callbackId", callbackId);
                }
                // The callback is stored before queueing, so an answer to a queued message still
                // finds it.
                if (startupQueue != null) {
                    startupQueue.add(message);
                    return;
                }
            }
            // Called outside the lock, since it only posts to the UI thread.
            dispatch(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dispatch(final JSONObject message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The message's JSON text is spliced in as a JavaScript object literal, so data
                // reaches the page as a string.
                webView.evaluateJavascript("WebViewJavascriptBridge._handleMessageFromNative(" + message + ");", null);
            }
        });
    }

    /** Called by the page, on a thread of the WebView's own. */
    @JavascriptInterface
    public void send(final String json) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again against the current URL, because the page may have changed since
                // this call was posted.
                if (!isTrusted(webView.getUrl()))
                    return;
                try {
                    JSONObject message = new JSONObject(json);
                    if (message.has("responseId")) {
                        WVJBResponseCallback callback;
                        synchronized (WebViewJavascriptBridge.this) {
                            // Removing the callback makes it fire only once, so a second answer
                            // with the same id is ignored.
                            callback = callbacks.remove(message.getString("responseId"));
                        }
                        if (callback != null)
                            callback.callback(message.isNull("responseData") ? null : message.get("responseData").toString());
                        return;
                    }
                    final String callbackId = message.optString("callbackId", null);
                    WVJBResponseCallback reply = callbackId == null ? null : new WVJBResponseCallback() {
                        @Override
                        public void callback(String data) {
                            try {
                                dispatch(new JSONObject().put("responseId", callbackId).put("responseData", data));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    // A missing or unknown handlerName falls back to defaultHandler. With no
                    // handler at all nothing replies, so the page's callback stays pending.
                    WVJBHandler handler = handlers.containsKey(message.optString("handlerName"))
                            ? handlers.get(message.optString("handlerName")) : defaultHandler;
                    if (handler != null)
                        handler.handle(message.isNull("data") ? null : message.get("data").toString(), reply);
                } catch (Exception e) {
                    // Malformed JSON from the page is printed and dropped.
                    e.printStackTrace();
                }
            }
        });
    }
}
