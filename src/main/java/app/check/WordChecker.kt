package app.check

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import app.dialog.ForbiddenWordDialog
import app.dialog.LoadingDialog
import app.manager.ConfigManager
import app.manager.UserStore
import app.media.MatchInfo
import app.media.TextHelper
import com.blankj.utilcode.util.NetworkUtils
import com.renlevex.app.R
import com.renlevex.app.net.HttpService
import com.renlevex.app.net.IBaseResp
import kotlin.math.max
import app.common.ToastUtil
import app.logging.DebugLog

/**
 * Text checking against the configured warn words, plus the quota call that consumes one warn
 * count for non-VIP users.
 */
object WordChecker {
    /**
     * 非 VIP 时请求服务端，成功后调用 UserStore.consumeWarnCount() 并回调 onDone；
     * 失败只打日志，不回调。
     * VIP 直接返回（不请求，也不回调）。
     */
    fun consumeWarnCount(onDone: (() -> Unit)?) {
        if (UserStore.isVip()) {
            return
        }
        HttpService.minusWarnCount(object : (IBaseResp<*>?) -> Unit {
            override fun invoke(resp: IBaseResp<*>?) {
                // A null response counts as failure, so onDone only runs after the server reports
                // success.
                if (resp?.isOk() != true) {
                    DebugLog.debug("MyDebug", "minusUserInfo---->失败;" + resp?.msg)
                } else {
                    UserStore.consumeWarnCount()
                    onDone?.invoke()
                }
            }
        })
    }


    fun highlightBannedWords(view: TextView, list: List<MatchInfo>) {
        // An empty match list leaves the text and its existing spans untouched.
        if (list.isEmpty()) return
        // Copying view.text keeps any spans already on it; the red spans are added on top of them.
        val spannable = SpannableStringBuilder(view.text)
        for (info in list) {
            spannable.setSpan(
                ForegroundColorSpan(Color.parseColor("#FF1919")),
                info.startIndex,
                info.endIndex,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        view.text = spannable
    }

    /**
     * With no network, onDone runs at once and no check happens; blank text returns without
     * calling onDone. Otherwise onDone runs once the result is shown.
     */
    fun checkText(activity: Activity, textView: TextView, onDone: (() -> Unit)? = null) {
        if (!NetworkUtils.isConnected()) {
            ToastUtil.showShort(activity, "当前无网络,请检查网络")
            onDone?.invoke()
            return
        }
        // Matching uses textView.text itself, so match indices are offsets into the shown text;
        // the trimmed text only decides whether there is anything to check.
        val text = textView.text.trim().toString()
        if (text.isEmpty()) return

        // 检测期间展示 loading 弹窗
        val dialog = LoadingDialog(activity, R.layout.dialog_loading)
        dialog.show() // 开始检测动画

        val t1 = System.currentTimeMillis()
        val list: List<MatchInfo> = TextHelper.collectMatches(
            ConfigManager.loadWarnWords(),
            textView.text.toString()
        )
        val t2 = System.currentTimeMillis()
        //  计算时间，计算时间不到3s，再延迟一会儿
        val timeDiff = t2 - t1
        // Pads the loading time up to 3000 ms, e.g. 400 ms of matching gives a 2600 ms delay;
        // slower matching gives zero delay.
        val sleepTime = max(0L, 3000 - timeDiff)
        // 动画至少展示 3s，结束后展示结果
        textView.postDelayed({ showResult(dialog, textView, list, activity); onDone?.invoke() }, sleepTime)
    }

    private fun showResult(
        dialog: LoadingDialog,
        textView: TextView,
        list: List<MatchInfo>,
        activity: Activity
    ) {
        dialog.dismiss()
        highlightBannedWords(textView, list)

        val resultDialog = ForbiddenWordDialog(activity, list.size)
        resultDialog.setOnDismissListener { ignoreDismiss(it) }
        resultDialog.show()
    }

    private fun ignoreDismiss(dialog: DialogInterface) {
    }
}
