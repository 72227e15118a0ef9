package app.ui.menu

class MenuItem(title: String = "", count: Int = -1, flag: Boolean = false, onClick: (() -> Unit)? = null) {
    val title = title
    val count = count
    val onClick = onClick
}
