/*
 * Functions AppWebViewClient calls; currentWebView filters out stale views, and
 * onRenderProcessGone gets the view, didCrash and renderer priority (null without details) and
 * whether the view is current.
 */
package webcore

import android.webkit.WebView

class WebViewClientCallbacks(
    val currentWebView: () -> WebView,
    val currentUrl: () -> String,
    val logSnapshot: (String, WebView?, String) -> Unit,
    val onPageStarted: (WebView, String) -> Unit,
    val onPageFinished: (WebView, String) -> Unit,
    val onPageCommitVisible: (WebView, String) -> Unit,
    val onLoadError: (String, Int) -> Unit,
    val onMainFrameLoadError: (String, Int, String) -> Unit,
    val onMainFrameHttpError: (String, Int) -> Unit,
    val onSslError: (String, Int?) -> Unit,
    val onRenderProcessGone: (WebView, Boolean?, Int?, Boolean) -> Unit
)
