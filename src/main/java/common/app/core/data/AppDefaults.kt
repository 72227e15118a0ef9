package common.app.core.data

import android.text.InputType

object AppDefaults {
    fun defaultInputMode(): Int = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
}
