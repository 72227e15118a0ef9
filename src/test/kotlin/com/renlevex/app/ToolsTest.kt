/*
 * Robolectric test of the 运营工具箱 screen covering banned-word marking, text extraction and image
 * saving from a shared note link. serveNote runs a local HTTP server whose page carries og:title,
 * og:description and two og:image tags. The test wraps the page's URL in chat-like text, and one
 * etView input is reused across all three tabs.
 */
package com.renlevex.app

import android.Manifest
import android.os.Environment
import android.os.Looper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import app.check.WordChecker
import app.manager.UserStore
import com.renlevex.app.activities.aitools.AiToolsActivity
import com.renlevex.app.activities.main.fragments.HomeFragment
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class ToolsTest {

    /** A shared note page with its og tags and two images, served on 127.0.0.1. */
    private fun serveNote(): String {
        // Port 0 lets the system pick a free port, which is read back to build base.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${http.address.port}"
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val html = """<html><head><title>note</title><meta property="og:title" content="夏日清爽妆容"><meta property="og:description" content="三步搞定不脱妆">
            <meta property="og:image" content="$base/1.png"><meta property="og:image" content="$base/2.png"></head><body></body></html>""".toByteArray()
        http.createContext("/") { ex ->
            val body = if (ex.requestURI.path.endsWith(".png")) png else html
            // The exact body length is sent before writing, and closing the stream ends the
            // exchange.
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        http.start()
        return "$base/note.html"
    }

    /** J9: 运营工具箱 — banned words marked, a note's text extracted and its images saved. */
    @Test
    fun toolboxChecksWordsAndExtractsTextAndImages() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The URL sits inside surrounding text, so both extraction tabs must find it within the
        // pasted string.
        val link = "看看这篇 ${serveNote()} 复制打开"
        val main = openMain()
        logIn("13800000901")
        tap(main.showTab<HomeFragment>(0), "运营工具箱")
        val tools = Robolectric.buildActivity(AiToolsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val root = tools.window.decorView
        val loop = shadowOf(Looper.getMainLooper())
        val input = tools.findViewById<TextView>(R.id.etView)

        tap(root, "违禁检测")
        input.text = "这是全网最好的面霜，加微信领取"
        tap(root, "立即检测")
        loop.idleFor(Duration.ofSeconds(3))
        val text = input.text as Spanned
        // The coloured spans are sorted by start, so the list gives the marked words in text
        // order.
        assertEquals(listOf("最好", "加微信"), text.getSpans(0, text.length, ForegroundColorSpan::class.java)
            .sortedBy { text.getSpanStart(it) }.map { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) })
        assertTrue(visibleTexts(ShadowDialog.getLatestDialog().window!!.decorView).any { it.startsWith("本篇笔记共有2个违禁词") })
        ShadowDialog.getLatestDialog().dismiss()
        var done = false
        // Calls checkText directly on the already-marked text and asserts that its callback runs.
        WordChecker.checkText(tools, input) { done = true }
        loop.idleFor(Duration.ofSeconds(3))
        assertTrue(done)
        ShadowDialog.getLatestDialog().dismiss()

        tap(root, "文案提取")
        input.text = link
        tap(root, "立即提取")
        val result = tools.findViewById<TextView>(R.id.tv_result)
        idleUntil { result.isShown && UserStore.getAiWarnCount() == 2 }
        assertEquals("夏日清爽妆容\n三步搞定不脱妆", result.text.toString().trim())

        tap(root, "图片提取")
        input.text = link
        tap(root, "去水印并保存至相册")
        // Waits for the first toast starting with 已获取, then checks its full text: two og:image
        // tags should give two saved images.
        idleUntil { latestToast()?.startsWith("已获取") == true }
        assertEquals("已获取2个图片并保存到图库", latestToast())
        val saved = File(Environment.getExternalStorageDirectory(), "Pictures/小黄鱼").listFiles()!!
        // Only non-empty .png files in Pictures/小黄鱼 are counted, so empty or differently named
        // files would not satisfy the check.
        assertEquals(2, saved.count { it.name.endsWith(".png") && it.length() > 0 })
    }
}
