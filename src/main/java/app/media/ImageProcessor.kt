/*
 * Downloads an image with a blocking OkHttp call, decodes it, optionally stamps a text watermark
 * near the lower-right corner, and writes it as a PNG file. downloadImage creates and keeps a
 * shared client on first use, then passes the decoded bitmap through addWatermark and saveBitmap.
 * Outcomes reach the caller through onComplete with the output path and a success flag; an empty
 * URL, a non-200 status or an exception reports false. Because the call blocks, callers run it off
 * the main thread.
 */
package app.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

/**
 * 图片处理工具。
 *
 * - [addWatermark]：为位图添加半透明底条 + 文字水印。
 * - [downloadImage]：根据配置调用 `OkHttpClient` 下载图片，可选加水印后写入本地。
 *
 * 下载相关采用 OkHttp 同步调用，需在子线程运行。
 */
object ImageProcessor {

    /** 下载使用的 OkHttpClient，首次下载时创建 */
    var httpClient: OkHttpClient? = null

    /**
     * 为位图添加文字水印并返回。
     *
     * @param bitmap 源位图（不会被原地修改）
     * @param watermark 水印文字，默认为应用署名
     * @param color 文字颜色，默认白色
     * @param size 文字字号（px）
     * @param margin 距右下角的水平/垂直边距
     */
    fun addWatermark(
        bitmap: Bitmap,
        watermark: String = "小黄鱼-示例工作室",
        color: Int = Color.WHITE,
        size: Float = 28f,
        margin: Int = 20
    ): Bitmap {
        // copy returns a new mutable bitmap, which the Canvas needs for drawing, so the source
        // bitmap stays unchanged.
        val mutableBitmap = bitmap.copy(bitmap.config, true)
        val canvas = Canvas(mutableBitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size
            this.color = color
        }
        val bounds = Rect()
        paint.getTextBounds(watermark, 0, watermark.length, bounds)

        // x puts the text's right edge margin px from the right, and y is the baseline margin px
        // above the bottom; a 1080 px wide image with 200 px wide text and margin 20 gives x =
        // 860.
        val x = (mutableBitmap.width - bounds.width()).toFloat() - margin
        val y = (mutableBitmap.height - margin).toFloat()

        // 半透明黑色背景，提升可读性
        paint.color = Color.argb(128, 0, 0, 0)
        // The backing box pads the text bounds by 5 px on each side, spanning from the top of the
        // text to 5 px below the baseline.
        canvas.drawRect(x - 5, y - bounds.height() - 5,
            x + bounds.width() + 5, y + 5, paint)

        paint.color = color
        canvas.drawText(watermark, x, y, paint)
        return mutableBitmap
    }

    /**
     * 下载图片并写入本地文件。
     */
    fun downloadImage(
        url: String,
        outputPath: String,
        addWatermark: Boolean = false,
        onComplete: ((String, Boolean) -> Unit)? = null
    ) {
        if (url.isEmpty()) {
            onComplete?.invoke(outputPath, false)
            return
        }

        // The first download stores its client in httpClient, so later calls reuse it unless a
        // caller has already set one.
        val client = httpClient ?: OkHttpClient().also { httpClient = it }
        val request = Request.Builder().url(url).build()

        try {
            client.newCall(request).execute().use { response ->
                val inputStream: InputStream? = response.body?.byteStream()

                // Only exactly 200 counts; other 2xx codes are failures. use closes the response.
                if (inputStream != null && response.code == 200) {
                    val bitmap = BitmapFactory.decodeStream(inputStream)
                    val finalBitmap = if (addWatermark) {
                        addWatermark(bitmap)
                    } else {
                        bitmap
                    }
                    saveBitmap(finalBitmap, outputPath, onComplete)
                } else {
                    onComplete?.invoke(outputPath, false)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            onComplete?.invoke(outputPath, false)
        }
    }

    /**
     * 将位图保存至本地。
     */
    fun saveBitmap(
        bitmap: Bitmap?,
        outputPath: String,
        onComplete: ((String, Boolean) -> Unit)?
    ) {
        if (bitmap == null) {
            onComplete?.invoke(outputPath, false)
            return
        }
        try {
            val file = File(outputPath)
            // 确保目录存在
            file.parentFile?.takeIf { !it.exists() }?.mkdirs()

            val out = FileOutputStream(file)
            // PNG is lossless, so the quality value is ignored; saved is the success flag compress
            // returns.
            val saved = bitmap.compress(Bitmap.CompressFormat.PNG, 80, out)
            out.flush()
            out.close()
            onComplete?.invoke(outputPath, saved)
        } catch (e: Exception) {
            e.printStackTrace()
            onComplete?.invoke(outputPath, false)
        }
    }
}
