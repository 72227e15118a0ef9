/*
 * Sells membership goods: it lists them, lets the user pick one, asks for a no-refund
 * confirmation, and then starts WeChat Pay or Alipay depending on which payload the order call
 * returns. A time-limited discount read from UserStore.vipSale decides how prices are shown. With
 * status 0 it shows a claim area. With status 1 it runs a one-second countdown through handler
 * messages tagged countdownWhat, and rows show subTitle with a struck-through title. Payment
 * success travels as a Boolean on LiveEventBus under payResultKey: the Alipay path posts it, and
 * observeLiveEvents reacts by rechecking VIP status and then the sale. loadGoods uses mViewModel,
 * which initData assigns, so initData has to run before initView.
 */
package com.renlevex.app.activities.mine

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.Message
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import common.app.core.pay.channel.alipay.PayResult
import com.alipay.sdk.app.PayTask
import com.jeremyliao.liveeventbus.LiveEventBus
import com.selladex.lib_base.widgets.recycler.BaseViewHolder
import com.selladex.lib_base.widgets.recycler.SimpleBaseAdapter
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.renlevex.app.R
import com.renlevex.app.activities.AppBaseActivity
import com.renlevex.app.activities.mine.model.PayModel
import com.renlevex.app.activities.web.WebModel
import com.renlevex.app.db.model.GoodModel
import com.renlevex.app.net.HttpService
import app.cache.AppConfig
import app.core.AppManager
import app.manager.ConfigManager
import app.manager.Navigator
import app.manager.UserStore
import app.media.DialogUtils
import app.media.EventKeys
import app.logging.DebugLog
import app.util.thread.postToIoThread
import app.util.thread.runOnMain

/**
 * 会员
 */
class VipActivity : AppBaseActivity(), View.OnClickListener {
    /**
     * Assigned only in initData; any use before that throws UninitializedPropertyAccessException.
     */
    private lateinit var mViewModel: VipViewModel
    private var adapter: SimpleBaseAdapter<GoodModel>? = null

    /**
     * Backing list for the adapter, changed in place so the adapter sees every change; each item's
     * selected flag is the single current choice used by the pay button.
     */
    private val goods = arrayListOf<GoodModel>()

    // 优惠倒计时消息标识
    private val countdownWhat = 30001
    /**
     * Checked by the countdown Runnable before it reposts itself; it is set true when a chain
     * starts and false once the window has run out.
     */
    private var countingDown = false
    /**
     * Length of the discount window, counted from vipSale.applyTime; initView replaces it when the
     * config's url field parses as a Long. The default is 3,600,000 ms.
     */
    var vipDurationMillis = 1 * 60 * 60 * 1000L // 默认1小时

    /**
     * 格式化倒计时时间（示例：00:00:10）
     * @param millis 剩余毫秒数
     * @return 格式化后的时间字符串
     */
    private fun formatDuration(millis: Long): String {
        // Example: 3,725,000 ms gives 1 hour, 125,000 ms left giving 2 minutes, and 5,000 ms
        // giving 5 seconds, so "01:02:05". Hours do not wrap, so 90,000,000 ms prints "25:00:00".
        val hours = millis / (1000 * 60 * 60)
        val minutes = (millis % (1000 * 60 * 60)) / (1000 * 60)
        val seconds = (millis % (1000 * 60)) / 1000
        return String.format("%02d:%02d:%02d", hours, minutes, seconds)
    }

    /**
     * 获取优惠剩余时间
     */
    private fun getRemainingTime(): Long {
        // With the default window and an applyTime 600,000 ms ago, 3,600,000 − 600,000 = 3,000,000
        // ms remains. A null applyTime counts as 0, which makes the elapsed time huge and the
        // result −1. A result of exactly 0 also becomes −1, so callers test for <= 0.
        val sale = UserStore.vipSale
        if (sale != null) {
            val currentTime = System.currentTimeMillis()
            val applyTime: Long = sale.applyTime ?: 0
            val remaining = vipDurationMillis - (currentTime - applyTime)

            return if (remaining > 0) remaining else -1
        } else
            return -1
    }

    private fun resetPrivacyCheck() { // 重置隐私协议勾选状态
        findViewById<CheckBox>(R.id.cbPrivacy)?.isChecked = false
    }

