package app.cache

/**
 * 应用层全局配置常量。
 */
object AppConfig {

    /**
     * —— 环境管理 ——
     */

    /**
     * 环境类型
     */
    private val currentEnvType = Environment.PRO
    /**
     * isNotOfficialHost and buildDownloadPath compare against this host. The Java system property
     * renlevex.baseUrl, where set, points the app at another server (e.g. a stand-in on this
     * machine).
     */
    val baseUrl: String = System.getProperty("renlevex.baseUrl") ?: "https://www.app-host.example"



    /**
     * —— 静态网页路径（基于 baseUrl）——
     */
    val privacyUrl: String get() = "$baseUrl/privacy_android.html"
    val serviceUrl: String get() = "$baseUrl/service_xhy.html"
    val vipHelpUrl: String get() = "$baseUrl/vip_help.html"
    val sdkUrl: String get() = "$baseUrl/h5_android_sdk.html"
    val beianUrl: String get() = "https://beian.miit.gov.cn/"
    /**
     * 正文生成默认的子主题（不指定）
     */
    fun getSubThemeId(): Int = 0

    val profileUrl: String get() ="https://www.xiaohongshu.com/user/profile/example-user"

    /**
     * —— 通用错误码常量 ——
     */
    /**默认码 */
    val defaultCode = 0
    /**网络错误码常量**/
    val errorCodeNetwork:Int=-500

    /**网络超时错误码常量**/
    val errorCodeTimeout:Int=-300

    /**登录过期错误码常量*/
    val errorCodeAuth:Int=-5430



    /**
     * —— 环境类型 内部枚举 ——
     */
    enum class Environment(code: Int, text: String) {
        DEV(1, "测试环境"),
        PRO(2, "正式");
    }
}
