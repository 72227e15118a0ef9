/*
 * Runs a three-mode screen for producing covers. Two modes take an image picked from the gallery,
 * copy it into the external cache, upload it, and send its download URL with the mode to a chat
 * endpoint. The third mode sends typed text to a cover-generation endpoint and may show a returned
 * image. The `mode` string is the shared state: setMode rewires the widgets, and onClick combines
 * it with whether the result panel is visible to decide if tv_ok starts a request or acts on a
 * result (copy the text, or save the image). Upload names are cached per local path and deleted on
 * the server in onDestroy. Usage counts are refetched after successful requests and on every
 * onStart to keep the hint line current.
 */
package com.renlevex.app.activities.aitools

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import app.common.loadUrl
import app.dialog.DialogContent
import app.manager.Navigator
import app.manager.UserStore
import app.media.DialogUtils
import app.media.ImageProcessor
import app.media.MediaStorage
import app.media.PermissionHelper
import app.media.TextHelper

import com.selladex.lib_base.utils.IKeepAll
import com.renlevex.app.R
import com.renlevex.app.activities.AppBaseActivity
import com.renlevex.app.activities.chat.model.ChatRespContent
import com.renlevex.app.net.HttpService

import java.io.File
import java.io.Serializable
import app.common.GsonUtil
import app.logging.DebugLog
import app.util.thread.postToIoThread
import app.util.thread.runOnMain

/**
 * Opened through start(), which puts a StartModel under "key_data". initView reads that model to
 * choose the starting mode.
 */
