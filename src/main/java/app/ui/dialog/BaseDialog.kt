/*
 * Open Dialog subclass whose theme resource defaults to 0 when omitted.
 */
package app.ui.dialog

import android.app.Dialog
import android.content.Context

open class BaseDialog(mContext: Context,themeResId: Int = 0) :Dialog(mContext,themeResId) {
}
