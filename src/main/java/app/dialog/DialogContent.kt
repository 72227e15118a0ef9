package app.dialog

/**
 * Text for WarnDialog; empty or null fields fall back to the layout's defaults.
 */
class DialogContent(
    var content: String,
    var title: String = "",
    var subtitle: String? = null,
    // 是否展示 tv_version（VIP 用户始终不展示）。
    var showVersion: Boolean = true,
    // 是否可取消（由 showAiCreateDialog 的参数决定，这里仅随内容一起传入）
    var cancelable: Boolean = true
)
