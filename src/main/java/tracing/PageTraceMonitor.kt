/*
 * Watches for slow loads: start() arms an 8-second timer and, if the page is still loading when it
 * fires, logs webview_slow_load with values read at that moment.
 */
package tracing

import android.webkit.WebView
import bridge.EventTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

class PageTraceMonitor(
    private val scope: CoroutineScope,
    private val currentWebView: () -> WebView,
    private val currentUrl: () -> String,
    private val progress: () -> Float,
    private val isLoading: () -> Boolean,
    private val traceProperties: () -> JSONObject,
    private val retryCount: () -> Int
) {
    private var job: Job? = null

    fun start() {
        // Cancelling first makes repeated starts restart the window: two starts 1 s apart give one
        // check, 8 s after the second.
        job?.cancel()
        job = scope.launch {
            delay(8000)
            if (isLoading()) {
                EventTracker.track("webview_slow_load", traceProperties().apply {
                    put("url", currentUrl())
                    put("progress", progress().toDouble())
                    put("retry_count", retryCount())
                    put("webview_hash", System.identityHashCode(currentWebView()))
                })
            }
        }
    }

    fun reset() {
        job?.cancel()
        job = null
    }
}
