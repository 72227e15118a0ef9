package core.host.app.data

import com.renlevex.app.widgets.CusInputLayout.InputConfig

/**
 * The two local parents of the 小红书 title/body screen (爆款仿写 and 标题优化/正文优化) and the
 * input fields each one asks for, in title mode and in body mode.
 */
object ThemeCatalog {

    class Category(val id: String, val conditions: List<InputConfig>?)

    fun imitateThemeId(): String = "local_imitate"

    fun optimizeThemeId(): String = "local_optimize"

    fun themeType(): Int = 0

    fun titleCategories(): List<Category> = listOf(
        Category(imitateThemeId(), listOf(
            InputConfig(key = "key_ref_title", title = "参考爆款标题", hint = "粘贴一个想仿写的爆款标题"),
            InputConfig(key = "key_topic", title = "笔记主题", hint = "例如：秋冬通勤穿搭")
        )),
        Category(optimizeThemeId(), listOf(
            InputConfig(key = "key_old_title", title = "原标题", hint = "输入需要优化的标题")
        ))
    )

    fun bodyCategories(): List<Category> = listOf(
        Category(imitateThemeId(), listOf(
            InputConfig(key = "key_ref_content", title = "参考爆款正文", hint = "粘贴一篇想仿写的爆款正文", minHeight = 300),
            InputConfig(key = "key_topic", title = "笔记主题", hint = "例如：周末露营装备清单")
        )),
        Category(optimizeThemeId(), listOf(
            InputConfig(key = "key_old_content", title = "原正文", hint = "输入需要优化的正文", minHeight = 300)
        ))
    )
}