    /**
     * 初始化商品列表
     */
    private fun initGoodsList() {
        // holder.setClickListener routes taps on a whole row to the onClick override below, which
        // updates the selection.
        adapter = SimpleBaseAdapter(
            this, R.layout.item_pay_good, goods,
            object : SimpleBaseAdapter.AdapterListener<GoodModel> {
                override fun onViewCreated(holder: BaseViewHolder<GoodModel>) {
                    super.onViewCreated(holder)
                    holder.setClickListener(holder.itemView) // 设置点击事件
                }

                override fun onBind(
                    holder: BaseViewHolder<GoodModel>,
                    good: GoodModel,
                    position: Int
                ) {
                    holder.itemView.isSelected = good.selected

                    // Checked on every bind, so calling notifyDataSetChanged after the sale state
                    // changes switches all rows between normal and discounted prices.
                    val isVip = isVipActive()

                    holder.findView<TextView>(R.id.tv_price)?.let {
                        it.text = if (isVip) good.subTitle else good.title // 特惠时显示副标题，否则显示标题
                    }
                    holder.findView<TextView>(R.id.tv_old_price)?.let {
                        if (isVip) {
                            it.visibility = View.VISIBLE
                            // The flag stays set on a recycled view; rows without the offer hide
                            // this view instead.
                            it.paint.flags =
                                it.paint.flags or Paint.STRIKE_THRU_TEXT_FLAG // 添加删除线（原价通常有删除线）
                            it.text = good.title
                        } else {
                            it.visibility = View.GONE // 非特惠时隐藏原价
                        }
                    }
                    holder.findView<TextView>(R.id.tv_desc)?.let {
                        it.text = good.description
                    }
                    // Marks the item that was selected when the list loaded, not the current
                    // choice: tapping another row moves selected, but defSelected stays where it
                    // was.
                    holder.findView<View>(R.id.iv_select)?.let {
                        it.visibility =
                            if (good.defSelected) View.VISIBLE else View.GONE // 仅默认选中的商品显示该标记
                    }
                }

                override fun onClick(holder: BaseViewHolder<GoodModel>, good: GoodModel, view: View) {
                    super.onClick(holder, good, view)
                    goods.forEach {
                        it.selected = it == good // 单选逻辑（只能选一个）
                    }
                    // A full refresh is needed so the row that was selected before also loses its
                    // highlight.
                    adapter?.notifyDataSetChanged() // 刷新列表状态
                }

                override fun onLongClick(
                    holder: BaseViewHolder<GoodModel>,
                    good: GoodModel,
                    view: View
                ): Boolean {
                    return super.onLongClick(holder, good, view)
                }
            }
        )
        findViewById<RecyclerView>(R.id.rv_goods).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_goods).adapter = adapter // 绑定适配器
    }

    /**
     * 设置帮助/客服联系链接（带点击跳转）
     */
    private fun setupHelpLink() {
        // The clickable and coloured spans cover the 6 appended characters, starting at the
        // trimmed original length. With a 10-character original they cover 10 to 16. Calling this
        // again would append a second suffix after the first.
        findViewById<TextView>(R.id.tv_help)?.let { textView ->
            // 构建可点击的文本（显示“联系客服>>”，点击跳转到客服页面）
            val spannableString =
                SpannableStringBuilder("${textView.text.trim()}联系客服>>")
            spannableString.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    Navigator.openCustomerService(this@VipActivity)
                }
            }, textView.text.trim().length, textView.text.trim().length + 6,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE)

            // 设置“联系客服>>”的样式（金黄色）
            spannableString.setSpan(
                ForegroundColorSpan(Color.parseColor("#FFD663")),
                textView.text.trim().length, textView.text.trim().length + 6,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )

            // 设置文本和点击行为
            textView.text = spannableString
            // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
            textView.movementMethod = LinkMovementMethod.getInstance()
        }
    }

    /**
     * 观察支付结果事件
     */
    private fun observeLiveEvents() {
        // Bound to this activity's lifecycle. Every event dismisses the loading dialog, but only
        // true triggers the VIP recheck.
        LiveEventBus.get(EventKeys.payResultKey(), Boolean::class.java)
            .observe(this) { isOk ->
                dismissLoading() // 关闭加载框
                if (isOk) {
                    showToast("支付成功")
                    // Both callback arguments are ignored; requestVipInfo then reloads the sale
                    // and redraws the discount state.
                    HttpService.checkVipStatus { _, _ -> // 支付成功后更新VIP状态
                        requestVipInfo()
                    }
                }
            }
    }

    /**
     * 判断当前是否处于特惠状态（非VIP且已领取优惠）
     * @return 是否处于特惠状态
     */
    private fun isVipActive(): Boolean {
        // Does not look at the remaining time, so an expired status-1 sale still counts as active
        // until vipSale is fetched again.
        return !UserStore.isVip() &&
                UserStore.vipSale?.status == 1 // 特惠状态
    }

    /**
     * 加载商品列表
     */
    private fun loadGoods() {
        // The default choice is made before sorting, so "first" means first in the returned order,
        // not the cheapest. Example: [B at 30, A at 10] with nothing selected marks B as selected
        // and defSelected, and then the sort gives [A, B].
        showLoading()
        mViewModel.loadGoods(this) {
            dismissLoading()
            goods.clear()
            it?.let { goods.addAll(it) } // 添加返回的商品列表

            // 如果没有默认选中项，默认选中第一个
            if (goods.find { it.selected } == null) {
                goods.getOrNull(0)?.selected = true
            }
            // 记录默认选中状态
            goods.forEach {
                it.defSelected = it.selected
            }
            // 按价格排序（从低到高）
            if (goods.size > 1) {
                // compareValues puts a null price before any non-null one.
                goods.sortWith { o1, o2 -> compareValues(o1.currentPrice, o2.currentPrice) }
            }
            adapter?.notifyDataSetChanged() // 刷新列表
        }
    }

    /**
     * 请求VIP信息（从服务器获取最新数据）
     */
    private fun requestVipInfo() {
        // The callback ignores its argument; refreshSaleState reads UserStore.vipSale itself.
        HttpService.fetchVipSale(callback = {
            refreshSaleState() // 根据VIP信息更新UI
        })
    }

    /**
     * 根据VIP信息更新UI（显示优惠、VIP时间、倒计时等）
     */
    private fun refreshSaleState(refetchExpired: Boolean = true) {
        // Each call starts with the claim area hidden. refetchExpired limits an expired status-1
        // sale to one extra fetch: the follow-up call passes false, so a sale that is still
        // expired stops there instead of fetching again and again.
        findViewById<FrameLayout>(R.id.fl_vip_sale).visibility = View.GONE // 默认隐藏优惠区域
        UserStore.vipSale?.let { vipSale ->
            if (vipSale.status == 0) { // 未领取优惠
                findViewById<FrameLayout>(R.id.fl_vip_sale).visibility = View.VISIBLE
                // 点击优惠区域：领取优惠
                findViewById<FrameLayout>(R.id.v_vip_sale).setOnClickListener {
                    claimDiscount() // 调用领取优惠方法
                }
            } else if (vipSale.status == 1) {  // 已领取优惠，开始倒计时
                findViewById<TextView>(R.id.tv_vip_time).visibility = View.VISIBLE

                // 若优惠已过期，重新获取VIP信息（只再取一次）
                if (getRemainingTime() <= 0) {
                    if (refetchExpired) HttpService.fetchVipSale(callback = {
                        refreshSaleState(false)
                    })
                    return
                }
                // 更新倒计时文本
                findViewById<TextView>(R.id.tv_vip_time).text =
                    "首单优惠10元，倒计时结束${formatDuration(getRemainingTime())}"
                // Rebinds the rows so prices switch to subTitle and the struck-through title.
                adapter?.notifyDataSetChanged() // 刷新列表（更新价格显示）

                // This Runnable reposts itself through the handler every second while countingDown
                // is true. A call to refreshSaleState with status 1 replaces the running chain.
                val countdown = object : Runnable {
                    override fun run() {
                        // When the window runs out during the countdown, the chain stops and the
                        // sale is fetched again. The follow-up refresh uses the default true, so
                        // it may fetch once more.
                        if (getRemainingTime() <= 0) { // 倒计时结束，重新获取VIP信息
                            countingDown = false
                            HttpService.fetchVipSale(callback = {
                                refreshSaleState()
                            })
                            return
                        }
                        // 更新倒计时文本
                        findViewById<TextView>(R.id.tv_vip_time).text =
                            "首单优惠10元，倒计时结束${formatDuration(getRemainingTime())}"
                        // 继续倒计时
                        if (countingDown) {
                            // Message.obtain with a Runnable makes the handler run this Runnable;
                            // the what tag lets removeMessages cancel the pending tick.
                            val msg = Message.obtain(handler, this)
                            msg.what = countdownWhat
                            handler.sendMessageDelayed(msg, 1000)
                        }
                    }
                }
                // Clears any earlier chain so that only one countdown ticks, and sets the flag
                // before the first post so the first tick reposts.
                handler.removeMessages(countdownWhat)
                val msg = Message.obtain(handler, countdown)
                msg.what = countdownWhat
                countingDown = true
                handler.sendMessageDelayed(msg, 1000)
            } else {
                // Any other status hides the timer and rebinds the rows to normal prices; the
                // claim area was already hidden above.
                findViewById<TextView>(R.id.tv_vip_time).visibility = View.GONE
                adapter?.notifyDataSetChanged()
            }
        }


    }

    /**
     * 虚拟商品支付确认框
     * @param goodModel 选中的商品
     * @param payType 支付类型
     */
    private fun showVirtualGoodsConfirm(goodModel: GoodModel, payType: String) {
        val message = "本产品为虚拟商品，由于虚拟产品的性质和特征，" +
                "购买后不支持退货、换货，是否确认购买?"
        DialogUtils.showConfirmDialog(this, message, ok = "确认购买",
            callback = object : DialogUtils.DialogCallback {
                override fun onOk(dialog: Dialog?, type: String?, tag: Any?) {
                    dialog?.dismiss()
                    showLoading() // 显示加载框
                    // If both payloads are present, WeChat wins. On the launch paths the loading
                    // dialog stays open; it is closed by the failure branches, by the
                    // payment-result event, or by onStart.
                    mViewModel.payOrder(goodModel.id.toString(), payType) {
                        if (it != null) { // 处理支付返回结果
                            if (it.wxPayModel != null) { // 微信支付
                                launchWxPay(it)
                            } else if (!it.zfbPayModel.isNullOrEmpty()) { // 支付宝支付
                                launchZfbPay(it)
                            } else {
                                dismissLoading()
                                showToast("支付请求失败,信息缺失")
                            }
                        } else {
                            dismissLoading()
                        }
                    }
                }

                override fun onCancelBtn(dialog: Dialog?, tag: Any?) {
                    super.onCancelBtn(dialog, tag)

                }
            })
    }

    /**
     * 确认购买（调用虚拟商品支付确认框）
     * @param model 选中的商品
     */
    private fun confirmPurchase(model: GoodModel) {
        // payType is always "0". The channel is chosen afterwards by which field of the returned
        // PayModel is filled.
        showVirtualGoodsConfirm(model, "0")
    }

    /**
     * 领取VIP优惠
     */
    private fun claimDiscount() {
        showWaitDialog("领取优惠中...")
        HttpService.claimVipSale {
            dismissLoading() // 关闭加载框
            if (it.isOk()) {
                findViewById<FrameLayout>(R.id.fl_vip_sale).visibility = View.GONE // 隐藏优惠区域
                showToast("优惠已领取，快去使用吧!")
                refreshSaleState()
            } else {
                showToast("优惠领取失败")
            }
        }
    }

    /**
     * 检查隐私协议勾选状态并购买
     * @param model 选中的商品
     */
    private fun checkPrivacyAndBuy(model: GoodModel) {
        // 判断隐私协议是否勾选（cbPrivacy是隐私协议勾选框）
        if (!findViewById<CheckBox>(R.id.cbPrivacy).isChecked) {
            // Stops before any dialog or network call when the agreement box is unchecked;
            // resetPrivacyCheck clears the box on every initView.
            showToast("请先阅读并同意小黄鱼付费协议")
            return
        }
        confirmPurchase(model) // 调用确认购买
    }

    /**
     * 微信支付
     * @param payModel 支付参数（微信支付需要的数据）
     */
    private fun launchWxPay(payModel: PayModel) {
        val appId = AppManager.wxAppId

        // A new API object is created for each payment. If the app is missing, the user gets a
        // toast and nothing is sent.
        val wxApi: IWXAPI = WXAPIFactory.createWXAPI(this, appId, false)
        if (!wxApi.isWXAppInstalled) { // 检查微信是否安装
            dismissLoading()
            showToast("请安装微信")
            return
        }
        payModel.wxPayModel?.let { wxPayModel ->
            // 构建微信支付请求参数
            val payReq = PayReq()
            payReq.appId = appId
            payReq.partnerId = wxPayModel.partnerId // 商户号
            payReq.prepayId = wxPayModel.prepayId // 预支付ID
            payReq.nonceStr = wxPayModel.nonceStr // 随机字符串
            payReq.timeStamp = wxPayModel.timestamp
            // The fixed package value and the RSA sign type sent with the request must match how
            // the server produced sign.
            payReq.packageValue = "Sign=WXPay" // 固定值
            payReq.signType = "RSA" // 签名类型
            payReq.sign = wxPayModel.sign
            wxApi.sendReq(payReq) // 跳转微信支付
        }
    }

    /**
     * 支付宝支付
     * @param payModel 支付参数（支付宝支付需要的字符串）
     */
    private fun launchZfbPay(payModel: PayModel) {
        val payString = payModel.zfbPayModel ?: ""
        if (payString.isEmpty()) {
            dismissLoading()
            return
        }
        // payV2 blocks until the Alipay flow ends, so it runs on the IO thread, and the result is
        // handled back on the main thread.
        postToIoThread {
            // 支付宝支付需在子线程执行
            val payTask = PayTask(this)
            val result = payTask.payV2(payString, true) // 调起支付宝支付
            DebugLog.debug(TAG, "toZfbPay----》$result")
            val payResult = PayResult(result) // 解析支付结果
            runOnMain {
                // 处理支付结果
                when (payResult.resultStatus) {
                    "9000" -> { // 支付成功
                        showToast("支付成功")
                        LiveEventBus.get(EventKeys.payResultKey(), Boolean::class.java)
                            .post(true) // 发送支付成功事件
                    }
                    else -> {
                        dismissLoading()
                        showToast("支付宝支付失败，请重试;${payResult.resultStatus}") // 显示支付失败
                    }
                }
            }
        }
    }

    /**
     * 数据初始化
     */
    override fun initData() {
        super.initData()
        // AndroidViewModelFactory gives the ViewModel the application, and the provider keeps the
        // same instance across configuration changes.
        mViewModel = ViewModelProvider(
            this, ViewModelProvider.AndroidViewModelFactory(
                application
            )
        ).get(VipViewModel::class.java)
    }

    /**
     * 初始化视图
     */
    override fun initView() {
        // Builds the adapter before loading, so the load callback's adapter?.notifyDataSetChanged
        // has a target.
        initGoodsList() // 初始化商品列表
        loadGoods() // 加载商品数据
        // 注册点击事件
        findViewById<ImageView>(R.id.iv_close).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_pay).setOnClickListener(this)
        findViewById<TextView>(R.id.tvService).setOnClickListener(this)

        // 初始化数据和状态
        requestVipInfo() // 请求VIP信息
        resetPrivacyCheck() // 重置隐私勾选
        setupHelpLink() // 设置帮助链接
        observeLiveEvents() // 观察支付事件

        // 从配置中获取VIP信息（如时长）
        val vipConfig = ConfigManager.findConfig("key_vip_info_android")
        // The config value holds literal "\n" sequences that are turned into real line breaks. Its
        // url field is reused as the discount length in ms, and a non-numeric url keeps the
        // default.
        vipConfig?.let {
            findViewById<TextView>(R.id.tv_vip_info).text =
                vipConfig.value.replace("\\n", "\n")
            vipConfig.url.toLongOrNull()?.let {
                vipDurationMillis = it // 设置优惠倒计时时长
            }
        }
    }

    /**
     * 点击事件分发
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_pay -> {
                // Falls back to the first item when nothing is selected; an empty list ends with a
                // toast.
                val model = goods.find { it.selected } ?: goods.getOrNull(0) //默认选中第一个
                if (model == null) {
                    showToast("无可购买的商品")
                    return
                }
                checkPrivacyAndBuy(model)// 检查隐私并购买
            }
            R.id.tvService -> { // 跳转到H5页面（付费协议）
                val webPayUrl =
                    WebModel(
                        AppConfig.vipHelpUrl,
                        "付费协议"
                    )
                Navigator.openWeb(this, webPayUrl)
            }
            R.id.iv_close -> { // 关闭页面
                finish()
            }
        }
    }

    override fun onRestart() {
        DebugLog.debug(TAG, "----->onRestart")
        super.onRestart()
    }

    override fun onStart() {
        DebugLog.debug(TAG, "----->onStart")
        super.onStart()
        // Closes any loading dialog left open when the user comes back from the WeChat or Alipay
        // app without a result event.
        dismissLoading()
    }

    /**
     * 获取布局ID
     */
    override fun getLayoutId() = R.layout.activity_vip

    /**
     * 获取状态栏颜色
     */
    override fun getStatusBarColor(): Int {
        return R.color.status_bar_8
    }

    /**
     * 启动入口
     */
    companion object Launcher {
        private const val TAG = "MyDebug_VipActivity"

        // 启动方法：传入上下文，启动VipActivity
        fun start(mContext: Context) {
            // Starting from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK on Android, and
            // this intent does not add it.
            val intent = Intent(mContext, VipActivity::class.java)
            mContext.startActivity(intent)
        }
    }
}
