/*
 * Holds template request fields and turns them into a parameter map for a request.
 */
package app.cache.payload

/**
 * 模板请求参数，可转为 map 传参。
 */
class TemplatePayload(
    val keyContent: String,
    val templateId: String
) {
    fun toMap(): HashMap<String, String> = HashMap<String, String>().apply {
        put("key_content", keyContent)
        put("templateId", templateId)
    }
}
