/*
 * Groups, as constructor parameters, the navigator, shared bridge action list, intercept manager,
 * client suppliers, tracker, launch info and trace properties; only context is kept as a property.
 */
package webcore

import android.content.Context
import android.webkit.WebChromeClient
import android.webkit.WebViewClient
import bridge.PageViewTracker
import navigation.AppNavigator
import org.json.JSONObject

class WebViewFactory(
    val context: Context,
    appNavigator: AppNavigator,
    pendingActions: MutableList<Any>,
    interceptManager: WebInterceptManager,
    webViewClient: () -> WebViewClient,
    chromeClient: () -> WebChromeClient,
    pageViewTracker: PageViewTracker,
    launchInfo: WebLaunchInfo,
    traceProperties: () -> JSONObject
)
