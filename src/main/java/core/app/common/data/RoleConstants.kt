package core.app.common.data

/**
 * The two local tabs of the notes page in front of the server's parents: 我的 (read from the local
 * store) and 全部 (for parent id "0" the server answers the items of every parent of the tabs' type,
 * parentType, the type of the role parents). Server parent ids start at 1.
 */
object RoleConstants {
    const val mineKey = "-1"
    const val allKey = "0"
    const val parentType = 1
}
