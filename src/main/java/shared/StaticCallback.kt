package shared

import android.webkit.WebViewClient

/** Fixed settings, by id: 19, the web domains (placeholders), primary first; 20, the error codes that move to the next. */
class StaticCallback<T>(private val id: Int) : () -> T {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): T = when (id) {
        19 -> listOf("m.example.com", "m.example.net")
        20 -> setOf(WebViewClient.ERROR_HOST_LOOKUP, WebViewClient.ERROR_CONNECT, WebViewClient.ERROR_TIMEOUT)
        else -> throw IllegalArgumentException("No setting with id $id")
    } as T
}
