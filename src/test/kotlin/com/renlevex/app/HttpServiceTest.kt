/*
 * Tests HttpService directly against Backend.server; each callback reply is stored in a local var
 * and the test waits until it is set. It covers the error reply on network failure and a cache
 * that serves a verified reply once the server stops. It also covers cache keys per parameter
 * value, a 40-character uppercase hex device id, the expired-token path (toast plus false on
 * NOTIFY_LOGIN), and form, JSON and multipart requests checked on the server side.
 */
package com.renlevex.app

import app.cache.AppConfig
import app.common.DeviceUtils
import app.manager.UserStore
import app.media.EventKeys
import com.jeremyliao.liveeventbus.LiveEventBus
import com.renlevex.app.activities.main.model.ItemInfoModel
import com.renlevex.app.activities.main.model.ItemParentModel
import com.renlevex.app.db.model.UserModel
import com.renlevex.app.manager.StatisticsModel
import com.renlevex.app.net.HttpService
import com.renlevex.app.net.IBaseResp
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

/** HttpService's rules, through the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class HttpServiceTest {

    private val server = Backend.server

    private fun fetchParents(): IBaseResp<List<ItemParentModel>> {
        // Null means the callback has not run yet; the wait ends once it assigns the reply.
        var resp: IBaseResp<List<ItemParentModel>>? = null
        HttpService.fetchItemParents { resp = it }
        idleUntil { resp != null }
        return resp!!
    }

    @Test
    fun networkErrorsAreRepliedAndNotCachedWhileVerifiedRepliesAreServedFromTheCache() {
        // Stopping before any fetch means nothing is cached, so the call must end in the network
        // error reply.
        server.stop()
        val failed = fetchParents()
        assertEquals(AppConfig.errorCodeNetwork, failed.code)
        assertEquals("网络或链接错误，请重试", failed.msg)
        assertNull(failed.data)

        server.start()
        // A code 0 reply here also shows the earlier failure was not cached in its place.
        val fetched = fetchParents()
        assertEquals(0, fetched.code)
        assertTrue(fetched.data!!.isNotEmpty())

        // with the server gone, the verified reply still comes, from the cache
        server.stop()
        // The restart sits in finally so later tests have a running server even if the assertion
        // fails.
        try {
            assertEquals(fetched.data!!.map { it.title }, fetchParents().data!!.map { it.title })
        } finally {
            server.start()
        }
    }

    @Test
    fun repliesAreCachedPerParameterValueAndTheDeviceIdIsHex() {
        fun infos(type: String): List<ItemInfoModel> {
            var resp: IBaseResp<List<ItemInfoModel>>? = null
            HttpService.fetchItemInfos("0", type) { resp = it }
            idleUntil { resp != null }
            return resp!!.data.orEmpty()
        }
        // Type "1" has six items; a cached reply reused for type "2" would wrongly return them
        // too.
        assertEquals(6, infos("1").size)
        assertEquals(0, infos("2").size) // not the cached reply for type 1
        // matches checks the whole string: exactly 40 characters, only digits and uppercase A–F.
        assertTrue(Regex("[0-9A-F]{40}").matches(DeviceUtils.deviceId(RuntimeEnvironment.getApplication())))
    }

    @Test
    fun anExpiredLoginToastsAndPostsTheLogout() {
        // A token the server does not know leads HttpService into the expired-login path.
        UserStore.saveUser(UserModel().apply { token = "no-such-token" })
        val posted = ArrayList<Boolean>()
        // observeForever collects posts without a lifecycle owner, so every value posted during
        // the call is recorded.
        LiveEventBus.get(EventKeys.NOTIFY_LOGIN, Boolean::class.java).observeForever { posted.add(it) }
        var result: Pair<Boolean, String?>? = null
        HttpService.checkVipStatus { ok, msg -> result = ok to msg }
        idleUntil { result != null }
        assertEquals(false, result!!.first)
        // Exactly one post, and it is false.
        assertEquals(listOf(false), posted)
        // The toast uses a custom layout from lib_base, so its text is read from tvMsg rather than
        // the toast's own text.
        val toast = ShadowToast.getLatestToast().view!!.findViewById<TextView>(com.selladex.lib_base.R.id.tvMsg)
        assertEquals("登录过期，请重新登录!", toast.text.toString())
    }

    @Test
    fun formJsonAndMultipartBodiesReachTheServer() {
        // form: the SMS code request and the sign-in with the code the stand-in issued
        var sent: Boolean? = null
        HttpService.sendSmsCode("86", "13800001111") { ok, _ -> sent = ok }
        idleUntil { sent != null }
        assertEquals(true, sent)
        var user: IBaseResp<UserModel>? = null
        // The code is the one the server recorded as last sent to this number, so sign-in uses a
        // real issued code.
        HttpService.loginWithSmsCode("13800001111", server.lastSmsCode("13800001111")!!) { user = it }
        idleUntil { user != null }
        assertEquals("13800001111", user!!.data!!.phone)
        assertNotNull(user!!.data!!.token)

        // JSON: a usage report
        var reported: IBaseResp<*>? = null
        HttpService.uploadStatistics(StatisticsModel(2).apply { content = "标题A" }) { reported = it }
        idleUntil { reported != null }
        // StatisticsModel(2) reaches the server with type "2", and single() requires exactly one
        // report.
        assertEquals("2", server.statistics().single().type)

        // multipart: a picture upload
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "cover.png").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        var uploaded: Pair<Boolean, String>? = null
        // The returned name is the key under which the server stored the bytes.
        HttpService.uploadFile(file) { ok, name -> uploaded = ok to name }
        idleUntil { uploaded != null }
        assertEquals(true, uploaded!!.first)
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), server.uploadedFile(uploaded!!.second))
    }
}
