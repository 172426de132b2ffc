/*
 * Trims a URL, adds https when it lacks a scheme, and lowercases only the part before any path,
 * query or fragment.
 */
package util

object UrlNormalizer {
    fun normalize(url: String): String {
        val trimmed = url.trim()
        val full = if ("://" in trimmed) trimmed else "https://$trimmed"
        val hostEnd = full.indexOfAny(charArrayOf('/', '?', '#'), full.indexOf("://") + 3)
            .let { if (it < 0) full.length else it }
        return full.substring(0, hostEnd).lowercase() + full.substring(hostEnd)
    }
}
