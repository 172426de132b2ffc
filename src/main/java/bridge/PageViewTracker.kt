/*
 * Builds event properties and tagged URLs for page tracking; each built URL gets a fresh trace id,
 * which later domain-switch events carry.
 */
package bridge

import android.net.Uri
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class PageViewTracker(
    scope: CoroutineScope,
    private val traceProperties: () -> JSONObject,
    private val decorate: (JSONObject) -> Unit
) {
    var loadingStartTime: Long? = null

    var traceId = ""
        private set

    /**
     * Fresh properties from traceProperties, then passed through decorate, which can add fields.
     */
    fun baseProperties(): JSONObject = traceProperties().also(decorate)

    fun buildTrackUrl(url: String): String {
        traceId = UUID.randomUUID().toString()
        val uri = Uri.parse(url)
        // Drops empty pieces and any old trace_id and keeps the rest in order: ?x=1&trace_id=old
        // becomes ?x=1&trace_id=<new>, and no query gives ?trace_id=<new>.
        val query = uri.encodedQuery.orEmpty().split('&')
            .filter { it.isNotEmpty() && !it.startsWith("trace_id=") } + "trace_id=$traceId"
        return uri.buildUpon().encodedQuery(query.joinToString("&")).build().toString()
    }

    fun trackDomainSwitch(fromUrl: String, toUrl: String) {
        report("webview_domain_switch", baseProperties().apply {
            put("trace_id", traceId)
            put("from_url", fromUrl)
            put("to_url", toUrl)
        })
    }

    companion object {
        fun report(event: String, properties: JSONObject) = EventTracker.track(event, properties)
    }
}
