/*
 * WebView with JavaScript and DOM storage on, exposing its own JsBridgeManager to pages as
 * window.AppBridge.
 */
package widget

import android.content.Context
import android.webkit.WebView
import bridge.JsBridgeManager

class AppWebView(context: Context) : WebView(context) {
    val jsBridgeManager = JsBridgeManager()

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        addJavascriptInterface(jsBridgeManager, "AppBridge")
    }
}