class AiToolsActivity2ForImg: AppBaseActivity(), View.OnClickListener {
    override fun getLayoutId(): Int =R.layout.activity_ai_tools2_for_img
    override fun getStatusBarColor(): Int = com.just.agentweb.R.color.white
    override fun initView() {
        findViewById<TextView>(R.id.tv_jiance)?.setOnClickListener(this)
        findViewById<TextView>(R.id.tv_youhua)?.setOnClickListener(this)
        findViewById<TextView>(R.id.tv_xuanti)?.setOnClickListener(this)
        findViewById<TextView>(R.id.iv_add_img)?.setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_show_img)?.setOnClickListener(this)
        findViewById<TextView>(R.id.tv_ok)?.setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_back_con)?.setOnClickListener(this)
        // A missing extra, or one that is not a StartModel, makes the `as?` cast yield null, so
        // mode keeps its default "1".
        mode = (intent.getSerializableExtra("key_data") as? StartModel)?.type ?: mode
        setMode(mode)
        updateHintText()
        refreshImagePreview()
    }
    /**
     * "1" and "2" are the image modes and "3" is the text mode. The same value is sent as "type"
     * in requestAiForImageUrl.
     */
    private var mode: String = "1"// 1 检测  2 优化  3选题
    /**
     * Empty until a pick is saved. It is kept across mode switches, so going back to an image mode
     * shows the same preview again.
     */
    private var imagePath: String = "" // 图片地址
    /**
     * Written only by generateCoverFromText. showSaveConfirm reads it.
     */
    private var imageUrl:String="" //远程图片地址
    /**
     * onActivityResult compares incoming results against this code.
     */
    private val requestCodePick = 2001

    /**
     * Hides tv_ok's related input views first, then shows only what the new mode needs. Image
     * modes restore the add/preview toggle through refreshImagePreview. Mode "3" leaves both image
     * views hidden and shows etView. Clearing the result on every switch stops one mode's result
     * from sitting under another mode's button. Any other string selects no tab, gets the "1"
     * label from resetResultView, and is handled as an image mode.
     */
    private fun setMode(newMode: String) {
        mode = newMode
        // 三个互斥选中
        findViewById<TextView>(R.id.tv_jiance)?.isSelected = false
        findViewById<TextView>(R.id.tv_youhua)?.isSelected = false
        findViewById<TextView>(R.id.tv_xuanti)?.isSelected = false
        resetResultView()//清除结果视图 设置未结果状态

        findViewById<TextView>(R.id.tv_ok)?.visibility=VISIBLE
        findViewById<TextView>(R.id.iv_add_img)?.visibility=GONE
        findViewById<ImageView>(R.id.iv_show_img)?.visibility=GONE
        findViewById<EditText>(R.id.etView)?.visibility=GONE


        when (mode) {
            "1" -> {
                findViewById<TextView>(R.id.tv_title)?.text = "请上传您的小红书封面"
                findViewById<TextView>(R.id.tv_jiance)?.isSelected =true
                refreshImagePreview()
                findViewById<TextView>(R.id.tv_result_title)?.text = "优化建议"
                // resetResultView has already given tv_ok this mode's label; it is set again here.
                findViewById<TextView>(R.id.tv_ok).text = "立即检测"
            }
            "2" -> {
                findViewById<TextView>(R.id.tv_title)?.text = "请上传您的小红书封面"
                findViewById<TextView>(R.id.tv_youhua)?.isSelected = true
                refreshImagePreview()
                findViewById<TextView>(R.id.tv_result_title)?.text = "优化建议"
                findViewById<TextView>(R.id.tv_ok).text = "立即优化"
            }
            "3" -> {
                findViewById<TextView>(R.id.tv_title)?.text = "请输入您的笔记内容（根据笔记内容帮您生成封面）"
                findViewById<TextView>(R.id.tv_xuanti)?.isSelected = true
                findViewById<EditText>(R.id.etView)?.visibility=VISIBLE
                findViewById<TextView>(R.id.tv_result_title)?.text = "设计方向"
                findViewById<TextView>(R.id.tv_ok).text = "立即生成"
            }
        }
        // The hint shows a different counter in text mode than in image mode, so it is rebuilt
        // after each switch.
        updateHintText()
    }

    private fun pickImage() {
        // The picker opens only from onGranted. A denial shows a toast and leaves imagePath
        // unchanged.
        PermissionHelper.requestStoragePermission(this, object : PermissionHelper.PermissionCallback {
            override fun onGranted() {
                val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                startActivityForResult(intent, requestCodePick)
            }

            override fun onDenied() {
                showToast("请开启存储权限")
            }
        })
    }

    /**
     * Results that are not RESULT_OK, or that carry no Intent, are ignored. Each pick is saved
     * under a new millisecond-based name. That gives it a new path key, so it misses
     * uploadedUrlCache and is uploaded again even if the same image is chosen twice.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && data != null) {
            val uri = data.data
            DebugLog.debug(logTag, "onActivityResult-》${uri}")
            if (requestCode == requestCodePick) {
                //文件路径
                var savePath = MediaStorage.getExternalCacheDirPath(this)+"/"+ System.currentTimeMillis() + ".png"
                //保存图片到本地目录
                MediaStorage.saveUriToFile(this, uri, savePath) { path ->
                    // 这里的 path 就是保存后的图片路径
                    if (path.isNullOrEmpty()){
                        showToast("获取图片失败")
                    }else{
                        imagePath = path
                    }
                    // The preview update is posted to the main thread. If the save fails, the old
                    // imagePath stays, so the preview keeps showing the previous image.
                    runOnMain {
                        refreshImagePreview()
                    }
                }
            }
        }
    }

    /**
     * Toggles between the add button and the preview based on whether a local image path has been
     * stored.
     */
    private fun refreshImagePreview() {
        if (imagePath.isEmpty()) {
            findViewById<TextView>(R.id.iv_add_img).visibility = VISIBLE
            findViewById<ImageView>(R.id.iv_show_img).visibility = GONE
        } else {
            findViewById<TextView>(R.id.iv_add_img).visibility = GONE
            findViewById<ImageView>(R.id.iv_show_img).visibility = VISIBLE

            findViewById<ImageView>(R.id.iv_show_img).loadUrl(imagePath)
        }
    }


    /**
     * Checks run in this order: local file, AI quota, then the blocking dialog, then the cache
     * lookup. For example, detecting an image in mode "1" and then optimizing the same pick in
     * mode "2" uploads only once. The second call finds the path in the cache and goes straight to
     * requestAiForImageUrl, which sends type "2".
     */
    private fun runImageAnalysis() {
        val path=imagePath
        val file = File(path)
        // Catches both "nothing picked yet" and a cache file that has since been removed.
        if (!file.exists()) {
            showToast("请先选择文件")
            return
        }

        // AI调用次数限制
        if (!UserStore.canUseAi()) {
            Navigator.showFreeLimitReached(this)
            return
        }

        val isDetect = (mode == "1")//检测 否则是优化
        val title = if (isDetect) "封面检测中" else "封面优化中"
        val message = if (isDetect) {
            "小黄鱼基于小红书最新规则，为您的封面做检测，仅供参考，具体以平台审核为准"
        } else {
            "小黄鱼基于上万条优质小红书封面，为您的笔记生成封面建议;仅供参考，具体以平台审核为准。"
        }
        // The dialog cannot be cancelled, so every later path must call dismissLoading. That
        // happens on upload failure, inside uploadFile for an oversized file, and in the chat
        // callback.
        showAiCreateDialog(false, DialogContent(message,title,cancelable = false))

        val cachedUrl = uploadedUrlCache[path]
        if (cachedUrl.isNullOrEmpty()) {
            // 需要先上传
            uploadFile(file) { success, url ->
                if (success) {
                    // Only successful uploads are stored here. A failure leaves no entry, so the
                    // next tap uploads again.
                    uploadedUrlCache[path] = url ?: ""
                    requestAiForImageUrl(url?:"")
                } else {
                    dismissLoading()
                }
            }
        } else {
            requestAiForImageUrl(cachedUrl)
        }
    }
    /**
     * Text mode is gated more strictly than image mode. It requires VIP, then checks the image
     * quota (canUseAiImg) rather than canUseAi.
     */
    private fun generateCoverFromText() {
        val text = findViewById<EditText>(R.id.etView).text.trim().toString()
        if (text.isEmpty()) {
            showToast("请先输入小红书正文")
            return
        }
        //判断权限
        if (!UserStore.isVip()) {
            showToast("该功能免费用户无法使用，请升级权益")
            return
        }
        if(!UserStore.canUseAiImg()){
            Navigator.showFreeLimitReached(this)
            return
        }

        showAiCreateDialog(false, DialogContent("小黄鱼基于上万条优质小红书封面，为您的笔记生成封面","封面优化中",cancelable = false))

        val body = hashMapOf(
            "text" to text
        )
        // Cleared before the request so that a failed or image-less response leaves nothing for
        // showSaveConfirm to save.
        imageUrl=""
        HttpService.createXhsCover(body) { msg, chatRespContent ->
            dismissLoading()
            if (chatRespContent == null) {
                showToast(msg)
            } else {
                DebugLog.debug(logTag, "json->" + GsonUtil.gson.toJson(chatRespContent))
                // showResultText hides iv_result, so it must run before the image is shown. In the
                // reverse order the new image would be hidden again.
                showResultText(chatRespContent.content)
                if (!chatRespContent.imgUrl.isNullOrEmpty()){
                    findViewById<ImageView>(R.id.iv_result).visibility=VISIBLE
                    findViewById<ImageView>(R.id.iv_result).loadUrl(chatRespContent.imgUrl!!)
                    imageUrl=chatRespContent.imgUrl ?: ""
                }
                // Runs only on success, so a failed request does not refresh the counters.
                fetchUsageInfo() // 更新可用次数
            }
        }
    }

    /**
     * Maps each local image path to the file name returned by the upload, not to the download URL.
     * runImageAnalysis fills this map and onDestroy drains it.
     */
    private val uploadedUrlCache: MutableMap<String, String> = HashMap()

    /**
     * Checks the size before any network call. An oversized file dismisses the dialog here and
     * never calls callback. On upload failure, callback(false, null) runs before the toast, and
     * the caller then dismisses the dialog.
     */
    private fun uploadFile(file: File, callback: (Boolean, String?) -> Unit) {
        // 判断文件大小是否超出上传上限
        if (file.length() >= 51916800L) {
            dismissLoading()
            showToast("最大支持上传50MB的文件")
            return
        }
        HttpService.uploadFile(file) { success, fileName ->
            // 成功后回调文件地址
            if (success && fileName.isNotEmpty()) {
                DebugLog.debug(logTag, "上传后的文件链接：$fileName")
                callback(true, fileName)
            } else {
                callback(false, null)
                showToast("文件上传失败;$fileName")
            }
        }
    }

    /**
     * The argument is the stored upload name. getDownloadUrl turns it into the URL sent as
     * "imgUrl", and "type" takes the mode as it is when the request is sent.
     */
    private fun requestAiForImageUrl(url: String) {
        val body = hashMapOf(
            "type" to mode,
            "imgUrl" to HttpService.getDownloadUrl(url),
        )
        HttpService.sendChatMessage(body) { msg, chatRespContent ->
            dismissLoading()
            if (chatRespContent == null) {
                showToast(msg)
            } else {
                showResultText(chatRespContent.content)
                // 次数刷新
                fetchUsageInfo()
            }
        }
    }

    /**
     * Sends a delete request for a non-empty name and skips empty ones.
     */
    private fun deleteUploadedFile(path: String?, fileName: String) {
        if (fileName.isNotEmpty()) {
            HttpService.deleteFile(fileName)
        }
    }


    private fun isTextMode()=mode=="3"
    /**
     * View.isShown is true only when ll_result and all of its ancestors are visible and attached.
     * onClick treats this as "a result exists".
     */
    private fun isResultShown(): Boolean {
        val ll = findViewById<LinearLayout>(R.id.ll_result)
        return ll?.isShown == true
    }

    /**
     * In image modes a disclaimer is appended to the text. tv_ok is then relabelled so that the
     * next tap copies (image modes) or saves (text mode). iv_result is hidden each time, and
     * generateCoverFromText re-shows it afterwards if an image came back.
     */
    private fun showResultText(text: String?) {

        val isTextMode=isTextMode()


        // 结果设置
        var outText = text.toString()
        if (!isTextMode){
            outText+=" \n\n 检测结果仅供参考，具体以平台审核为准"
        }

        findViewById<LinearLayout>(R.id.ll_result).visibility= VISIBLE
        findViewById<TextView>(R.id.tv_result)?.text=outText
        findViewById<TextView>(R.id.tv_ok)?.text = if (!isTextMode) "复制" else "保存到相册"
        findViewById<ImageView>(R.id.iv_result)?.visibility=GONE
    }
    /**
     * Hides the result panel and restores the action label for the current mode. The copy branch,
     * the back button and setMode use this to return to the input state.
     */
    private fun resetResultView() {
        findViewById<LinearLayout>(R.id.ll_result).visibility=GONE
        findViewById<TextView>(R.id.tv_ok)?.text = when (mode) { "2" -> "立即优化"; "3" -> "立即生成"; else -> "立即检测" }
    }

    /**
     * For VIP users the hint appears only in mode "3", showing today's image count. Non-VIP users
     * always see it, with the image count in mode "3" and the chat count otherwise. Negative
     * counts are shown as 0.
     */
    private fun updateHintText() {

        val isTextMode=isTextMode()

        val isVip = UserStore.isVip()
        // VIP 仅在文本模式显示今日剩余次数
        if(isVip){
            if (isTextMode){
                findViewById<TextView>(R.id.tv_hint).visibility= VISIBLE
                findViewById<TextView>(R.id.tv_hint).text="今日剩余使用"+UserStore.getAiImgCount()+"次"
            }else{
                findViewById<TextView>(R.id.tv_hint).visibility= GONE
            }
            return
        }
        findViewById<TextView>(R.id.tv_hint).visibility= VISIBLE
        val remain = if (isTextMode()) UserStore.getAiImgCount() else UserStore.getAiChatCount()
        val prefix = "您当前剩余"
        val suffix = "次，"
        val join = "升级会员随心用"
        val head = "$prefix${if (remain >= 0) remain else 0}$suffix"
        val tip = "$head$join >"
        // 设置嵌入点击文本 tip
        val sb = SpannableStringBuilder(tip)
        // The span starts right after head and ends 2 characters past join, covering the " >"
        // tail. Example with remain 3: head is 5+1+2 = 8 characters and join is 7, so the span
        // runs from 8 to 17, which is the full length of tip.
        val start = head.length
        val end = start + join.length + 2
        sb.setSpan(object : ClickableSpan() {
            override fun onClick(widget: android.view.View) {
                Navigator.openVip(
                    this@AiToolsActivity2ForImg
                )
            }
        }, start, end, android.text.Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        // 设置颜色
        sb.setSpan(ForegroundColorSpan(Color.parseColor("#EB3F4A")), start, end, android.text.Spannable.SPAN_INCLUSIVE_INCLUSIVE)

        findViewById<TextView>(R.id.tv_hint).text=sb
        // Without LinkMovementMethod, the ClickableSpan would not receive taps.
        findViewById<TextView>(R.id.tv_hint).movementMethod=(LinkMovementMethod.getInstance())
    }
    /**
     * Both callback values are ignored. The hint is rebuilt from whatever UserStore returns once
     * the call completes, whatever its outcome.
     */
    private fun fetchUsageInfo() {
        HttpService.checkVipStatus { changed, msg ->
            // 无论是否是VIP 都需要更新 次数提示文本
            updateHintText()
        }
    }



    /**
     * tv_ok covers four cases, decided by whether a result is shown and whether the mode is text.
     * For example, in mode "1" after a result, one tap copies tv_result (including the disclaimer)
     * and resets the view, and the next tap starts a new analysis.
     */
    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.tv_jiance -> setMode("1")
            R.id.tv_youhua -> setMode("2")
            R.id.tv_xuanti -> setMode("3")
            R.id.iv_add_img, R.id.iv_show_img -> pickImage()
            R.id.tv_ok -> {
                // 判断结果视图是否展示
                if (isResultShown()){
                    if (isTextMode()){
                        showSaveConfirm()
                    }else{
                        val text = findViewById<TextView>(R.id.tv_result)?.text?.trim().toString()
                        resetResultView()
                        TextHelper.copyToClipboard(this,text)
                    }
                }else{
                    if (isTextMode()){
                        generateCoverFromText()
                    }else{
                        runImageAnalysis()
                    }
                }
            }
            // Only hides the result. The typed text and the picked image stay in place.
            R.id.iv_back_con-> resetResultView()
        }
    }

    /**
     * The steps run in order: confirm dialog, storage permission, loading, download on the IO
     * thread into the pictures directory under a millisecond-based name, then back on the main
     * thread. If the download fails, the loading indicator is dismissed and no toast is shown.
     */
    private fun showSaveConfirm() {
        if (imageUrl.isNotEmpty()) {
            DialogUtils.showConfirmDialog(this, "是否将图片保存到相册?", callback = object : DialogUtils.DialogCallback {
                override fun onOk(dialog: Dialog?, input: String?, extra: Any?) {
                    dialog?.dismiss()
                    requestStoragePermission {
                        showLoading()
                        postToIoThread {
                            // 调用方法保存图片
                            val path =
                                MediaStorage.getPicturesDir() + System.currentTimeMillis() + ".png"
                            ImageProcessor.downloadImage(imageUrl, path,true) { savedPath, success ->
                                DebugLog.debug(logTag, "保存结果：${success};path=${savedPath}")
                                runOnMain {
                                    dismissLoading()
                                    if (success) {
                                        //通知相册更新
                                        sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(File(savedPath))))
                                        showToast("保存成功;路径：${savedPath}")
                                    }
                                }
                            }
                        }
                    }
                }
                })
        } else {
            showToast("未找到图片，保存失败")
        }
    }
    /**
     * Wraps PermissionHelper so callers pass only the granted action. A denial shows a toast and
     * never calls callback.
     */
    private fun requestStoragePermission(callback: () -> Unit) {
        PermissionHelper.requestStoragePermission(this, object : PermissionHelper.PermissionCallback {
            override fun onGranted() {
                callback()
            }
            override fun onDenied() {
                showToast("请开启存储权限")
            }
        })
    }


    // 释放文件事件
    override fun onDestroy() {
        super.onDestroy()
        // Sends one delete request for each upload name cached during this activity's lifetime.
        uploadedUrlCache.forEach { (path, url) ->  deleteUploadedFile(path, url) }
    }

    override fun onStart() {
        super.onStart()
        // Refreshing on every start also updates the hint after returning from the VIP screen
        // opened by the hint's span.
        fetchUsageInfo()
    }


    /**
     * type is expected to be "1", "2" or "3". It is passed through the Intent as a Serializable.
     */
    class StartModel(var type:String): Serializable, IKeepAll

    companion object{

        /**
         * Wraps the model under "key_data", which initView reads back.
         */
        fun start(
            mContext: Context,
            model: StartModel
        ) {
            val intent = Intent(mContext, AiToolsActivity2ForImg::class.java)
            intent.putExtra("key_data", model)
            mContext.startActivity(intent)
        }

    }
}
