/*
 * Runnable that logs a WebView's URL, progress and attachment as they are when it runs; only id 9
 * logs anything.
 */
package tracing

import android.util.Log
import android.webkit.WebView

class PostedSnapshotLog(private val id: Int, private val view: WebView, private val stage: String) : Runnable {
    override fun run() {
        when (id) {
            9 -> Log.i(
                "webTrace",
                "$stage posted url=${view.url} progress=${view.progress} attached=${view.isAttachedToWindow}"
            )
        }
    }
}
