package core.app.common.data

/**
 * The two local tabs of the notes page in front of the server's parents: 我的 (read from the local
 * store) and 全部 (the server answers every item for parent id "0"). Server parent ids start at 1.
 */
object RoleConstants {
    const val mineKey = "-1"
    const val allKey = "0"
    const val parentType = 0
}
