package app.ui.menu

/**
 * Only title, count and onClick are kept; flag is accepted but never stored.
 */
class MenuItem(title: String = "", count: Int = -1, flag: Boolean = false, onClick: (() -> Unit)? = null) {
    val title = title
    val count = count
    val onClick = onClick
}
