/*
 * Decides what to do when a page shows nothing after startup. Callers set hasPageStarted and
 * hasPageFinished as page events arrive, and later call recoverStartupWhiteScreenIfNeeded with a
 * generation they captured earlier.
 */
package webcore

import android.net.Uri
import android.webkit.WebView
import bridge.PageViewTracker
import kotlinx.coroutines.CoroutineScope

class WebLoadController(
    scope: CoroutineScope,
    initialUrl: String,
    launchInfo: WebLaunchInfo,
    private val pageViewTracker: PageViewTracker,
    private val currentGeneration: () -> Int,
    private val currentWebView: () -> WebView,
    private val currentUrl: () -> String,
    private val logSnapshot: (String, WebView?, String) -> Unit,
    private val shouldSwitchDomainForFailedUrl: (String) -> Boolean,
    private val switchCurrentDomain: () -> Unit,
    private val onSilentRebuildRequested: (String) -> Unit,
    private val onWhiteScreenErrorRequested: (String, String) -> Unit
) {
    var hasPageStarted = false
    var hasPageFinished = false

    /**
     * Read live from currentGeneration on every access.
     */
    val loadGeneration: Int
        get() = currentGeneration()

    fun recoverStartupWhiteScreenIfNeeded(generation: Int) {
        val url = currentUrl()
        logSnapshot(
            "recoverStartupWhiteScreen", currentWebView(),
            "generation=$generation current=$loadGeneration started=$hasPageStarted finished=$hasPageFinished"
        )
        // A generation that no longer matches, or a finished page, ends here without any report.
        if (generation != loadGeneration || hasPageFinished) return
        PageViewTracker.report("startup_white_screen", pageViewTracker.baseProperties().apply {
            put("url", url)
            put("page_started", hasPageStarted)
        })
        when {
            // Started but not finished: a silent rebuild with _wr=1 appended, so /p becomes
            // /p?_wr=1. Never started: a domain switch if one is possible, else the white-screen
            // error.
            hasPageStarted -> onSilentRebuildRequested(Uri.parse(url).buildUpon().appendQueryParameter("_wr", "1").build().toString())
            shouldSwitchDomainForFailedUrl(url) -> switchCurrentDomain()
            else -> onWhiteScreenErrorRequested(url, "startup_white_screen")
        }
    }
}
