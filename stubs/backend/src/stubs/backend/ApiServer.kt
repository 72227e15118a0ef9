/*
 * Stand-in for the app's backend API, started in-process by the tests and by the start command
 * (ApiServer(port).start()). An HTTP server on 127.0.0.1 that keeps its state in memory.
 */
package stubs.backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO

/** The JSON envelope of every API reply (the app's IBaseResp). */
class Resp(val code: Int, val msg: String, val data: Any? = null)

/** A user as the app's UserModel; the fields marked @Transient stay on the server. */
class User(val id: Int, val phone: String, val token: String, val userCode: String, val createTime: Long, grant: Grant) {
    var aiImgNum = grant.aiImgNum
    var aiChatNum = grant.aiChatNum
    var aiWarnNum = grant.aiWarnNum
    var maxLevelId = 1
    var levelEndTime = -1L
    var updateTime = createTime
    val wxid = ""
    val nickname = "用户" + phone.takeLast(4)
    @Transient var boundCode: String? = null
    @Transient var sale = VipSale()
    @Transient var titleRounds = 0

    fun isVip(now: Long) = maxLevelId >= 2 && levelEndTime > now
}

/** The first-order offer (UserVipSaleModel): status 0 not claimed, 1 claimed and running, 4 no longer offered. */
class VipSale(var status: Int = 0, var applyTime: Long? = null, var remark: String = "")

data class Statistic(val phone: String?, val type: String, val content: String, val time: Long)
data class Report(val phone: String?, val content: String, val time: Long)
data class Order(val id: String, val phone: String, val goodId: String, val amount: Int, val payType: String, val source: String, val createTime: Long) {
    val status = "NOTPAY" // billing is not rebuilt: an order is never paid
}

class WxPayModel(val partnerId: String, val prepayId: String, val nonceStr: String, val timestamp: String, val sign: String)
class PayModel(val id: String, val wxPayModel: WxPayModel?, val zfbPayModel: String?)
class CoverJob(val workflowId: String, val executeId: String, val hintText: String, val imgUrl: String)

class ApiServer(private val port: Int = 0) {
    private val data = Data()
    private val writer = Writer(data.writing, data.bannedWords)
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val random = SecureRandom()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    private val users = LinkedHashMap<String, User>()            // by phone
    private val smsCodes = HashMap<String, String>()            // phone -> last code issued
    private val files = LinkedHashMap<String, Upload>()         // uploads and generated covers, by file name
    private val icons = HashMap<String, ByteArray>()
    private val jobs = HashMap<String, CoverJob>()              // by execute_id
    private val chats = HashMap<String, String>()               // groupId -> last question
    private val orders = ArrayList<Order>()
    private val statistics = ArrayList<Statistic>()
    private val reports = ArrayList<Report>()
    private var nextUserId = 10001

    /** The pay channel the server answers every order with, as a real server chooses it: "wechat" (default) or "alipay". */
    var payChannel: String = System.getProperty("stubs.backend.payChannel") ?: "wechat"

    val baseUrl: String get() = "http://127.0.0.1:" + (server ?: error("server not started")).address.port

    fun start(): ApiServer {
        val threads = Executors.newCachedThreadPool { r -> Thread(r, "api-stand-in").apply { isDaemon = true } }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        http.createContext("/") { handle(it) }
        http.executor = threads
        http.start()
        server = http
        pool = threads
        return this
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
    }

    // ---- test hooks: plain calls for tests, never reachable over HTTP ----

    @Synchronized fun lastSmsCode(phone: String): String? = smsCodes[phone]

    /** Makes the user VIP (maxLevelId 2) until [untilMillis]; creates the user if new. */
    @Synchronized fun makeVip(phone: String, untilMillis: Long) {
        userFor(phone).apply { maxLevelId = 2; levelEndTime = untilMillis; updateTime = now() }
    }

    @Synchronized fun statistics(): List<Statistic> = ArrayList(statistics)
    @Synchronized fun reports(): List<Report> = ArrayList(reports)
    @Synchronized fun orders(): List<Order> = ArrayList(orders)
    @Synchronized fun uploadedFile(fileName: String): ByteArray? = files[fileName]?.bytes

