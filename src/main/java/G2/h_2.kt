package G2

import java.util.WeakHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object h_2 {
    private val scopes = WeakHashMap<Any, CoroutineScope>()

    @JvmStatic
    fun C(owner: Any): CoroutineScope =
        scopes.getOrPut(owner) { CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate) }
}
