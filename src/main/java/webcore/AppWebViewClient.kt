/*
 * Turns WebView page and error events into WebViewClientCallbacks calls, acting on page events and
 * load errors only when they come from the current view, so a replaced WebView cannot change
 * state; non-web links go to the navigator.
 */
package webcore

import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import navigation.AppNavigator

class AppWebViewClient(private val callbacks: WebViewClientCallbacks) : WebViewClient() {
    var navigator: AppNavigator? = null

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) =
        pageEvent("onPageStarted", view, url, callbacks.onPageStarted)

    override fun onPageFinished(view: WebView, url: String) =
        pageEvent("onPageFinished", view, url, callbacks.onPageFinished)

    override fun onPageCommitVisible(view: WebView, url: String) =
        pageEvent("onPageCommitVisible", view, url, callbacks.onPageCommitVisible)

    private fun pageEvent(stage: String, view: WebView, url: String, callback: (WebView, String) -> Unit) {
        callbacks.logSnapshot(stage, view, "currentUrl=${callbacks.currentUrl()}")
        // Stale views are still logged, just not acted on.
        if (view === callbacks.currentWebView()) callback(view, url)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Subresource and stale-view failures are ignored; reporting runs before recovery.
        if (!request.isForMainFrame || view !== callbacks.currentWebView()) return
        val url = request.url.toString()
        callbacks.onMainFrameLoadError(url, error.errorCode, error.description.toString())
        callbacks.onLoadError(url, error.errorCode)
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
        if (request.isForMainFrame) callbacks.onMainFrameHttpError(request.url.toString(), errorResponse.statusCode)
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        // Cancelling fails the load instead of continuing past the certificate error.
        handler.cancel()
        callbacks.onSslError(error.url, error.primaryError)
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail?): Boolean {
        callbacks.onRenderProcessGone(
            view, detail?.didCrash(), detail?.rendererPriorityAtExit(), view === callbacks.currentWebView()
        )
        // True tells WebView the app handled the loss, so the app process is not killed, even when
        // the view is stale.
        return true
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url
        // http and https load in place; any other scheme is consumed only if the navigator opened
        // it, so mailto: gives true and an unhandled scheme falls back to WebView.
        return url.scheme != "http" && url.scheme != "https" && navigator?.navigate(url.toString()) == true
    }
}
