/*
 * Shows the loading icon together with a title given by the caller, in a fixed layout.
 */
package app.dialog

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.renlevex.app.R
import app.common.loadResource

/**
 * 显示 loading 动画 + 自定义 title 文案的 loading dialog。
 */
class LoadingTitleDialog(
    mContext: Context,
    private val title: String?
) : AlertDialog(mContext, R.style.DefDialogStyle) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_loading_title)
        findViewById<ImageView>(R.id.iv_loading)?.let {
            it.loadResource(R.mipmap.icon_loading)
        }
        // With a null or empty title, the tv_title view keeps the text from the layout, so callers
        // can pass null to keep the default.
        if (!title.isNullOrEmpty()) {
            findViewById<TextView>(R.id.tv_title).text = title
        }
    }
}
