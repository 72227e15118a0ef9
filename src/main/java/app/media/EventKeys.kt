package app.media

/**
 * LiveEventBus keys. Callers name the same event in several ways; every name of one event gives
 * the same key, so its posters and observers meet.
 */
object EventKeys {
    // 登录状态变化（Boolean）
    private const val LOGIN_STATE = "event_login_state"
    // 支付结果（Boolean）
    private const val PAY_RESULT = "event_pay_result"
    // 切换首页 tab（Int 下标）
    private const val SELECT_TAB = "event_select_tab"
    // 账号注销（Int 用户 id）
    private const val USER_REMOVED = "event_user_removed"
    // 工具箱历史记录变化（Boolean）
    private const val HISTORY_CHANGED = "event_history_changed"
    // 当前选中的笔记角色变化（Boolean）
    private const val ROLE_CHANGED = "event_role_changed"
    // 笔记角色下的内容变化（Boolean）
    private const val ROLE_ITEMS_CHANGED = "event_role_items_changed"

    const val NOTIFY_LOGIN = LOGIN_STATE
    const val NOTIFY_ROLE_CONTENT = ROLE_CHANGED
    const val NOTIFY_USER_REMOVED = USER_REMOVED
    const val USER_LOGOUT = USER_REMOVED
    const val REQUEST_SELECT_TAB = SELECT_TAB

    val loginStatus = LOGIN_STATE
    val roleChanged = ROLE_CHANGED
    val refresh = ROLE_ITEMS_CHANGED

    object loginState {
        fun key() = LOGIN_STATE
    }

    fun loginSuccessKey() = LOGIN_STATE
    fun payResultKey() = PAY_RESULT
    fun selectTabKey() = SELECT_TAB
    fun historyChanged() = HISTORY_CHANGED
    fun historyRefreshKey() = HISTORY_CHANGED
    fun refreshPostKey() = ROLE_CHANGED
    fun roleChangeKey() = ROLE_CHANGED
    fun getItemChangedKey() = ROLE_ITEMS_CHANGED
    fun refreshObserveKey() = ROLE_ITEMS_CHANGED
}
