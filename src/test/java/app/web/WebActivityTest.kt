/*
 * Robolectric tests that drive WebActivity through its real WebView clients and shadows, checking
 * model state, the view in the content frame and the events EventTracker logs. Posted work and
 * coroutine delays run only when idle() advances the main looper's virtual time. The helpers open
 * the activity with a VIEW intent, find views by layout position, invoke the topmost back callback
 * and fake requests and errors.
 */
package app.web

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.*
import android.widget.ProgressBar
import android.widget.TextView
import bridge.JsBridgeManager
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowLog
import webcore.WebLaunchInfo

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {
    /**
     * A mixed-case host is lowercased, the query kept and a 36-character trace_id appended;
     * creating and loading the view logs both lifecycle stages.
     */
    @Test
    fun opensTheNormalizedUrlWithATraceId() {
        val activity = open("https://M.Example.com/a?x=1")
        val webView = activity.model.webView
        assertSame(webView, activity.shown())
        assertTrue(shadowOf(webView).lastLoadedUrl.matches(Regex("https://m\\.example\\.com/a\\?x=1&trace_id=[0-9a-f-]{36}")))
        val lifecycle = events("webview_instance_lifecycle")
        assertTrue(lifecycle.any { "create_start" in it } && lifecycle.any { "load_url_after" in it })
    }

    /**
     * Follows one page through start, progress, visible and finished, checking state, the bar and
     * the events each step logs.
     */
    @Test
    fun pageLoadMovesTheStateAndTheProgressBarAndASlowLoadIsReported() {
        val activity = open()
        val model = activity.model
        val webView = model.webView
        val client = webView.webViewClient
        client.onPageStarted(webView, PAGE, null)
        // A second start for the same view logs no second loading_page_view.
        client.onPageStarted(webView, PAGE, null)
        assertTrue(model.uiState.value.isLoading)
        assertEquals(View.VISIBLE, activity.progressBar().visibility)
        assertEquals(1, events("loading_page_view").size)
        // Eight seconds on and still loading, so the slow-load timer reports once.
        idle(8000)
        assertEquals(1, events("webview_slow_load").size)

        shadowOf(webView).webChromeClient.onProgressChanged(webView, 50)
        // Once posted work runs, 50 reaches the model as 0.5 and the bar as 50.
        idle()
        assertEquals(0.5f, model.uiState.value.progress)
        assertEquals(50, activity.progressBar().progress)

        client.onPageCommitVisible(webView, PAGE)
        assertTrue(model.uiState.value.isPageVisible)
        assertTrue("stay_duration" in events("loading_page_duration").single())

        client.onPageFinished(webView, PAGE)
        idle()
        assertFalse(model.uiState.value.isLoading)
        assertEquals(View.GONE, activity.progressBar().visibility)
        // A new WebLaunchInfo reads the finished URL back from preferences.
        assertEquals(PAGE, WebLaunchInfo(activity, PAGE).lastTopUrl)

        // A start from some other WebView is ignored, so loading stays false.
        client.onPageStarted(WebView(activity), PAGE, null)
        assertFalse(model.uiState.value.isLoading)
        client.onPageStarted(webView, PAGE, null)
        client.onPageFinished(webView, PAGE)
        // A load that finishes inside the eight seconds adds no slow-load event.
        idle(8000)
        assertEquals(1, events("webview_slow_load").size)
    }

    /**
     * With no intent data the home URL loads; back uses history while there is any, then finishes.
     */
    @Test
    fun backGoesBackInHistoryThenLeaves() {
        val activity = open(null)
        val webView = activity.model.webView
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith(WebActivity.HOME_URL + "?trace_id="))
        shadowOf(webView).setCanGoBack(true)
        activity.back()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowOf(webView).setCanGoBack(false)
        activity.back()
        assertTrue(activity.isFinishing)
    }

    /**
     * On the primary domain a host lookup failure shows the switching message, then after 500 ms
     * rebuilds on the backup domain and destroys the old view.
     */
    @Test
    fun aHostLookupErrorSwitchesToTheBackupDomain() {
        val activity = open()
        val model = activity.model
        val old = model.webView
        activity.fail(WebViewClient.ERROR_HOST_LOOKUP)
        assertEquals(DomainSwitchLoadState, model.uiState.value.loadState)
        assertTrue(activity.shown() is TextView)
        assertEquals(1, events("webview_load_error").size)
        assertEquals(1, events("webview_domain_switch").size)

        idle(500)
        val rebuilt = model.webView
        assertEquals(1, model.rebuildCount.value)
        assertTrue(shadowOf(rebuilt).lastLoadedUrl.matches(Regex("https://m\\.example\\.net/p\\?trace_id=[0-9a-f-]{36}")))
        assertTrue(shadowOf(old).wasDestroyCalled())
        assertTrue(events("webview_instance_lifecycle").any { "\"stage\":\"disposed\"" in it })
        // Once the rebuilt view starts its page, the frame shows it again.
        rebuilt.webViewClient.onPageStarted(rebuilt, model.currentUrl, null)
        idle()
        assertSame(rebuilt, activity.shown())

        // A late failure from the abandoned domain reloads the same path on the backup, in the
        // current view, without a rebuild.
        activity.fail(WebViewClient.ERROR_HOST_LOOKUP, "https://m.example.com/q")
        assertEquals("https://m.example.net/q", shadowOf(rebuilt).lastLoadedUrl)
        assertEquals(1, model.rebuildCount.value)
        // The same failure on the last domain has nowhere to go, so it becomes a network error.
        activity.fail(WebViewClient.ERROR_HOST_LOOKUP)
        assertEquals(NetworkErrorLoadState, model.uiState.value.loadState)
    }

    @Test
    fun otherLoadErrorsShowTheirMessages() {
        val activity = open()
        val model = activity.model
        val client = model.webView.webViewClient
        fun state() = model.uiState.value.loadState

        // Subframe errors are ignored.
        activity.fail(WebViewClient.ERROR_HOST_LOOKUP, mainFrame = false)
        assertEquals(IdleLoadState, state())
        // Not a switchable code, so the unknown-error state.
        activity.fail(WebViewClient.ERROR_BAD_URL)
        assertEquals(UnknownErrorLoadState, state())

        client.onPageStarted(model.webView, PAGE, null)
        // A main-frame HTTP 500 also counts as a page error and is logged.
        client.onReceivedHttpError(model.webView, request(PAGE), WebResourceResponse(null, null, 500, "Error", null, null))
        assertEquals(UnknownErrorLoadState, state())
        assertEquals(1, events("webview_http_error").size)

        client.onPageStarted(model.webView, PAGE, null)
        var cancelled = false
        // The handler only records cancel(), proving the SSL load is cancelled.
        val handler = object : SslErrorHandler() { override fun cancel() { cancelled = true } }
        client.onReceivedSslError(model.webView, handler, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, PAGE))
        assertTrue(cancelled)
        assertEquals(UnknownErrorLoadState, state())
        assertEquals(1, events("webview_ssl_error").size)

        (activity.shown() as TextView).performClick()
        // The tap above counts one retry and rebuilds once, with reason retry.
        assertEquals(1, model.retryCount)
        assertEquals(1, model.rebuildCount.value)
        assertTrue(events("webview_rebuild").any { "\"reason\":\"retry\"" in it })
    }

    /**
     * Two renderer losses for the current view queue one recovery, which the next looper pass
     * turns into a single rebuild.
     */
    @Test
    fun aGoneRendererRebuildsTheCurrentViewOnce() {
        val activity = open()
        val model = activity.model
        val old = model.webView
        old.webViewClient.onRenderProcessGone(old, null)
        old.webViewClient.onRenderProcessGone(old, null)
        assertTrue(model.hasPendingRecovery)
        idle()
        assertEquals(1, model.rebuildCount.value)
        assertSame(model.webView, activity.shown())
        assertTrue(shadowOf(old).wasDestroyCalled())
        // Both flags clear once the new view is shown.
        assertFalse(model.recentRendererGone || model.hasPendingRecovery)

        // A loss reported by the disposed view is logged but rebuilds nothing; the loss time is
        // recorded, so the next launch is high-risk.
        old.webViewClient.onRenderProcessGone(old, null)
        idle()
        assertEquals(1, model.rebuildCount.value)
        assertEquals(3, events("webview_render_process_gone").size)
        assertTrue(WebLaunchInfo(activity, PAGE).isHighRiskStartup)
    }

    /**
     * Every launch after a recorded renderer loss is high-risk and gets a startup check. Six
     * activities cover the cases: started only, finished, never started, already on the last
     * domain, rebuilt before the check, and opened with _wr=1.
     */
    @Test
    fun theStartupGuardRecoversAHighRiskStart() {
        val context = RuntimeEnvironment.getApplication()
        assertFalse(WebLaunchInfo(context, PAGE).isHighRiskStartup)
        WebLaunchInfo.recordRendererGone(context)
        val started = open().model
        started.webView.webViewClient.onPageStarted(started.webView, PAGE, null)
        val finished = open().model
        finished.webView.webViewClient.onPageFinished(finished.webView, PAGE)
        val notStarted = open().model
        val onLastDomain = open("https://m.example.net/p").model
        val rebuilt = open().model
        rebuilt.rebuildWebView(rebuilt.currentUrl, "retry")
        open("https://m.example.com/p?_wr=1")
        // Advances 3.5 s of virtual time so every startup check runs.
        idle(3500)

        // Started but unfinished: a silent rebuild onto a _wr=1 URL.
        assertTrue(started.rebuildCount.value == 1 && "_wr=1" in started.currentUrl)
        assertEquals(0, finished.rebuildCount.value)
        // Never started on the primary domain: a domain switch.
        assertEquals(DomainSwitchLoadState, notStarted.uiState.value.loadState)
        // Never started on the last domain: the white-screen error.
        assertEquals(UnknownErrorLoadState, onLastDomain.uiState.value.loadState)
        assertEquals(1, events("webview_white_screen").size)
        // Its check belonged to the generation before the rebuild, so it did nothing.
        assertTrue(rebuilt.rebuildCount.value == 1 && rebuilt.uiState.value.loadState == IdleLoadState)
        // Only the started, never-started and last-domain cases report; the finished, rebuilt and
        // _wr=1 ones do not.
        assertEquals(3, events("startup_white_screen").size)
    }

    /**
     * Back and rebuilds must tell the page through its callback that the full-screen view closed;
     * a hide started by the page must not.
     */
    @Test
    fun aFullScreenVideoIsShownAndHidden() {
        val activity = open()
        val model = activity.model
        val chrome = shadowOf(model.webView).webChromeClient
        val video = View(activity)
        var hidden = 0
        val callback = WebChromeClient.CustomViewCallback { hidden++ }
        chrome.onShowCustomView(video, callback)
        assertSame(video, activity.shown())
        // Back hides the video first and calls the callback once.
        activity.back()
        idle()
        assertSame(model.webView, activity.shown())
        assertEquals(1, hidden)

        chrome.onShowCustomView(video, callback)
        // A hide started by the page leaves the callback uncalled.
        chrome.onHideCustomView()
        idle()
        assertSame(model.webView, activity.shown())
        assertEquals(1, hidden)

        chrome.onShowCustomView(video, callback)
        // Rebuilding drops the full-screen view and calls the callback.
        model.rebuildWebView(model.currentUrl, "retry")
        assertNull(model.uiState.value.customView)
        assertEquals(2, hidden)
    }

    /**
     * The picked file goes back to the page; requests left unanswered get null.
     */
    @Test
    fun theFileChooserHandsThePickedFileToThePage() {
        val activity = open()
        val webView = activity.model.webView
        val chrome = shadowOf(webView).webChromeClient
        val params = object : WebChromeClient.FileChooserParams() {
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf<String>()
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
        }
        val picked = Uri.parse("content://files/1")
        val results = mutableListOf<List<Uri>?>()
        // Returning true means the app will answer this callback.
        assertTrue(chrome.onShowFileChooser(webView, { results += it?.toList() }, params))
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(listOf(picked)), results)

        // The second of these requests answers the first with null, and the cancelled result
        // answers the second with null.
        chrome.onShowFileChooser(webView, { results += it?.toList() }, params)
        chrome.onShowFileChooser(webView, { results += it?.toList() }, params)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(picked), null, null), results)
    }

    /**
     * Page calls through the bridge reach the app once the main looper runs.
     */
    @Test
    fun thePageBridgeDrivesTheApp() {
        val activity = open()
        val model = activity.model
        val webView = model.webView
        val bridge = shadowOf(webView).getJavascriptInterface("AppBridge") as JsBridgeManager
        // navigate() only queues work; idle() runs it, opening the tel: URI in another app.
        bridge.navigate("tel:123")
        idle()
        assertEquals(Uri.parse("tel:123"), shadowOf(activity).nextStartedActivity.data)
        // mailto: leaves the WebView; https stays in it.
        assertTrue(webView.webViewClient.shouldOverrideUrlLoading(webView, request("mailto:a@example.com")))
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        assertFalse(webView.webViewClient.shouldOverrideUrlLoading(webView, request(PAGE)))

        bridge.setIntercept(true)
        idle()
        // With the intercept on, back dispatches the page event instead of going back.
        activity.back()
        assertEquals("window.dispatchEvent(new Event('nativeback'))", shadowOf(webView).lastEvaluatedJavascript)
        bridge.clearIntercept()
        idle()
        shadowOf(webView).setCanGoBack(true)
        activity.back()
        assertEquals(1, shadowOf(webView).goBackInvocations)

        assertFalse(activity.isFinishing)
        // The rebuilt view's own bridge still reaches the app and can finish it.
        model.rebuildWebView(model.currentUrl, "retry")
        (shadowOf(model.webView).getJavascriptInterface("AppBridge") as JsBridgeManager).confirmExitApp()
        idle()
        assertTrue(activity.isFinishing)
    }

    private fun open(url: String? = PAGE): WebActivity {
        // Turns on the back-callback flag so the activity's OnBackInvokedCallbacks are used.
        ShadowApplication.setEnableOnBackInvokedCallback(true)
        // setup() runs create, start and resume; a null url gives an intent with no data.
        return Robolectric.buildActivity(WebActivity::class.java, Intent(Intent.ACTION_VIEW, url?.let(Uri::parse))).setup().get()
    }

    private fun WebActivity.frame() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

    private fun WebActivity.progressBar() = frame().getChildAt(0) as ProgressBar

    private fun WebActivity.shown(): View = (frame().getChildAt(1) as ViewGroup).getChildAt(0)

    /**
     * Runs only the highest-priority callback, so an overlay-priority page intercept wins over the
     * activity's default one.
     */
    private fun WebActivity.back() =
        window.decorView.viewRootImpl!!.onBackInvokedDispatcher.topCallback.onBackInvoked()

    /**
     * Advances the paused main looper by virtual time, running every task due by then; 0 runs only
     * what is already due.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Matching the name plus the space EventTracker writes keeps longer event names that share the
     * prefix from counting.
     */
    private fun events(name: String) = ShadowLog.getLogsForTag("EventTracker").map { it.msg }.filter { it.startsWith("$name ") }

    /**
     * Reports a load error for the current view, by default on its current URL in the main frame.
     */
    private fun WebActivity.fail(code: Int, url: String = model.currentUrl, mainFrame: Boolean = true) =
        model.webView.webViewClient.onReceivedError(model.webView, request(url, mainFrame), error(code))

    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun error(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "error $code"
    }

    private companion object {
        const val PAGE = "https://m.example.com/p"
    }
}
