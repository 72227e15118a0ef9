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
) : AlertDialog(mContext, 2131689712) {

    /**
     * Same layout flow as LoadingDialog, with an extra title line.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(2131427414)
        findViewById<ImageView>(R.id.iv_loading)?.let {
            it.loadResource(2131492894)
        }
        if (!title.isNullOrEmpty()) {
            // Unlike iv_loading, tv_title has no null check, so the layout must contain it when a
            // title is given.
            findViewById<TextView>(R.id.tv_title).text = title
        }
    }
}
