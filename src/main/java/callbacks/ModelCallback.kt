/*
 * Reads one model value, picked by id, each time it is invoked; several ids give the same value,
 * and an unknown id throws IllegalArgumentException.
 */
package callbacks

import app.web.WebScreenModel

class ModelCallback<T>(private val model: WebScreenModel, private val id: Int) : () -> T {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): T = when (id) {
        1, 8, 10, 14 -> model.webView
        5, 9, 11, 15 -> model.currentUrl
        2 -> model.uiState.value.progress
        3 -> model.uiState.value.isLoading
        4 -> model.retryCount
        7 -> model.rebuildCount.value
        else -> throw IllegalArgumentException("No model value with id $id")
    } as T
}
