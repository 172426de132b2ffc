/*
 * Receives calls from page scripts and runs them on the main thread, in call order, through a
 * navigator and callbacks that callers assign.
 */
package bridge

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import navigation.AppNavigator

class JsBridgeManager {
    var navigator: AppNavigator? = null
    var pendingActions: MutableList<Any> = ArrayList()
    var onSetIntercept: (Boolean) -> Unit = {}
    var onClear: () -> Unit = {}
    var onConfirmExitApp: () -> Unit = {}

    @JavascriptInterface
    fun navigate(url: String) = post { navigator?.navigate(url) }

    @JavascriptInterface
    fun setIntercept(enabled: Boolean) = post { onSetIntercept(enabled) }

    @JavascriptInterface
    fun clearIntercept() = post { onClear() }

    @JavascriptInterface
    fun confirmExitApp() = post { onConfirmExitApp() }

    /** The list is shared by every view, so actions queued by a view that is rebuilt still run. */
    private fun post(action: () -> Unit) {
        synchronized(pendingActions) { pendingActions.add(action) }
        // WebView calls interface methods off the main thread, so the work is handed to the main
        // looper.
        Handler(Looper.getMainLooper()).post {
            // Copies and clears under the lock, then runs outside it: two quick calls queue [a, b]
            // and post two drains; the first runs a then b, the second finds nothing.
            val actions = synchronized(pendingActions) { pendingActions.toList().also { pendingActions.clear() } }
            @Suppress("UNCHECKED_CAST")
            actions.forEach { (it as () -> Unit)() }
        }
    }
}
