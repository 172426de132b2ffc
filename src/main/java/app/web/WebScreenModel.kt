/*
 * Owns one embedded web view for a screen and turns its page, error, progress, renderer and
 * full-screen events into a single WebUiState flow that the UI collects. Helpers for interception,
 * tracing, page-view tracking, domain switching and load control are built once and get callbacks
 * back into this model. The client objects they drive are reused on every web view the model
 * creates. createWebView wires a fresh view to those shared clients and starts its load, while
 * rebuildWebView swaps in a new view, bumps rebuildCount and disposes the old view later on the
 * main thread. For high-risk launches, a delayed startup guard asks the load controller to recover
 * a blank page.
 */
package app.web

import bridge.EventTracker
import bridge.JsBridgeManager
import bridge.PageViewTracker

import callbacks.ModelCallback
import callbacks.ModelHandler

import navigation.AppNavigator
import navigation.RouteMapper

import references.BiFunctionReference

import shared.StaticCallback

import tasks.ModelScope
import tasks.SuspendCallback

import tracing.ModelFunctionReference
import tracing.PageTraceMonitor
import tracing.PostedSnapshotLog

import util.UrlNormalizer

import webcore.AppWebChromeClient
import webcore.AppWebViewClient
import webcore.WebChromeClientCallbacks
import webcore.WebDomainSwitcher
import webcore.WebFileChooser
import webcore.WebInterceptManager
import webcore.WebLaunchInfo
import webcore.WebLoadController
import webcore.WebViewClientCallbacks
import webcore.WebViewFactory
import webcore.disposeWebView

import widget.AppWebView

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * initialUrl seeds both currentUrl and the first load. webFileChooser is captured only by the
 * chrome client's file-chooser lambda. context goes to the helpers and to the factory, whose copy
 * is read back later when views are created and when launch info is recorded.
 */
