package com.raldetia.your

import com.google.gson.JsonParser
import com.raldetia.your.model.auth.Auth
import com.raldetia.your.model.auth.AuthEvent
import com.raldetia.your.model.auth.BindEvent
import com.raldetia.your.net.Net
import com.raldetia.your.net.exception.ApiExceptionEvent
import com.raldetia.your.net.exception.ERROR
import com.raldetia.your.net.cookie.CookieManager
import com.raldetia.your.util.Base64
import com.raldetia.your.util.MiscUtils
import java.net.URLDecoder
import io.reactivex.rxjava3.core.Observable
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.mockwebserver.MockResponse
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/**
 * The API client against the tests' local server, which Net.HELPER.API_URL_PROPERTY points it at.
 */
class ApiTest : RobolectricTest() {
    private val events = mutableListOf<Any>()
    private val subscriber = object {
        @Subscribe fun onAuth(event: AuthEvent) { events.add(event) }
        @Subscribe fun onBind(event: BindEvent) { events.add(event) }
        @Subscribe fun onError(event: ApiExceptionEvent) { events.add(event) }
    }

    @Before
    fun register() {
        while (api.takeRequest(0, java.util.concurrent.TimeUnit.SECONDS) != null) Unit
        EventBus.getDefault().register(subscriber)
    }

    @After
    fun unregister() = EventBus.getDefault().unregister(subscriber)

    private fun reply(json: String, code: Int = 200) = api.enqueue(MockResponse().setResponseCode(code).setBody(json))

    private fun <T : Any> run(call: Observable<T>): Throwable? {
        var done = false
        var error: Throwable? = null
        call.subscribe({ done = true }, { error = it; done = true })
        waitFor { done }
        return error
    }

    @Test
    fun guestLoginStoresTheTokenLoadsTheUserAndSendsTheCommonHeaders() {
        reply("""{"code":0,"data":{"token":"t1"}}""")
        reply("""{"code":0,"data":{"userId":7,"email":"a@example.com","token":"t1","plan":{"quota":2,"usage":1048576}}}""")
        assertEquals(null, run(Auth.guestLogin()))
        assertTrue(Auth.isLogin)
        assertEquals(7L, Auth.user.userId)
        assertEquals("50.0%", Auth.user.plan!!.usagePercent())
        assertTrue(events.contains(AuthEvent(true)))

        val login = api.takeRequest()
        assertEquals("POST /login/guest", login.requestLine.substringBeforeLast(' '))
        assertTrue(login.getHeader("User-Agent")!!.endsWith(" OneClick/default/2.6.0/release/default"))
        val uaInfo = JsonParser.parseString(login.getHeader("UA-INFO")).asJsonObject
        assertEquals("22", uaInfo["O-B"].asString)
        val data = Base64.decode(uaInfo.getAsJsonObject("O-D")["rdata"].asString)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(AngApplication.getCachedRawAesKey(), "AES"), IvParameterSpec(data, 0, 16))
        val plain = JsonParser.parseString(String(cipher.doFinal(data, 16, data.size - 16))).asJsonObject
        assertTrue(plain["u"].asString.isNotEmpty())
        assertEquals("GET /user/info", api.takeRequest().requestLine.substringBeforeLast(' '))
    }

    @Test
    fun emailLoginAndBindPostTheFormAndSessionSurvivesARestart() {
        reply("""{"code":0,"data":{"token":"t2"}}""")
        reply("""{"code":0,"data":{"userId":8}}""")
        assertEquals(null, run(Auth.emailLogin("a@example.com", "pw")))
        assertEquals("email=a%40example.com&pwd=pw", api.takeRequest().body.readUtf8())
        api.takeRequest()
        reply("""{"code":0}""")
        reply("""{"code":0,"data":{"userId":8,"email":"a@example.com"}}""")
        assertEquals(null, run(Auth.bindEmail("a@example.com", "pw")))
        assertTrue(events.contains(BindEvent(true)))

        Auth.user = com.raldetia.your.model.user.User()
        Auth.validate()
        assertEquals(8L, Auth.user.userId)
        assertTrue(Auth.isLogin)
        Auth.logout()
        Auth.validate()
        assertFalse(Auth.isLogin)
        assertTrue(events.contains(AuthEvent(false)))
    }

    @Test
    fun theAssetKeywordReachesTheUserAgentInfo() {
        val source = AngApplication::class.java.getDeclaredField("aSource").apply { isAccessible = true }
        source.set(app, arrayOf("default", "kw1"))
        MiscUtils.sKw = ""
        assertEquals("kw1", MiscUtils.getKeyWord())
        val uaInfo = JsonParser.parseString(URLDecoder.decode(CookieManager.getUaInfoCookie(app), "UTF-8")).asJsonObject
        assertEquals("kw1" to "default", uaInfo["KW"].asString to uaInfo["SOURCE"].asString)
        MiscUtils.sKw = ""
    }

    @Test
    fun businessAndHttpErrorsPostApiExceptionEvents() {
        reply("""{"code":-1,"msg":"login first"}""")
        val notLogin = run(Net.ACTION.getUserInfo().compose(com.raldetia.your.net.exception.ApiExceptionTransformer()))
        assertTrue(notLogin is com.raldetia.your.net.exception.ApiException)
        reply("oops", 500)
        run(Auth.getUserInfo())
        waitFor { events.size == 3 }
        assertEquals(listOf(ApiExceptionEvent(ERROR.NOT_LOGIN, "login first"), AuthEvent(false), ApiExceptionEvent(ERROR.HTTP_ERROR, "网络错误")), events)
    }
}
