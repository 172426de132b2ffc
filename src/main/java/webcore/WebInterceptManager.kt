/*
 * Lets the page take over back presses: while enabled, an overlay-priority callback, ahead of
 * default ones, fires a nativeback DOM event in the current WebView instead.
 */
package webcore

import android.app.Activity
import android.content.Context
import android.webkit.WebView
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import kotlinx.coroutines.CoroutineScope

class WebInterceptManager(context: Context, scope: CoroutineScope, private val currentWebView: () -> WebView) {
    /**
     * Throws ClassCastException unless the context is an Activity.
     */
    private val activity = context as Activity
    private val callback = OnBackInvokedCallback {
        // currentWebView() is read on each press, so the event reaches a rebuilt view.
        currentWebView().evaluateJavascript("window.dispatchEvent(new Event('nativeback'))", null)
    }

    fun setIntercept(enabled: Boolean) {
        if (!enabled) return clear()
        activity.onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY, callback)
    }

    fun clear() = activity.onBackInvokedDispatcher.unregisterOnBackInvokedCallback(callback)

    fun confirmExitApp() {
        clear()
        activity.finish()
    }
}
