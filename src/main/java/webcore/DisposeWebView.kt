/*
 * Retires a WebView: logs a disposed lifecycle event pairing its identity hash with the hash of
 * newWebView(), then detaches, stops and destroys it.
 */
package webcore

import android.view.ViewGroup
import android.webkit.WebView
import bridge.EventTracker
import org.json.JSONObject

fun disposeWebView(
    webView: WebView,
    traceProperties: () -> JSONObject,
    traceReason: String,
    traceTargetUrl: String,
    newWebView: () -> WebView
) {
    EventTracker.track("webview_instance_lifecycle", traceProperties().apply {
        put("stage", "disposed")
        put("reason", traceReason)
        put("target_url", traceTargetUrl)
        put("old_webview_hash", System.identityHashCode(webView))
        put("new_webview_hash", System.identityHashCode(newWebView()))
    })
    (webView.parent as? ViewGroup)?.removeView(webView)
    webView.stopLoading()
    webView.destroy()
}
