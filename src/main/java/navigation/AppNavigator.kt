/*
 * Opens a URL in another app with an ACTION_VIEW intent, returning false instead of throwing when
 * no app handles it.
 */
package navigation

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

class AppNavigator(private val activity: Activity) {
    fun navigate(url: String): Boolean = try {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        true
    } catch (_: ActivityNotFoundException) {
        false
    }
}
