/*
 * Builds download URLs under the configured base URL; an empty path yields an empty string.
 */
package app.cache

fun buildDownloadPath(path: String): String {
    if (path.isEmpty()) {
        return ""
    } else {
        return "${AppConfig.baseUrl}/other/download/$path"
    }
}

fun isNotOfficialHost(): Boolean {
    return !AppConfig.baseUrl.contains("app-host.example", ignoreCase = true)
}
