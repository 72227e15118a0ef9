/*
 * Stand-in for the app's backend API, used by tests and the start command: its content, read from
 * the plain data files in stubs/backend/data/backend/ (on the classpath as "backend/...").
 */
package stubs.backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

class Grant(val code: String = "", val aiChatNum: Int = 0, val aiWarnNum: Int = 0, val aiImgNum: Int = 0)
class Accounts(val newUser: Grant = Grant(), val bindCodes: List<Grant> = emptyList())

class Persona(val personas: Map<String, String> = emptyMap(), val defaultPersona: String = "", val answers: List<String> = emptyList(), val followUp: String = "")
class Swatch(val name: String = "", val rgb: String = "#FFFFFF")
class CoverText(val palette: List<Swatch> = emptyList(), val hint: String = "")

/** The phrase material the text stand-in combines (writer.json). */
class Writing(
    val titleCount: Int = 5, val titleFiller: String = "", val titlePatterns: List<String> = emptyList(), val openers: List<String> = emptyList(),
    val points: List<String> = emptyList(), val closers: List<String> = emptyList(), val signature: String = "",
    val styles: Map<String, List<String>> = emptyMap(), val expansions: List<String> = emptyList(),
    val synonyms: Map<String, String> = emptyMap(), val chat: Persona = Persona(), val cover: CoverText = CoverText(),
)

class Data {
    private val gson = Gson()
    private val configs: JsonArray = json("app_configs.json").asJsonArray
    val accounts: Accounts = gson.fromJson(text("accounts.json"), Accounts::class.java)
    val writing: Writing = gson.fromJson(text("writer.json"), Writing::class.java)
    val parents: JsonArray = json("item_parents.json").asJsonArray
    val items: JsonArray = json("item_infos.json").asJsonArray
    private val titleKeywords: JsonArray = json("title_keywords.json").asJsonArray
    private val bodyKeywords: JsonArray = json("body_keywords.json").asJsonArray
    val aiCreateConfigs: JsonArray = json("ai_create_configs.json").asJsonArray
    private val templates: JsonArray = json("templates.json").asJsonArray
    val goods: JsonArray = json("goods.json").asJsonArray
    val hotList: JsonArray = json("hot_list.json").asJsonArray

    /** The banned words: the key_warn_words config's list. */
    val bannedWords: List<String> = config("key_warn_words")?.getAsJsonArray("remark")?.map { it.asString }.orEmpty()

    /** How long a claimed first-order offer lasts: key_vip_info_android's url, in milliseconds (the app reads it so). */
    val offerMillis: Long = config("key_vip_info_android")?.get("url")?.asString?.toLongOrNull() ?: 3_600_000L

    /** The configs as the app reads them: a list remark becomes its JSON text, {baseUrl} is filled in. */
    fun appConfigs(baseUrl: String): JsonArray = configs.objects().map { original ->
        original.deepCopy().apply {
            get("remark")?.takeUnless { it.isJsonPrimitive }?.let { addProperty("remark", it.toString()) }
            addProperty("url", str("url").replace("{baseUrl}", baseUrl))
        }
    }.toJsonArray()

    private fun config(key: String): JsonObject? = configs.objects().firstOrNull { it.str("keyId") == key }

    /** A parent's items; for an id that is no parent (the app's "all" tab), every item of parents of that type. */
    fun itemInfos(pId: String, type: String): JsonArray {
        val parentIds = if (parents.objects().any { it.str("id") == pId }) setOf(pId)
        else parents.objects().filter { type.isEmpty() || it.str("type") == type }.map { it.str("id") }.toSet()
        return items.objects().filter { it.str("pId") in parentIds }.toJsonArray()
    }

    fun item(modelId: String): JsonObject? = items.objects().firstOrNull { modelId.isNotEmpty() && it.str("modelId") == modelId }

    /** The input fields of a child item: the title keywords or the body keywords. */
    fun keywords(titleMode: Boolean, itemId: String): JsonArray =
        (if (titleMode) titleKeywords else bodyKeywords).objects().filter { it.str("itemId") == itemId }.toJsonArray()

    fun aiCreateConfig(itemKey: String): JsonObject? = aiCreateConfigs.objects().firstOrNull { it.str("itemKey") == itemKey }

    /** Templates as TemplateModel: without the layout the server applies. */
    fun templateModels(): JsonArray = templates.objects().map { it.deepCopy().apply { remove("layout") } }.toJsonArray()

    fun templateLayout(id: String): JsonObject? = templates.objects().firstOrNull { it.str("id") == id }?.getAsJsonObject("layout")

    fun good(id: String): JsonObject? = goods.objects().firstOrNull { it.str("id") == id }

    fun grant(code: String): Grant? = accounts.bindCodes.firstOrNull { it.code.equals(code, ignoreCase = true) }

    fun page(name: String): ByteArray? = resource("pages/$name")

    private fun text(name: String) = String(resource(name) ?: error("missing data file backend/$name"), Charsets.UTF_8)
    private fun json(name: String): JsonElement = JsonParser.parseString(text(name))
    private fun resource(name: String): ByteArray? =
        Data::class.java.classLoader.getResourceAsStream("backend/$name")?.use { it.readBytes() }
}

fun JsonObject.str(key: String): String = get(key)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()

private fun JsonArray.objects(): List<JsonObject> = map { it.asJsonObject }

private fun List<JsonObject>.toJsonArray(): JsonArray = JsonArray().also { out -> forEach { out.add(it) } }
