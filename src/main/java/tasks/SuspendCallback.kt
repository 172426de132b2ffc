/*
 * A suspending function that waits the given milliseconds with delay.
 */
package tasks

import kotlin.coroutines.Continuation
import kotlinx.coroutines.delay

class SuspendCallback(arity: Int, completion: Continuation<*>?) : suspend (Long) -> Unit {
    override suspend fun invoke(millis: Long) = delay(millis)
}
