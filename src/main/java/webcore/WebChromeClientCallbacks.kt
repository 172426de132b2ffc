/*
 * Functions AppWebChromeClient forwards to; logSnapshot takes a stage name, an optional view and
 * detail text, and the Boolean from showFileChooser goes back to WebView.
 */
package webcore

import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

class WebChromeClientCallbacks(
    val logSnapshot: (String, WebView?, String) -> Unit,
    val onProgressChanged: (Int) -> Unit,
    val onShowCustomView: (View, WebChromeClient.CustomViewCallback) -> Unit,
    val onHideCustomView: () -> Unit,
    val showFileChooser: (ValueCallback<Array<Uri>>, WebChromeClient.FileChooserParams) -> Boolean
)
