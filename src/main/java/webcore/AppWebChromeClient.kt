/*
 * Forwards WebView chrome events to the functions in WebChromeClientCallbacks, logging a snapshot
 * before each progress update.
 */
package webcore

import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

class AppWebChromeClient(private val callbacks: WebChromeClientCallbacks) : WebChromeClient() {
    override fun onProgressChanged(view: WebView, newProgress: Int) {
        callbacks.logSnapshot("onProgressChanged", view, "progress=$newProgress")
        callbacks.onProgressChanged(newProgress)
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) = callbacks.onShowCustomView(view, callback)

    override fun onHideCustomView() = callbacks.onHideCustomView()

    /**
     * Returns the callback's answer; true tells WebView the app will deliver the chosen files, or
     * null, through filePathCallback.
     */
    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ) = callbacks.showFileChooser(filePathCallback, fileChooserParams)
}
