/*
 * Shows the result of a banned-word check, built from the match count WordChecker passes in, with
 * a single tv_ignore control that closes it.
 */
package app.dialog

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import com.renlevex.app.R

class ForbiddenWordDialog(
    mContext: Context,
    var count: Int
) : AlertDialog(mContext, R.style.DefDialogStyle) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_forbidden_word)
        val tvContent = findViewById<TextView>(R.id.tv_content)
        if (tvContent != null) {
            // A count of zero or below shows the no-match message instead of a count.
            if (count <= 0) {
                tvContent.text = "本次检测暂无违禁词"
            } else {
                val pre = "本篇笔记共有${count}个违禁词"
                val span = SpannableStringBuilder(pre + "(见红色标记处)")
                span.setSpan(
                    ForegroundColorSpan(Color.parseColor("#FF1919")),
                    pre.length,
                    pre.length + 8,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                tvContent.text = span
            }
        }
        val tvIgnore = findViewById<View>(R.id.tv_ignore)
        if (tvIgnore != null) {
            tvIgnore.setOnClickListener(this::dismissOnClick)
        }
    }

    private fun dismissOnClick(v: View) {
        dismiss()
    }


}
