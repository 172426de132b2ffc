/*
 * Lets one object serve as a function of zero to four arguments, each forwarding to the same
 * reflected method.
 */
package tracing

/** Calls the owner's declared method of that name on the receiver with the arguments it is given. */
class ModelFunctionReference(
    arity: Int,
    private val receiver: Any,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    id: Int = 0
) : () -> Unit, (Any?) -> Unit, (Any?, Any?) -> Unit, (Any?, Any?, Any?) -> Unit, (Any?, Any?, Any?, Any?) -> Unit {
    /**
     * Found once, at construction, by name and parameter count; no match throws
     * NoSuchElementException, and accessibility is forced so private methods can be called.
     */
    private val method = owner.declaredMethods
        .first { it.name == name && it.parameterCount == arity }
        .apply { isAccessible = true }

    private fun call(vararg args: Any?) {
        method.invoke(receiver, *args)
    }

    override fun invoke() = call()

    override fun invoke(p1: Any?) = call(p1)

    override fun invoke(p1: Any?, p2: Any?) = call(p1, p2)

    override fun invoke(p1: Any?, p2: Any?, p3: Any?) = call(p1, p2, p3)

    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?) = call(p1, p2, p3, p4)
}
