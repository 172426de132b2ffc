/*
 * Connects WebView file requests to a system picker, keeping at most one page callback pending.
 */
package webcore

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient

class WebFileChooser(private val activity: Activity) {
    private var callback: ValueCallback<Array<Uri>>? = null

    fun showFileChooser(callback: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams): Boolean {
        // Any older pending request is answered with null first, so it is never left waiting.
        this.callback?.onReceiveValue(null)
        this.callback = callback
        activity.startActivityForResult(params.createIntent(), 0)
        return true
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        // One picked URI gives a one-item array; a cancel or missing data gives null.
        callback?.onReceiveValue(if (resultCode == Activity.RESULT_OK && uri != null) arrayOf(uri) else null)
        callback = null
    }
}
