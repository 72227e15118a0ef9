/*
 * Lists feature kinds, each with an integer code that records store and a display label.
 */
package app.data

/**
 * 数据源类型
 */
enum class FeatureType(
    var code: Int,
    var label: String
) {
    OTHER(0, "其他"),
    DISSERT(1, "写邮件"),
    DESCRIBE(2, "写文案"),
    WRITE_JOB(3, "写作业"),
    SEARCH(4, "提问"),

    KEY_XHS_TITLE(11, "小红书标题"), //小红书标题生成
    KEY_XHS_CONTENT(12, "小红书正文"), //小红书正文内容生成
    KEY_WRITE(13, "学术"),
    KEY_WRITE_WARN(14, "违禁词检测"),
    /**
     * Codes here are negative, and both entries share a label, so labels cannot identify an entry.
     */
    KEY_CUSTOM(-1, "送会员"),
    KEY_CUSTOM_AI(-2, "送会员"),

    KEY_CHAT_USER1(15, "聊天-佳怡"),
    KEY_CHAT_USER2(16, "聊天-逍遥"),
    KEY_CHAT_USER3(17, "聊天-Alice"),

    KEY_AI_CREATE_GX(103, "key_ai_create_gx"),
    KEY_AI_CREATE_RE(101, "key_ai_create_re"),
    KEY_AI_CREATE_KX(102, "key_ai_create_kx"),
    ;

}
