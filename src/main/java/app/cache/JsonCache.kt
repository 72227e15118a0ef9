/*
 * Keeps JSON strings in memory by key; empty strings are never stored.
 */
package app.cache

object JsonCache {
    val tag = "MyDebug_CacheManager"
    private val store = HashMap<String, String>()

    fun get(key: String): String? = store[key]
    fun put(key: String, json: String) {
        if (json.isNotEmpty()) store[key] = json
    }

}