class WebScreenModel(
    context: Context,
    val initialUrl: String,
    private val appNavigator: AppNavigator,
    private val routeMapper: RouteMapper,
    webFileChooser: WebFileChooser
) {
    /**
     * Mutable source behind uiState. Every handler below changes it through update with copy, so
     * each one touches only the fields it names and leaves the rest as they were.
     */
    val state = MutableStateFlow(WebUiState(0f, false, IdleLoadState, false, null))
    /**
     * Incremented once per rebuildWebView, after webView already points at the new instance, so a
     * collector reacting to a new count reads the replacement view.
     */
    val rebuildCount = MutableStateFlow(0)

    /**
     * Assigned in init and replaced only by rebuildWebView. The private setter keeps outside code
     * from swapping the view past the rebuild bookkeeping.
     */
    var webView: AppWebView
        private set

    /**
     * Holds the tracking URL built for the latest created view, or the last fallback URL. Renderer
     * recovery reloads it, and trackLoadingPageView reports it.
     */
    var currentUrl: String = initialUrl
        private set

    /**
     * Set true when the current view's renderer is reported gone and cleared on every rebuild.
     * Within this class, retryCount is only copied into the rebuild events.
     */
    var recentRendererGone = false
    var retryCount = 0
    /**
     * Set together with recentRendererGone, so that repeated renderer-gone reports cause one
     * rebuild. rebuildWebView clears it, and only then can the new view's renderer loss trigger
     * another rebuild.
     */
    var hasPendingRecovery = false
        private set

    /**
     * Counts views created so far. Zero before the first creation, which is what labels the first
     * view "initial" and every later one "rebuild".
     */
    private var createCount = 0

    val uiState = state.asStateFlow()
    val rebuildCountFlow = rebuildCount.asStateFlow()

    /**
     * The same list is given to the factory and to the bridge manager of every created view, so
     * queued actions are shared across rebuilds rather than kept per view.
     */
    val pendingActions = ArrayList<Any>()

    /**
     * Its setIntercept, clear and confirmExitApp are bound to the bridge manager of each new view
     * in createWebView.
     */
    private val interceptManager = WebInterceptManager(context, ModelScope.of(this), ModelCallback(this, 1))

    /**
     * Startup details read once per model. Its fields feed every trace payload and the startup
     * guard decision in init.
     */
    private val launchInfo = WebLaunchInfo(context, initialUrl)
    /**
     * Started when a page starts, and reset when a page finishes and before each rebuild, so a
     * trace never spans two views.
     */
    private val traceLogger =
        PageTraceMonitor(
            ModelScope.of(this),
            ModelCallback(this, 14),
            ModelCallback(this, 15),
            ModelCallback(this, 2),
            ModelCallback(this, 3),
            this::webTraceProperties,
            ModelCallback(this, 4)
        )
    /**
     * Keeps the loading start time and trace id that trackLoadingPageView reads and writes. It
     * also builds the tracking URL that each view actually loads.
     */
    private val pageViewTracker = PageViewTracker(ModelScope.of(this), this::webTraceProperties, ModelHandler(this, 1))
    /**
     * Receives references to fallback loading, the loading and error state setters, and the
     * domain-switch rebuild. The load controller asks it whether a failed URL should switch
     * domains, and the view client hands it load errors.
     */
    private val domainSwitcher = WebDomainSwitcher(
        ModelScope.of(this),
        StaticCallback(19),
        StaticCallback(20),
        ModelCallback(this, 5),
        SuspendCallback(2, null),
        this::logWebViewSnapshot,
        ModelFunctionReference(1, this, WebScreenModel::class.java, "loadFallbackUrl", "loadFallbackUrl(Ljava/lang/String;)V", 0, 6),
        ModelFunctionReference(0, this, WebScreenModel::class.java, "showDomainSwitchLoading", "showDomainSwitchLoading()V", 0, 3),
        ModelFunctionReference(0, this, WebScreenModel::class.java, "showUnknownLoadError", "showUnknownLoadError()V", 0, 4),
        ModelFunctionReference(0, this, WebScreenModel::class.java, "showNetworkError", "showNetworkError()V", 0, 5),
        pageViewTracker::trackDomainSwitch,
        ModelFunctionReference(
            1, this, WebScreenModel::class.java, "rebuildForDomainSwitch",
            "rebuildForDomainSwitch(Ljava/lang/String;)V", 0, 5
        )
    )
    /**
     * Its hasPageStarted and hasPageFinished flags are set by the page callbacks here and cleared
     * on rebuild. It can call back for a silent rebuild or for a white-screen error through the
     * last two references.
     */
    private val loadController = WebLoadController(
        ModelScope.of(this),
        initialUrl,
        launchInfo,
        pageViewTracker,
        ModelCallback(this, 7),
        ModelCallback(this, 8),
        ModelCallback(this, 9),
        this::logWebViewSnapshot,
        { domainSwitcher.shouldSwitchDomainForFailedUrl(it) },
        { domainSwitcher.switchCurrentDomain() },
        ModelFunctionReference(
            1, this, WebScreenModel::class.java, "onSilentRebuildRequested",
            "onSilentRebuildRequested(Ljava/lang/String;)V", 0, 8
        ),
        BiFunctionReference(
            2, this, WebScreenModel::class.java, "onWhiteScreenErrorRequested",
            "onWhiteScreenErrorRequested(Ljava/lang/String;Ljava/lang/String;)V", 0, 9
        )
    )

    /**
     * One client instance serves every view this model creates, so events from an old view still
     * arrive here. The renderer-gone handler therefore takes an isCurrentView flag and ignores
     * false.
     */
    private val webViewClient = AppWebViewClient(
        WebViewClientCallbacks(
            ModelCallback(this, 10),
            ModelCallback(this, 11),
            this::logWebViewSnapshot,
            BiFunctionReference(
                2, this, WebScreenModel::class.java, "onWebPageStarted",
                "onWebPageStarted(Landroid/webkit/WebView;Ljava/lang/String;)V", 0, 4
            ),
            BiFunctionReference(
                2, this, WebScreenModel::class.java, "onWebPageFinished",
                "onWebPageFinished(Landroid/webkit/WebView;Ljava/lang/String;)V", 0, 5
            ),
            BiFunctionReference(
                2, this, WebScreenModel::class.java, "onWebPageCommitVisible",
                "onWebPageCommitVisible(Landroid/webkit/WebView;Ljava/lang/String;)V", 0, 6
            ),
            domainSwitcher::handleLoadError,
            TriFunctionReference(
                3, this, WebScreenModel::class.java, "onMainFrameLoadError",
                "onMainFrameLoadError(Ljava/lang/String;ILjava/lang/String;)V", 0, 2
            ),
            BiFunctionReference(
                2, this, WebScreenModel::class.java, "onMainFrameHttpError",
                "onMainFrameHttpError(Ljava/lang/String;I)V", 0, 8
            ),
            BiFunctionReference(
                2, this, WebScreenModel::class.java, "onWebSslError",
                "onWebSslError(Ljava/lang/String;Ljava/lang/Integer;)V", 0, 3
            ),
            QuadFunctionReference(
                4, this, WebScreenModel::class.java, "onWebRenderProcessGone",
                "onWebRenderProcessGone(Landroid/webkit/WebView;Ljava/lang/Boolean;Ljava/lang/Integer;Z)V", 0
            )
        )
    ).apply {
        // Set once at construction; because the client is shared, every rebuilt view gets the same
        // navigator.
        navigator = appNavigator
    }

    /**
     * Shared across views like the view client. Progress, full-screen and file-chooser events
     * route back to this model and to webFileChooser.
     */
    private val chromeClient = AppWebChromeClient(
        WebChromeClientCallbacks(
            this::logWebViewSnapshot,
            ModelFunctionReference(1, this, WebScreenModel::class.java, "onWebProgressChanged", "onWebProgressChanged(I)V", 0, 4),
            BiFunctionReference(
                2, this, WebScreenModel::class.java, "onShowFullScreenCustomView",
                "onShowFullScreenCustomView(Landroid/view/View;Landroid/webkit/WebChromeClient\$CustomViewCallback;)V",
                0, 1
            ),
            ModelFunctionReference(
                0, this, WebScreenModel::class.java, "onHideFullScreenCustomView",
                "onHideFullScreenCustomView()V", 0, 2
            ),
            { p1, p2 -> webFileChooser.showFileChooser(p1, p2) }
        )
    )

    /**
     * The two client lambdas return the shared instances declared above. createWebView itself
     * reads only the factory's context.
     */
    private val webViewFactory = WebViewFactory(
        context = context,
        appNavigator = appNavigator,
        pendingActions = pendingActions,
        interceptManager = interceptManager,
        webViewClient = { webViewClient },
        chromeClient = { chromeClient },
        pageViewTracker = pageViewTracker,
        launchInfo = launchInfo,
        traceProperties = this::webTraceProperties
    )

    /**
     * Points at the bridge manager of the most recently created view. It is assigned only after
     * that view has started loading.
     */
    private var jsBridgeManager: JsBridgeManager? = null

    /**
     * Held while a full-screen custom view is shown, so that hiding can notify the page once and
     * then forget it.
     */
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null

    /**
     * Property initializers above run first in declaration order, so every client and helper
     * exists before the first view is created and wired here.
     */
    init {
        webView = createWebView(initialUrl)
        Log.i(
            "webTrace",
            buildString {
                append("WebScreenModel.init initialUrl=")
                append(initialUrl)
                append(" entrySource=")
                append(launchInfo.entrySource)
                append(" entryRoute=")
                append(launchInfo.entryRoute)
                append(" entryRawRoute=")
                append(launchInfo.entryRawRoute)
                append(" entryRouteReason=")
                append(launchInfo.entryRouteReason)
                append(" entryFlags=")
                append(launchInfo.entryFlags)
                append(" processAgeMs=")
                append(launchInfo.processAgeMs)
                append(" lastTopUrl=")
                append(launchInfo.lastTopUrl)
                append(" highRisk=")
                append(launchInfo.isHighRiskStartup)
                append(" recentRendererGone=")
                append(launchInfo.hasRecentRendererGone)
                append(" recentRendererGoneAgeMs=")
                append(launchInfo.recentRendererGoneAgeMs)
            }
        )
        // The blank-page guard is scheduled only for high-risk startups; every other case is just
        // logged with its reason.
        if (launchInfo.isHighRiskStartup) {
            // A URL containing this marker is logged as already recovered, and no second guard is
            // scheduled for it.
            if (initialUrl.contains("_wr=1")) {
                Log.i("webTrace", "startupBlankGuard skip reason=alreadyRecovered initialUrl=$initialUrl")
            } else {
                // Fixed wait before the check: 3500 ms after construction.
                val delayMs = 3500L
                Log.i(
                    "webTrace",
                    buildString {
                        append("startupBlankGuard schedule delayMs=")
                        append(delayMs)
                        append(" entrySource=")
                        append(launchInfo.entrySource)
                        append(" entryRoute=")
                        append(launchInfo.entryRoute)
                        append(" entryFlags=")
                        append(launchInfo.entryFlags)
                        append(" processAgeMs=")
                        append(launchInfo.processAgeMs)
                        append(" lastTopUrl=")
                        append(launchInfo.lastTopUrl)
                        append(" recentRendererGone=")
                        append(launchInfo.hasRecentRendererGone)
                        append(" recentRendererGoneAgeMs=")
                        append(launchInfo.recentRendererGoneAgeMs)
                    }
                )
                // The generation is read now, before the delay, so the controller gets the value
                // for the startup load rather than whatever it holds 3.5 s later.
                val loadGeneration = loadController.loadGeneration
                ModelScope.of(this).launch {
                    delay(delayMs)
                    loadController.recoverStartupWhiteScreenIfNeeded(loadGeneration)
                }
            }
        } else {
            Log.i(
                "webTrace",
                buildString {
                    append("startupBlankGuard skip reason=notHighRisk entrySource=")
                    append(launchInfo.entrySource)
                    append(" processAgeMs=")
                    append(launchInfo.processAgeMs)
                    append(" lastTopUrl=")
                    append(launchInfo.lastTopUrl)
                    append(" recentRendererGone=")
                    append(launchInfo.hasRecentRendererGone)
                    append(" recentRendererGoneAgeMs=")
                    append(launchInfo.recentRendererGoneAgeMs)
                }
            )
        }
    }

    /**
     * Builds a fresh object on each call, so callers can add their own keys without leaking into
     * other events. Null optional fields become empty strings, and a missing renderer-gone age
     * becomes -1, so a launch with no recent loss reports -1.
     */
    fun webTraceProperties(): JSONObject = JSONObject().apply {
        put("entry_source", launchInfo.entrySource)
        put("entry_route", launchInfo.entryRoute)
        put("entry_raw_route", launchInfo.entryRawRoute.orEmpty())
        put("entry_route_reason", launchInfo.entryRouteReason.orEmpty())
        put("entry_flags", launchInfo.entryFlags)
        put("process_age_ms", launchInfo.processAgeMs)
        put("initial_url", launchInfo.initialUrl)
        put("last_top_url", launchInfo.lastTopUrl.orEmpty())
        put("is_high_risk_startup", launchInfo.isHighRiskStartup)
        put("has_recent_renderer_gone", launchInfo.hasRecentRendererGone)
        put("recent_renderer_gone_age_ms", launchInfo.recentRendererGoneAgeMs ?: -1L)
        put("webview_version", launchInfo.webViewVersion)
    }

    /**
     * A null view logs only the stage and extra text. Otherwise it logs the current view fields at
     * once and posts a second snapshot to run later on the view's message queue.
     */
    fun logWebViewSnapshot(stage: String, view: WebView?, extra: String) {
        if (view == null) {
            Log.i("webTrace", "$stage view=null $extra")
            return
        }
        // A failure reading the back-forward list becomes a null history entry instead of aborting
        // the log.
        val backForwardUrl = try {
            view.copyBackForwardList().currentItem?.url
        } catch (_: Exception) {
            null
        }
        val ts = System.currentTimeMillis()
        val url = view.url
        val originalUrl = view.originalUrl
        val progress = view.progress
        val attached = view.isAttachedToWindow
        Log.i(
            "webTrace",
            "$stage ts=$ts url=$url original=$originalUrl history=$backForwardUrl " +
                "progress=$progress attached=$attached extra=$extra"
        )
        view.post(PostedSnapshotLog(9, view, stage))
    }

    /**
     * The reason is chosen before the counter moves. First call: createCount 0 gives "initial",
     * then becomes 1. Any later call gives "rebuild". Lifecycle events are tracked before
     * creation, after creation, and before and after the load.
     */
    private fun createWebView(loadUrl: String): AppWebView {
        val reason = if (createCount == 0) "initial" else "rebuild"
        createCount++
        EventTracker.track("webview_instance_lifecycle", webTraceProperties().apply {
            put("stage", "create_start")
            put("load_url", loadUrl)
            put("reason", reason)
        })
        return AppWebView(webViewFactory.context).also { created ->
            val createdId = System.identityHashCode(created)
            EventTracker.track("webview_instance_lifecycle", webTraceProperties().apply {
                put("stage", "native_webview_created")
                put("load_url", loadUrl)
                put("reason", reason)
                put("webview_hash", createdId)
            })
            created.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Clients and bridge hooks are attached before loadUrl, so the first page events of
            // this view already reach this model.
            created.webViewClient = webViewClient
            created.jsBridgeManager.navigator = appNavigator
            created.jsBridgeManager.pendingActions = pendingActions
            created.jsBridgeManager.onSetIntercept = interceptManager::setIntercept
            created.jsBridgeManager.onClear = interceptManager::clear
            created.jsBridgeManager.onConfirmExitApp = interceptManager::confirmExitApp
            val bridgeManager = created.jsBridgeManager
            created.webChromeClient = chromeClient
            // The URL is normalized and then passed through the page-view tracker. The tracking
            // URL, not loadUrl, is what gets loaded and stored in currentUrl.
            val normalizedLoadUrl = UrlNormalizer.normalize(loadUrl)
            val trackUrl = pageViewTracker.buildTrackUrl(normalizedLoadUrl)
            EventTracker.track("webview_instance_lifecycle", webTraceProperties().apply {
                put("stage", "load_url_before")
                put("load_url", loadUrl)
                put("normalized_url", normalizedLoadUrl)
                put("track_url", trackUrl)
                put("reason", reason)
                put("webview_hash", createdId)
            })
            Log.i(
                "webTrace",
                buildString {
                    append("initialLoad initialUrl=")
                    append(loadUrl)
                    append(" normalizedUrl=")
                    append(normalizedLoadUrl)
                    append(" trackUrl=")
                    append(trackUrl)
                    append(" entrySource=")
                    append(launchInfo.entrySource)
                    append(" entryRoute=")
                    append(launchInfo.entryRoute)
                    append(" entryRawRoute=")
                    append(launchInfo.entryRawRoute)
                    append(" entryRouteReason=")
                    append(launchInfo.entryRouteReason)
                    append(" entryFlags=")
                    append(launchInfo.entryFlags)
                    append(" processAgeMs=")
                    append(launchInfo.processAgeMs)
                    append(" lastTopUrl=")
                    append(launchInfo.lastTopUrl)
                    append(" highRisk=")
                    append(launchInfo.isHighRiskStartup)
                    append(" recentRendererGone=")
                    append(launchInfo.hasRecentRendererGone)
                    append(" recentRendererGoneAgeMs=")
                    append(launchInfo.recentRendererGoneAgeMs)
                    append(" webViewVersion=")
                    append(launchInfo.webViewVersion)
                }
            )
            // Starts the load; the page callbacks above report its progress and errors.
            created.loadUrl(trackUrl)
            EventTracker.track("webview_instance_lifecycle", webTraceProperties().apply {
                put("stage", "load_url_after")
                put("load_url", loadUrl)
                put("normalized_url", normalizedLoadUrl)
                put("track_url", trackUrl)
                put("reason", reason)
                put("webview_hash", createdId)
            })
            // Bridge and currentUrl switch to the new view only after its load call has returned.
            jsBridgeManager = bridgeManager
            currentUrl = trackUrl
        }
    }

    /**
     * The callback is taken and cleared first, so a second call finds nothing to notify. Nothing
     * happens when neither a custom view nor a callback is present. notifyWeb is false when the
     * chrome client itself reported the hide, and true when a rebuild forces it.
     */
    fun hideFullScreenCustomView(notifyWeb: Boolean) {
        val callback = customViewCallback
        customViewCallback = null

        if (state.value.customView == null && callback == null) return
        state.update { it.copy(customView = null) }

        if (notifyWeb) {
            // A failing callback is logged, not rethrown, so a rebuild that hides full screen
            // still goes on.
            runCatching { callback?.onCustomViewHidden() }.exceptionOrNull()?.let {
                Log.w("webTrace", "hideFullScreenCustomView callback failed: " + it.message, it)
            }
        }
    }

    /**
     * Pairs a start report with one duration report. A start is recorded only while no start time
     * is held, and a duration only when one is. The URL falls back from currentUrl to the view's
     * URL and then to initialUrl.
     */
    fun trackLoadingPageView(shouldTrack: Boolean) {
        val trackedUrl = currentUrl.ifEmpty { webView.url ?: initialUrl }
        val urlForTracking: String = UrlNormalizer.normalize(trackedUrl)
        if (shouldTrack) {
            if (pageViewTracker.loadingStartTime == null) {
                pageViewTracker.loadingStartTime = System.currentTimeMillis()
                PageViewTracker.report("loading_page_view", pageViewTracker.baseProperties().apply {
                    put("trace_id", pageViewTracker.traceId)
                    put("url", urlForTracking)
                })
            }
        } else {
            val startTime = pageViewTracker.loadingStartTime
            if (startTime != null) {
                pageViewTracker.loadingStartTime = null
                val elapsed = System.currentTimeMillis() - startTime
                // Negative elapsed time is clamped to zero, then converted to seconds: 2500 ms
                // reports 2.5.
                val stayDuration = (if (elapsed < 0L) 0L else elapsed) / 1000.0
                PageViewTracker.report("loading_page_duration", pageViewTracker.baseProperties().apply {
                    put("trace_id", pageViewTracker.traceId)
                    put("url", urlForTracking)
                    put("stay_duration", stayDuration)
                })
            }
        }
    }

    /**
     * Order matters: full screen is closed and tracing reset against the old view, flags are
     * cleared, then the new view is created and assigned before rebuildCount changes. Disposal of
     * the old view comes last.
     */
    fun rebuildWebView(targetUrl: String, reason: String) {
        hideFullScreenCustomView(notifyWeb = true)
        val oldWebView = webView
        traceLogger.reset()
        EventTracker.track("webview_rebuild", webTraceProperties().apply {
            put("stage", "requested")
            put("reason", reason)
            put("target_url", targetUrl)
            put("old_webview_hash", System.identityHashCode(oldWebView))
            put("old_url", oldWebView.url ?: "")
            put("old_original_url", oldWebView.originalUrl ?: "")
            put("old_progress", oldWebView.progress)
            put("retry_count", retryCount)
        })
        // Cleared so the load controller judges the new view's load from scratch, not from the old
        // view's progress.
        loadController.hasPageStarted = false
        loadController.hasPageFinished = false
        recentRendererGone = false
        // Clearing it allows a later renderer loss on the new view to start another recovery.
        hasPendingRecovery = false
        Log.i("webTrace", "rebuildWebView reason=${reason} oldHash=${System.identityHashCode(oldWebView)} target=${targetUrl}")
        val newWebView = createWebView(targetUrl)
        webView = newWebView
        EventTracker.track("webview_rebuild", webTraceProperties().apply {
            put("stage", "new_webview_created")
            put("reason", reason)
            put("target_url", targetUrl)
            put("old_webview_hash", System.identityHashCode(oldWebView))
            put("new_webview_hash", System.identityHashCode(newWebView))
            put("retry_count", retryCount)
        })
        rebuildCount.update { it + 1 }
        // Disposal runs in a later main-thread task. The newWebView lambda reads webView when it
        // is called, so it sees a view swapped in by any rebuild that happens in between.
        ModelScope.of(this).launch(Dispatchers.Main) {
            disposeWebView(
                webView = oldWebView,
                traceProperties = this@WebScreenModel::webTraceProperties,
                traceReason = reason,
                traceTargetUrl = targetUrl,
                newWebView = { webView }
            )
        }
    }

    /**
     * Loads in the existing view without a rebuild. currentUrl is updated first, so renderer
     * recovery reloads the fallback.
     */
    private fun loadFallbackUrl(url: String) {
        currentUrl = url
        webView.loadUrl(url)
    }

    /**
     * Unlike the two error setters, this one leaves isLoading as it is.
     */
    private fun showDomainSwitchLoading() = state.update { it.copy(loadState = DomainSwitchLoadState) }

    private fun showNetworkError() = state.update { it.copy(isLoading = false, loadState = NetworkErrorLoadState) }

    private fun showUnknownLoadError() = state.update { it.copy(isLoading = false, loadState = UnknownErrorLoadState) }

    /**
     * The rebuild reason string tells the domain-switch rebuild apart in rebuild events.
     */
    private fun rebuildForDomainSwitch(url: String) = rebuildWebView(url, "domain_switch")

    /**
     * Same rebuild path as a domain switch; only the reason recorded differs.
     */
    private fun onSilentRebuildRequested(url: String) = rebuildWebView(url, "silent_rebuild")

    /**
     * Records the URL and reason, then shows the same unknown-error state as HTTP and SSL
     * failures.
     */
    private fun onWhiteScreenErrorRequested(url: String, reason: String) {
        EventTracker.track("webview_white_screen", webTraceProperties().apply {
            put("url", url)
            put("reason", reason)
        })
        showUnknownLoadError()
    }

    /**
     * A new page clears any error state back to idle and hides the page until it commits visible.
     * It also opens both the loading-page measurement and the trace.
     */
    private fun onWebPageStarted(view: WebView, url: String) {
        loadController.hasPageStarted = true
        state.update { it.copy(isLoading = true, loadState = IdleLoadState, isPageVisible = false) }
        trackLoadingPageView(true)
        traceLogger.start()
    }

    /**
     * Ends the loading-page measurement at first visible paint. The later finish call then finds
     * no start time and reports nothing again.
     */
    private fun onWebPageCommitVisible(view: WebView, url: String) {
        state.update { it.copy(isPageVisible = true) }
        trackLoadingPageView(false)
    }

    /**
     * Stores the finished URL through WebLaunchInfo with the factory's context, and resets the
     * trace started by onWebPageStarted.
     */
    private fun onWebPageFinished(view: WebView, url: String) {
        loadController.hasPageFinished = true
        state.update { it.copy(isLoading = false) }
        trackLoadingPageView(false)
        traceLogger.reset()
        WebLaunchInfo.recordTopUrl(webViewFactory.context, url)
    }

    /**
     * Only tracked: this handler leaves the UI state unchanged.
     */
    private fun onMainFrameLoadError(url: String, errorCode: Int, description: String) {
        EventTracker.track("webview_load_error", webTraceProperties().apply {
            put("url", url)
            put("error_code", errorCode)
            put("description", description)
        })
    }

    /**
     * An HTTP error on the main frame is tracked and shown as the unknown-error state.
     */
    private fun onMainFrameHttpError(url: String, statusCode: Int) {
        EventTracker.track("webview_http_error", webTraceProperties().apply {
            put("url", url)
            put("status_code", statusCode)
        })
        showUnknownLoadError()
    }

    /**
     * primaryError may be null, and it is put into the event as given.
     */
    private fun onWebSslError(url: String, primaryError: Int?) {
        EventTracker.track("webview_ssl_error", webTraceProperties().apply {
            put("url", url)
            put("primary_error", primaryError)
        })
        showUnknownLoadError()
    }

    /** The current view is rebuilt once, on the main thread, however often its renderer is reported gone. */
    private fun onWebRenderProcessGone(view: WebView, didCrash: Boolean?, rendererPriorityAtExit: Int?, isCurrentView: Boolean) {
        // Tracking and recordRendererGone run before the filter, so every report is recorded,
        // including those for old views and those arriving while recovery is pending.
        EventTracker.track("webview_render_process_gone", webTraceProperties().apply {
            put("did_crash", didCrash)
            put("renderer_priority_at_exit", rendererPriorityAtExit)
            put("is_current_view", isCurrentView)
            put("webview_hash", System.identityHashCode(view))
        })
        WebLaunchInfo.recordRendererGone(webViewFactory.context)
        if (!isCurrentView || hasPendingRecovery) return
        recentRendererGone = true
        hasPendingRecovery = true
        // Both flags are set before the launch, so reports arriving before the rebuild runs return
        // early. The rebuild reloads currentUrl.
        ModelScope.of(this).launch(Dispatchers.Main) { rebuildWebView(currentUrl, "render_process_gone") }
    }

    /**
     * Scales the 0–100 progress to a fraction: 45 becomes 0.45.
     */
    private fun onWebProgressChanged(progress: Int) = state.update { it.copy(progress = progress / 100f) }

    /**
     * The callback is kept so that hiding the view later can tell the page.
     */
    private fun onShowFullScreenCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
        customViewCallback = callback
        state.update { it.copy(customView = view) }
    }

    /**
     * The chrome client already knows the view is gone, so the page is not notified back.
     */
    private fun onHideFullScreenCustomView() = hideFullScreenCustomView(notifyWeb = false)
}
