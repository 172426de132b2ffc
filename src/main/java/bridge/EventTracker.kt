package bridge

import android.util.Log
import org.json.JSONObject

/** Where events leave this code: each is written to the log. Nothing uploads them. */
object EventTracker {
    fun track(event: String, properties: JSONObject) {
        Log.i("EventTracker", "$event $properties")
    }
}
