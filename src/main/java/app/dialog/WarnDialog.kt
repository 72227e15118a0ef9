/*
 * Fills the warn layout from a DialogContent after the LoadingDialog parent has set that layout
 * and its loading icon; with a null info, none of the text views are filled.
 */
package app.dialog

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.manager.UserStore
import app.media.TextHelper
import com.renlevex.app.R

class WarnDialog(
    mContext: Context,
    var info: DialogContent?
) : LoadingDialog(mContext, R.layout.dialog_warn) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A blank content or title leaves the layout's text in place; an empty subtitle hides
        // tv_warn.
        info?.apply {
            if (!content.isNullOrBlank()) {
                findViewById<TextView>(R.id.tv_content)?.text = content
            }
            if (!title.isNullOrBlank()) {
                findViewById<TextView>(R.id.tv_name)?.text = title
            }
            if (subtitle.isNullOrEmpty()) {
                findViewById<TextView>(R.id.tv_warn)?.visibility = View.GONE
            }
        }
        // 按 showVersion 决定是否展示；VIP 用户不展示
        val tvVersion = findViewById<TextView>(R.id.tv_version)


        if (tvVersion != null) {
            // tv_version shows the remaining-count text only when showVersion is true and the user
            // is not VIP; every other case, including a null info, hides it.
            if (info?.showVersion == true) {
                if (UserStore.isVip()) {
                    tvVersion.visibility = View.GONE
                } else {
                    tvVersion.visibility = View.VISIBLE
                    tvVersion.text = TextHelper.formatRemainingText()
                }
            } else {
                tvVersion.visibility = View.GONE
            }
        }
    }

}