    // ---- HTTP ----

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val call = readCall(ex)
            synchronized(this) { route(call) }
        } catch (e: Refusal) {
            json(Resp(e.code, e.message.orEmpty()))
        } catch (e: Exception) {
            json(Resp(-1, "服务器错误：$e"), 500)
        }
        writeReply(ex, reply)
    }

    private fun route(c: Call): Raw {
        val p = c.path
        val last = p.substringAfterLast('/')
        return when {
            p == "/sms/login" -> sendSmsCode(c)
            p == "/user/loginSms" -> login(c)
            p == "/user/info" -> ok(user(c))
            p == "/user/destroyAccount" -> user(c).let { users.remove(it.phone); ok(it, "账号已注销") }
            p.startsWith("/user/bindCode/") -> bindCode(user(c), last)
            p.startsWith("/user/minus/") -> useWarnCheck(user(c), last.toIntOrNull() ?: 1)
            p == "/user/saleInfo" -> ok(sale(user(c)))
            p == "/user/saleInfo/apple" -> claimSale(user(c))
            p == "/other/getAppConfigs" -> ok(data.appConfigs(baseUrl))
            p == "/item/parents" -> ok(data.parents)
            p.startsWith("/item/infos/") -> ok(data.itemInfos(last, c.param("type")))
            p.startsWith("/item/titleKeywords/") -> ok(data.keywords(true, last))
            p.startsWith("/item/keywords/") -> ok(data.keywords(false, last))
            p == "/ai/getAiCreateConfigs" -> ok(data.aiCreateConfigs)
            p == "/ai/getAllTemplate" -> ok(data.templateModels())
            p == "/ai/getHotList" -> ok(data.hotList)
            p == "/order/getGoods" -> ok(data.goods)
            p == "/order/goodlist" -> goodsPage(c.param("pageNum").toIntOrNull() ?: 1, c.param("pageSize").toIntOrNull() ?: 10)
            p == "/order/createPreOrder2" -> createOrder(user(c), c)
            // /ai/sendAiTextCreate and /ai/checkImg: the app's unused twins of /ai/sendReq (net/AiTextRequest, ImageCheckRequest)
            p == "/ai/sendReq" || p == "/ai/sendAiTextCreate" || p == "/ai/checkImg" -> aiReply(user(c)) { sendReq(it, c) }
            p == "/ai/templateText" -> aiReply(user(c)) { templateText(c) }
            p == "/ai/sendChat" -> sendChat(user(c), c)
            p == "/ai/checkContext" -> checkContext(c.param("content"))
            p == "/coze/createXhsCover" -> createCover(user(c), c.param("text"))
            p == "/coze/checkCozeExecute" -> checkCover(c.param("workflow_id"), c.param("execute_id"))
            p == "/other/file/commonUpload" -> upload(c)
            p.startsWith("/other/file/commonDownload/") -> files[last]?.let { Raw(200, it.contentType, it.bytes) } ?: notFound()
            p.startsWith("/other/file/commonDelete/") -> files.remove(last)?.let { ok(emptyList<Any>(), "删除成功") } ?: throw Refusal(-1, "文件不存在")
            p.startsWith("/other/download/") -> icon(p.removePrefix("/other/download/"))
            p == "/other/statistics" -> record(c) { statistics += Statistic(it, c.param("type"), c.param("content"), now()) }
            p == "/other/sendWarn" -> record(c) { reports += Report(it, c.param("content").ifEmpty { throw Refusal(-1, "请填写举报内容") }, now()) }
            p.endsWith(".html") -> data.page(last)?.let { Raw(200, "text/html; charset=utf-8", it) } ?: notFound()
            else -> json(Resp(-404, "接口不存在：$p"), 404)
        }
    }

    // ---- users and sign-in ----

    /** The caller, found by the mToken header; code -300 ("login expired" to the app) when unknown. */
    private fun user(c: Call): User {
        val user = userOrNull(c) ?: throw Refusal(-300, "登录过期，请重新登录")
        if (user.maxLevelId >= 2 && !user.isVip(now())) user.maxLevelId = 1 // VIP ran out
        return user
    }

    private fun userOrNull(c: Call): User? = users.values.firstOrNull { c.token.isNotEmpty() && it.token == c.token }

    private fun userFor(phone: String): User = users.getOrPut(phone) {
        val code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("")
        User(nextUserId++, phone, UUID.randomUUID().toString().replace("-", ""), code, now(), data.accounts.newUser)
    }

    /** Sign-in is not rebuilt: this issues a 6-digit code that a test reads with [lastSmsCode]. */
    private fun sendSmsCode(c: Call): Raw {
        val phone = c.param("phone")
        if (!phone.matches(Regex("\\d{5,15}"))) throw Refusal(-1, "手机号格式不正确")
        smsCodes[phone] = String.format("%06d", random.nextInt(1_000_000))
        return ok(null, "验证码已发送")
    }

    private fun login(c: Call): Raw {
        val phone = c.param("phone")
        val issued = smsCodes[phone] ?: throw Refusal(-1, "请先获取验证码")
        if (c.param("code") != issued) throw Refusal(-1, "验证码错误")
        smsCodes.remove(phone)
        return ok(userFor(phone), "登录成功")
    }

    private fun bindCode(user: User, code: String): Raw {
        if (user.boundCode != null) throw Refusal(-1, "您已绑定过邀请码")
        val grant = data.grant(code) ?: throw Refusal(-1, "邀请码无效")
        user.boundCode = grant.code
        user.aiChatNum += grant.aiChatNum; user.aiWarnNum += grant.aiWarnNum; user.aiImgNum += grant.aiImgNum
        user.updateTime = now()
        return ok(null, "绑定成功，获得AI创作${grant.aiChatNum}次、违禁词检测${grant.aiWarnNum}次")
    }

    /** /user/minus/{n}: a non-VIP user's banned-word check uses n aiWarnNum. */
    private fun useWarnCheck(user: User, n: Int): Raw {
        if (!user.isVip(now())) {
            if (user.aiWarnNum < n) throw Refusal(NO_QUOTA, "违禁词检测次数已用完，开通会员不限次数")
            user.aiWarnNum -= n
            user.updateTime = now()
        }
        return ok(user)
    }

    // ---- VIP offer and orders (billing answers unpaid; nothing here makes a user VIP) ----

    private fun sale(user: User): VipSale = user.sale.apply {
        if (status == 1 && now() > (applyTime ?: 0L) + data.offerMillis) { status = 4; remark = "优惠已过期" }
    }

    private fun claimSale(user: User): Raw {
        val sale = sale(user)
        if (sale.status != 0) throw Refusal(-1, "优惠已领取过")
        sale.status = 1
        sale.applyTime = now()
        return ok(sale, "领取成功")
    }

    private fun goodsPage(pageNum: Int, pageSize: Int): Raw {
        val from = ((pageNum - 1) * pageSize).coerceIn(0, data.goods.size())
        return ok(data.goods.toList().subList(from, minOf(data.goods.size(), from + pageSize.coerceAtLeast(0))))
    }

    /** A pre-order with the pay parameters of the channel payChannel chooses (the app's payType is only kept). It is never paid. */
    private fun createOrder(user: User, c: Call): Raw {
        val good = data.good(c.param("goodId")) ?: throw Refusal(-1, "商品不存在")
        val offer = sale(user).status == 1
        val amount = good.get(if (offer) "vipPrice" else "currentPrice").asInt
        val order = Order("XHY" + now() + (orders.size + 1), user.phone, c.param("goodId"), amount, c.param("payType"), c.param("source"), now())
        orders += order
        val pay = if (payChannel == "alipay") PayModel(order.id, null, alipayOrder(order, good)) else PayModel(order.id, wechatPay(order), null)
        return ok(pay)
    }

    private fun wechatPay(order: Order): WxPayModel {
        val prepayId = "wx" + order.id + random.nextInt(10_000)
        val nonce = UUID.randomUUID().toString().replace("-", "")
        val timestamp = (order.createTime / 1000).toString()
        val sign = sign("appid=stand-in&noncestr=$nonce&package=Sign=WXPay&partnerid=$PARTNER_ID&prepayid=$prepayId&timestamp=$timestamp")
        return WxPayModel(PARTNER_ID, prepayId, nonce, timestamp, sign)
    }

    private fun alipayOrder(order: Order, good: JsonObject): String {
        val biz = gson.toJson(mapOf("out_trade_no" to order.id, "total_amount" to "%d.%02d".format(order.amount / 100, order.amount % 100),
            "subject" to good.get("description").asString, "product_code" to "QUICK_MSECURITY_PAY"))
        val content = "app_id=$ALIPAY_APP_ID&biz_content=$biz&charset=utf-8&method=alipay.trade.app.pay&sign_type=RSA2&timestamp=${order.createTime}&version=1.0"
        return content.split('&').joinToString("&") { it.substringBefore('=') + "=" + enc(it.substringAfter('=')) } + "&sign=" + enc(sign(content))
    }

    /**
     * Alipay's sign_type RSA2 denotes an RSA signature over SHA-256 made with the merchant's
     * private key. This stub signs both the Alipay order string and the WeChat pay string with
     * HMAC-SHA256 under a fixed key, so neither result is such a signature.
     */
    private fun sign(content: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("stand-in-merchant-key".toByteArray(), "HmacSHA256")) }
        return Base64.getEncoder().encodeToString(mac.doFinal(content.toByteArray()))
    }

    // ---- AI text ----

    /** Refuses a non-VIP user with no aiChatNum left; otherwise replies and, for a non-VIP user, uses one. */
    private fun aiReply(user: User, make: (User) -> String): Raw {
        val vip = user.isVip(now())
        if (!vip && user.aiChatNum <= 0) throw Refusal(NO_QUOTA, "免费次数已用完，开通会员可无限使用")
        val content = make(user)
        if (!vip) { user.aiChatNum--; user.updateTime = now() }
        return ok(mapOf("content" to content))
    }

    /** /ai/sendReq: cover advice for an image, an AI-create operation (itemKey), or titles / a body (themeId). */
    private fun sendReq(user: User, c: Call): String {
        val imgUrl = c.param("imgUrl")
        if (imgUrl.isNotEmpty()) {
            val file = files[imgUrl.substringAfterLast('/')] ?: throw Refusal(-1, "图片不存在，请重新上传")
            val image = ImageIO.read(ByteArrayInputStream(file.bytes)) ?: throw Refusal(-1, "无法识别该图片，请上传jpg或png")
            return writer.coverAdvice(c.param("type"), image, file.bytes.size)
        }
        val itemKey = c.param("itemKey")
        if (itemKey.isNotEmpty()) return aiCreate(itemKey, c)
        val values = c.params.filterKeys { it !in META_KEYS }.values.map { it.trim() }.filter { it.isNotEmpty() }
        val persona = data.item(c.param("subThemeId"))?.str("title")
        return when (c.param("themeId")) {
            "11" -> writer.titles(values, user.titleRounds++)
            else -> writer.body(c.param("key_input_title").ifEmpty { values.firstOrNull().orEmpty() },
                if (c.param("key_input_title").isEmpty()) values.drop(1) else values, persona)
        }
    }

    /** 润色 / 扩写 / 改写 on the text input named by the AI create config; its first select value is the option. */
    private fun aiCreate(itemKey: String, c: Call): String {
        val config = data.aiCreateConfig(itemKey) ?: throw Refusal(-1, "未知的创作类型：$itemKey")
        val fields = config.getAsJsonArray("configs").map { it.asJsonObject }
        val input = fields.first { it.get("selectItems")?.isJsonArray != true }
        val text = c.param(input.str("input_key")).ifEmpty { throw Refusal(-1, "请输入" + input.str("title")) }
        val option = fields.filter { it.get("selectItems")?.isJsonArray == true }.map { c.param(it.str("input_key")) }.firstOrNull().orEmpty()
        return when (itemKey) {
            "key_ai_create_re" -> writer.polish(text, option)
            "key_ai_create_kx" -> writer.expand(text, option.toIntOrNull() ?: 0)
            "key_ai_create_gx" -> writer.rewrite(text, option)
            else -> throw Refusal(-1, "未知的创作类型：$itemKey")
        }
    }

    private fun templateText(c: Call): String {
        val layout = data.templateLayout(c.param("templateId")) ?: throw Refusal(-1, "模板不存在")
        val text = c.param("key_content").ifEmpty { throw Refusal(-1, "请先输入正文内容") }
        return writer.applyTemplate(text, layout.str("head"), layout.getAsJsonArray("bullets").map { it.asString }, layout.str("tail"))
    }

    private fun sendChat(user: User, c: Call): Raw {
        val question = c.param("content").ifEmpty { throw Refusal(-1, "内容不能为空") }
        return aiReply(user) {
            val answer = writer.chat(c.param("themeId"), question, chats[c.param("groupId")])
            if (writer.bannedIn(answer).isNotEmpty()) throw Refusal(BANNED, "当前输出内容包含违禁词")
            chats[c.param("groupId")] = question
            answer
        }
    }

    /** Code 0 when clean; -5430 with RecognitionResult whose conclusions[0].hits[0].words are the banned words found. */
    private fun checkContext(content: String): Raw {
        if (content.isEmpty()) throw Refusal(-1, "内容不能为空")
        val hits = writer.bannedIn(content)
        val conclusion = mapOf("conclusion" to if (hits.isEmpty()) "合规" else "不合规", "conclusionType" to if (hits.isEmpty()) 1 else 2,
            "hits" to if (hits.isEmpty()) emptyList() else listOf(mapOf("datasetName" to "违禁词库", "words" to hits)),
            "msg" to if (hits.isEmpty()) "" else "存在违禁词", "subType" to 0, "type" to 11)
        val result = mapOf("conclusions" to listOf(conclusion))
        return if (hits.isEmpty()) ok(result) else json(Resp(BANNED, "内容包含违禁词：" + hits.joinToString("、"), result))
    }

    // ---- covers (coze) ----

    /** Starts a cover job for a VIP user with aiImgNum left (uses one); the job is done at once. */
    private fun createCover(user: User, text: String): Raw {
        if (!user.isVip(now())) throw Refusal(-1, "该功能仅限会员使用")
        if (user.aiImgNum <= 0) throw Refusal(NO_QUOTA, "封面生成次数已用完")
        if (text.isEmpty()) throw Refusal(-1, "请先输入笔记内容")
        val executeId = UUID.randomUUID().toString().replace("-", "")
        val swatch = data.writing.cover.palette.let { it[Math.floorMod(text.hashCode(), it.size)] }
        val fileName = "cover_$executeId.png"
        files[fileName] = Upload(fileName, "image/png", solidPng(300, 400, swatch.rgb))
        val title = writer.coverTitle(text)
        jobs[executeId] = CoverJob(COVER_WORKFLOW, executeId, writer.coverHint(title, swatch), "$baseUrl/other/file/commonDownload/$fileName")
        user.aiImgNum--
        user.updateTime = now()
        return ok(mapOf("workflow_id" to COVER_WORKFLOW, "execute_id" to executeId))
    }

    /** The job's result; -5406 (the app's stop-polling code) for an unknown job. */
    private fun checkCover(workflowId: String, executeId: String): Raw {
        val job = jobs[executeId]?.takeIf { it.workflowId == workflowId } ?: throw Refusal(-5406, "任务不存在")
        return ok(mapOf("status" to "Success", "hintText" to job.hintText, "imgUrl" to job.imgUrl))
    }

    // ---- files ----

    private fun upload(c: Call): Raw {
        val part = c.files["uploadFile"] ?: throw Refusal(-1, "缺少上传文件")
        val original = c.param("fileName").ifEmpty { part.fileName }
        val fileName = UUID.randomUUID().toString().replace("-", "").take(16) + "." + original.substringAfterLast('.', "bin")
        files[fileName] = Upload(original, part.contentType, part.bytes)
        return ok(mapOf("fileName" to fileName), "上传成功")
    }

    /** Role/item icons (/other/download/{path}): a plain image for each path the items name. */
    private fun icon(path: String): Raw {
        val known = data.items.any { item -> listOf("userIcon", "bgIcon", "infoIcon").any { item.asJsonObject.str(it) == path } }
        if (!known) return notFound()
        val palette = data.writing.cover.palette
        val bytes = icons.getOrPut(path) { solidPng(96, 128, palette[Math.floorMod(path.hashCode(), palette.size)].rgb) }
        return Raw(200, "image/png", bytes)
    }

    // ---- statistics and reports ----

    private fun record(c: Call, store: (phone: String?) -> Unit): Raw {
        store(userOrNull(c)?.phone)
        return ok(null, "提交成功")
    }

    // ---- helpers ----

    private fun ok(data: Any?, msg: String = "success") = json(Resp(0, msg, data))

    private fun json(resp: Resp, status: Int = 200) = Raw(status, "application/json; charset=utf-8", gson.toJson(resp).toByteArray())

    private fun notFound() = Raw(404, "text/plain; charset=utf-8", "not found".toByteArray())

    private fun now() = System.currentTimeMillis()

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun solidPng(width: Int, height: Int, rgb: String): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val colour = Integer.parseInt(rgb.removePrefix("#"), 16)
        for (y in 0 until height) for (x in 0 until width) image.setRGB(x, y, colour)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    companion object {
        const val NO_QUOTA = -5401
        const val BANNED = -5430
        private const val COVER_WORKFLOW = "xhs_cover_workflow"
        private const val PARTNER_ID = "1600000000"
        private const val ALIPAY_APP_ID = "2021000000000000"
        private val META_KEYS = setOf("themeId", "subThemeId", "modelKey", "key_input_title", "len")
    }
}
