/*
 * One main-thread scope per owner, weakly keyed; SupervisorJob keeps one failed coroutine from
 * cancelling the others.
 */
package tasks

import java.util.WeakHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object ModelScope {
    private val scopes = WeakHashMap<Any, CoroutineScope>()

    @JvmStatic
    fun of(owner: Any): CoroutineScope =
        scopes.getOrPut(owner) { CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate) }
}
