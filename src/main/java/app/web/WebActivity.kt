/*
 * Hosts the web screen: builds a WebScreenModel from the launch intent's URL or HOME_URL, stacks a
 * progress bar above a content frame, and redraws both from the model's state on the main thread.
 * The frame shows a full-screen custom view if one is set, else the model's WebView when loading
 * is idle, else a message whose tap retries. Back closes a full-screen view, then walks WebView
 * history, then finishes.
 */
package app.web

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.window.OnBackInvokedDispatcher
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import navigation.AppNavigator
import navigation.RouteMapper
import tasks.ModelScope
import webcore.WebFileChooser

class WebActivity : Activity() {
    private lateinit var fileChooser: WebFileChooser
    lateinit var model: WebScreenModel
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fileChooser = WebFileChooser(this)
        // The chooser is built first because the model takes it, and onActivityResult forwards to
        // that same instance.
        model = WebScreenModel(this, intent.dataString ?: HOME_URL, AppNavigator(this), RouteMapper(), fileChooser)
        val progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal)
        val content = FrameLayout(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(progressBar)
            // Height 0 with weight 1 gives the frame all the space below the bar; the tests find
            // the bar as child 0 and the frame as child 1.
            addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        ModelScope.of(model).launch {
            // Joining rebuildCountFlow re-runs the block after a rebuild even when the state is
            // equal, so the new model.webView gets shown.
            model.uiState.combine(model.rebuildCountFlow) { state, _ -> state }.collect { state ->
                progressBar.progress = (state.progress * 100).toInt()
                progressBar.visibility = if (state.isLoading) View.VISIBLE else View.GONE
                val shown = state.customView
                    ?: if (state.loadState == IdleLoadState) model.webView else TextView(this@WebActivity).apply {
                        text = when (state.loadState) {
                            DomainSwitchLoadState -> "Switching to a backup address…"
                            NetworkErrorLoadState -> "Network error, tap to retry"
                            else -> "Page error, tap to retry"
                        }
                        setOnClickListener {
                            model.retryCount++
                            model.rebuildWebView(model.currentUrl, "retry")
                        }
                    }
                // The swap is skipped when the same view is already shown; each error emission
                // builds a new TextView, so that one is always replaced.
                if (content.getChildAt(0) !== shown) {
                    content.removeAllViews()
                    content.addView(shown)
                }
            }
        }
        // Default priority: a PRIORITY_OVERLAY callback, such as the page intercept, takes
        // precedence while it is registered.
        onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT) {
            when {
                model.uiState.value.customView != null -> model.hideFullScreenCustomView(notifyWeb = true)
                model.webView.canGoBack() -> model.webView.goBack()
                else -> finish()
            }
        }
    }

    @Deprecated("The file chooser's result comes back here.")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        fileChooser.onActivityResult(requestCode, resultCode, data)

    companion object {
        const val HOME_URL = "https://m.example.com/"
    }
}
