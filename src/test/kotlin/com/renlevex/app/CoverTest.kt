/*
 * Walks the picture cover tools on AiToolsActivity2ForImg. An all-white 90×120 PNG is returned as
 * the result of the ACTION_PICK request and checked, and its uploaded bytes are compared with
 * Backend.server's copy. Generation is then refused to a free user and retried after makeVip and a
 * stop/restart cycle. The generated picture is saved through a confirm dialog, and the path in the
 * toast is checked on disk. Last, start with a StartModel opens the activity with its matching tab
 * selected.
 */
package com.renlevex.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.renlevex.app.activities.aitools.AiToolsActivity2ForImg
import com.renlevex.app.activities.main.fragments.HomeFragment
import org.junit.Assert.assertArrayEquals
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
import java.time.Duration
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class CoverTest {

    /** J10: cover tools — a picked cover checked by the stand-in, generation refused to a free user, then made and saved for a VIP. */
    @Test
    fun coverCheckedThenGeneratedAndSavedForVip() {
        val app = RuntimeEnvironment.getApplication()
        // Storage permissions are granted before any step, so picking and saving run without a
        // permission request in between.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val phone = "13800000902"
        val main = openMain()
        logIn(phone)
        main.showTab<HomeFragment>(0).findViewById<View>(R.id.bt_chat).performClick()
        val controller = Robolectric.buildActivity(AiToolsActivity2ForImg::class.java, shadowOf(main).nextStartedActivity).setup()
        val tools = controller.get()
        val root = tools.window.decorView
        val loop = shadowOf(Looper.getMainLooper())
        // Advances the main looper one second so work the new activity posted runs before any view
        // is tapped.
        loop.idleFor(Duration.ofSeconds(1))

        // Every pixel is 0xFFFFFF, giving brightness 255 and a ratio of 90/120 = 0.75; these are
        // the values the result text is asserted to contain.
        val image = BufferedImage(90, 120, BufferedImage.TYPE_INT_RGB).apply { for (x in 0 until 90) for (y in 0 until 120) setRGB(x, y, 0xFFFFFF) }
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        val picked = File(app.cacheDir, "cover.png").apply { writeBytes(png) }
        tap(root, "+ 上传封面")
        // The tap only starts a request for a result; the test takes that pending request and
        // answers it with receiveResult, passing the cached file's Uri.
        val pick = shadowOf(tools).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(tools).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        idleUntil { tools.findViewById<View>(R.id.iv_show_img).isShown }
        tap(root, "立即检测")
        val result = tools.findViewById<TextView>(R.id.tv_result)
        idleUntil { result.isShown }
        assertTrue(result.text.startsWith("封面检测结果：\n· 尺寸：90×120，宽高比 0.75（小红书推荐 3:4，即 0.75），符合"))
        assertTrue(result.text.contains("· 亮度：255/255，偏亮") && result.text.contains("综合评分：65/100"))
        // uploadedUrlCache is private, so it is read by reflection; single() requires that the one
        // check produced exactly one upload.
        @Suppress("UNCHECKED_CAST")
        val uploaded = AiToolsActivity2ForImg::class.java.getDeclaredField("uploadedUrlCache").apply { isAccessible = true }.get(tools) as Map<String, String>
        // Byte equality with the server's stored file shows the picked image was uploaded
        // unchanged.
        assertArrayEquals(png, Backend.server.uploadedFile(uploaded.values.single()))

        tap(root, "封面生成")
        val text = tools.findViewById<TextView>(R.id.etView)
        text.text = "周末露营装备清单，新手必看"
        tap(root, "立即生成")
        assertEquals("该功能免费用户无法使用，请升级权益", latestToast())

        // The VIP expiry is one day ahead, 86,400,000 ms after the current time.
        Backend.server.makeVip(phone, System.currentTimeMillis() + 86_400_000L)
        controller.pause().stop().restart().resume() // back from the VIP page: onStart refreshes the user
        // The remaining-uses label shows the refreshed VIP user has reached the screen; generating
        // before it appears would hit the free-user refusal again.
        idleUntil { findText(root, "今日剩余使用1次") != null }
        tap(root, "立即生成")
        idleUntil { result.isShown }
        assertTrue(result.text.contains("主标题「周末露营装备清单」"))
        assertTrue(tools.findViewById<View>(R.id.iv_result).isShown)
        tap(root, "保存到相册")
        // Saving asks for confirmation first; tv_ok in the latest dialog goes ahead.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_ok).performClick()
        idleUntil { latestToast()?.startsWith("保存成功") == true }
        // The file path is the toast text after 路径：, and a non-zero length shows a real file was
        // written there.
        val saved = File(latestToast()!!.substringAfter("路径："))
        assertTrue(saved.length() > 0)

        AiToolsActivity2ForImg.start(tools, AiToolsActivity2ForImg.StartModel("3")) // opens in the asked mode
        // start only queues an intent on tools, so the activity is built from that intent to
        // inspect its selected tab.
        val opened = Robolectric.buildActivity(AiToolsActivity2ForImg::class.java, shadowOf(tools).nextStartedActivity).setup().get()
        assertTrue(opened.findViewById<View>(R.id.tv_xuanti).isSelected)
    }
}
