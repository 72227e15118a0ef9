/*
 * Shows a layout chosen by the caller as a dialog, and loads the loading icon into its iv_loading
 * view when that layout has one; WarnDialog reuses it for its own layout.
 */
package app.dialog

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.widget.ImageView
import com.renlevex.app.R
import app.common.loadResource

open class LoadingDialog(
    mContext: Context,
    private val layoutId: Int
) : AlertDialog(mContext, R.style.DefDialogStyle){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)
        findViewById<ImageView>(R.id.iv_loading)?.let {
            it.loadResource(R.mipmap.icon_loading)
        }
    }
}
