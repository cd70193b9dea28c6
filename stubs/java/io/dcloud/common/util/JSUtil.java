/* Stand-in for the hybrid runtime's JSUtil: hands a callback's status and message to the page through evalJS. */
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONObject;

/**
 * Wraps callback id, status and message into one plus.bridge.callbackFromNative script for evalJS.
 */
public class JSUtil {
    public static final int OK = 1;
    public static final int ERROR = 2;

    public static void execCallback(IWebview webview, String callbackId, String message, int status, boolean keepCallback) {
        evalCallback(webview, callbackId, JSONObject.quote(message), status, keepCallback);
    }

    public static void execCallback(IWebview webview, String callbackId, JSONObject message, int status, boolean keepCallback) {
        evalCallback(webview, callbackId, message.toString(), status, keepCallback);
    }

    private static void evalCallback(IWebview webview, String callbackId, String message, int status, boolean keepCallback) {
        webview.evalJS("plus.bridge.callbackFromNative(" + JSONObject.quote(callbackId) + ", {status:" + status
                + ", message:" + message + ", keepCallback:" + keepCallback + "})");
    }
}
