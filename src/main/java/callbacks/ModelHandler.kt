/*
 * Adds model counters to event properties by id: id 1 adds rebuild_count and retry_count, other
 * ids add nothing.
 */
package callbacks

import app.web.WebScreenModel
import org.json.JSONObject

class ModelHandler(private val model: WebScreenModel, private val id: Int) : (JSONObject) -> Unit {
    override fun invoke(properties: JSONObject) {
        when (id) {
            1 -> properties.put("rebuild_count", model.rebuildCount.value).put("retry_count", model.retryCount)
        }
    }
}
