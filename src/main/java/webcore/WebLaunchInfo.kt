/*
 * Captures launch facts once, at construction: intent extras, entry path, process age, the last
 * recorded top URL and how recently a renderer was lost; the companion writes those records to
 * private web_launch preferences.
 */
package webcore

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Process
import android.os.SystemClock
import android.webkit.WebView

class WebLaunchInfo(context: Context, val initialUrl: String) {
    /**
     * Without an Activity there is no intent, so the entry fields fall back to launcher, null and
     * 0.
     */
    private val intent = (context as? Activity)?.intent
    private val preferences = preferences(context)

    val entrySource: String = intent?.getStringExtra("entry_source") ?: "launcher"
    val entryRawRoute: String? = intent?.dataString
    val entryRoute: String = Uri.parse(initialUrl).path.orEmpty()
    val entryRouteReason: String? = intent?.getStringExtra("entry_route_reason")
    val entryFlags: Int = intent?.flags ?: 0
    val processAgeMs: Long = SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime()
    val lastTopUrl: String? = preferences.getString(TOP_URL, null)
    val recentRendererGoneAgeMs: Long? =
        if (preferences.contains(RENDERER_GONE_AT)) System.currentTimeMillis() - preferences.getLong(RENDERER_GONE_AT, 0) else null
    /**
     * Under ten minutes, 600,000 ms, counts as recent: a loss 300,000 ms ago does.
     */
    val hasRecentRendererGone = recentRendererGoneAgeMs != null && recentRendererGoneAgeMs < 10 * 60 * 1000L
    val isHighRiskStartup = hasRecentRendererGone
    val webViewVersion: String = WebView.getCurrentWebViewPackage()?.versionName.orEmpty()

    companion object {
        private const val TOP_URL = "last_top_url"
        private const val RENDERER_GONE_AT = "renderer_gone_at"

        private fun preferences(context: Context) = context.getSharedPreferences("web_launch", Context.MODE_PRIVATE)

        fun recordTopUrl(context: Context, url: String) = preferences(context).edit().putString(TOP_URL, url).apply()

        fun recordRendererGone(context: Context) =
            preferences(context).edit().putLong(RENDERER_GONE_AT, System.currentTimeMillis()).apply()
    }
}
