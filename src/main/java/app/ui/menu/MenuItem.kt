/*
 * Holds a menu entry's title, icon resource id and optional click handler.
 */
package app.ui.menu

class MenuItem(title: String = "", iconRes: Int = -1, flag: Boolean = false, onClick: (() -> Unit)? = null) {
    val title = title
    val iconRes = iconRes
    val onClick = onClick
}
