/*
 * Moves loading to the next entry of domains() after a main-frame failure with a switchable code;
 * domainIndex only grows, and domains() must not be empty since it is indexed directly.
 */
package webcore

import android.net.Uri
import android.webkit.WebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class WebDomainSwitcher(
    private val scope: CoroutineScope,
    private val domains: () -> List<String>,
    private val switchErrorCodes: () -> Set<Int>,
    private val currentUrl: () -> String,
    private val pause: suspend (Long) -> Unit,
    private val logSnapshot: (String, WebView?, String) -> Unit,
    private val loadFallbackUrl: (String) -> Unit,
    private val showDomainSwitchLoading: () -> Unit,
    private val showUnknownLoadError: () -> Unit,
    private val showNetworkError: () -> Unit,
    private val trackDomainSwitch: (String, String) -> Unit,
    private val rebuildForDomainSwitch: (String) -> Unit
) {
    private var domainIndex = 0

    fun shouldSwitchDomainForFailedUrl(url: String) =
        Uri.parse(url).host == domains()[domainIndex] && domainIndex + 1 < domains().size

    fun switchCurrentDomain() {
        val fromUrl = currentUrl()
        domainIndex++
        val toUrl = onDomainInUse(fromUrl)
        trackDomainSwitch(fromUrl, toUrl)
        showDomainSwitchLoading()
        // The rebuild waits 500 ms behind the switching message.
        scope.launch {
            pause(500)
            rebuildForDomainSwitch(toUrl)
        }
    }

    fun handleLoadError(url: String, errorCode: Int) {
        logSnapshot("handleLoadError", null, "url=$url errorCode=$errorCode domain=${domains()[domainIndex]}")
        when {
            errorCode !in switchErrorCodes() -> showUnknownLoadError()
            shouldSwitchDomainForFailedUrl(url) -> switchCurrentDomain()
            // A host already left behind, such as a late error from the first domain, is reloaded
            // on the current domain without a rebuild.
            Uri.parse(url).host in domains().take(domainIndex) -> loadFallbackUrl(onDomainInUse(url))
            else -> showNetworkError()
        }
    }

    private fun onDomainInUse(url: String) = Uri.parse(url).buildUpon().authority(domains()[domainIndex]).build().toString()
}
