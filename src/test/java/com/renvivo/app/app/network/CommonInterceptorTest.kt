/*
 * Checks the headers the app's HTTP client adds and how http turns answers into callbacks, against
 * the stub backend. A small Retrofit interface gets stub routes answering "ok" or a 403 error.
 * Settings come from MMKV and system properties, are picked up again for each request, and the
 * properties are cleared after each test.
 */
package com.renvivo.app.app.network

import android.os.Looper
import com.blankj.utilcode.util.DeviceUtils
import com.hina.analytics.HinaCloudSDK
import com.renvivo.app.app.appViewModel
import com.renvivo.app.app.ext.http
import com.renvivo.app.data.model.bean.ApiResponse
import com.renvivo.app.stub.backend.ApiError
import com.renvivo.app.stub.backend.StubBackend
import com.renvivo.base.network.AppException
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.http.GET

@RunWith(RobolectricTestRunner::class)
class CommonInterceptorTest {
    /** Endpoints on the client that apiService is built from, answering as the test says. */
    interface Probe {
        @GET("probe")
        suspend fun probe(): ApiResponse<String>

        @GET("fails")
        suspend fun fails(): ApiResponse<String>
    }

    /**
     * Lazy, so the routes are registered and the interface built only when a test first uses
     * probe, after StubBackend.start.
     */
    private val probe by lazy {
        StubBackend.route("GET", "/probe") { "ok" }
        StubBackend.route("GET", "/fails") { throw ApiError(403, "no access") }
        apiService // built first, so both share its client
        NetworkApi.retrofit.create(Probe::class.java)
    }

    @After
    fun clearSettings() {
        // Cleared so a type or brand set in one test does not leak into the next, where the
        // defaults apply.
        System.clearProperty("renvivo.app.type")
        System.clearProperty("renvivo.app.brand")
    }

    @Test
    fun everyCallCarriesTheAppHeaders() {
        StubBackend.start()
        // The token is stored with its scheme, and the header carries it exactly as stored.
        MMKV.defaultMMKV().encode("token", "Bearer t-1")
        System.setProperty("renvivo.app.type", "parent")
        runBlocking { apiService.getCloudCollectionList(page = 1, perPage = 20) }
        val request = StubBackend.lastRequest!!
        // headers() returns every Authorization value, so a one-element list shows the token is
        // sent exactly once.
        assertEquals(listOf("Bearer t-1"), request.headers("Authorization"))
        assertEquals("zh_CN", request.header("Accept-Language"))
        assertEquals("6.22.0", request.header("Version"))
        // With type "parent" and no brand set, App-Type is 3 and Brand is 1.
        assertEquals("3", request.header("App-Type"))
        assertEquals("1", request.header("Brand"))
        assertEquals(HinaCloudSDK.getInstance().deviceUId, request.header("Device-Identity"))
        assertEquals(DeviceUtils.getModel(), request.header("Device-Name"))
        assertEquals(DeviceUtils.getManufacturer() + "/" + DeviceUtils.getModel(), request.header("Device-Model"))
        assertEquals("Android", request.header("OS"))

        // The teacher app of the palm baby brand, with a new token: read again for the next call.
        System.setProperty("renvivo.app.type", "teacher")
        System.setProperty("renvivo.app.brand", "palmbaby")
        MMKV.defaultMMKV().encode("token", "Bearer t-2")
        runBlocking { apiService.getCloudCollectionList(page = 1, perPage = 20) }
        // The new token is used at once, so it is read for each request rather than kept from the
        // first.
        assertEquals("Bearer t-2", StubBackend.lastRequest!!.header("Authorization"))
        // Type "teacher" maps to 1 and brand "palmbaby" to 2.
        assertEquals("1", StubBackend.lastRequest!!.header("App-Type"))
        assertEquals("2", StubBackend.lastRequest!!.header("Brand"))
    }

    @Test
    fun httpHandsDataOrTheServersErrorBack() {
        StubBackend.start()
        var data: String? = null
        val errors = mutableListOf<AppException>()
        // http returns before its request finishes, so both requests run together and results come
        // back only through the callbacks.
        appViewModel.http(request = { probe.probe() }, onSuccess = { data = it }, errorBlock = { errors += it })
        // The stub's ApiError(403, "no access") comes back through errorBlock as an AppException
        // with that code and message, and onSuccess is skipped, which the "ok" check below
        // confirms.
        appViewModel.http(request = { probe.fails() }, onSuccess = { data = "wrong" }, errorBlock = { errors += it })
        // Waits for both outcomes: data set by the first call and exactly one error from the
        // second.
        waitFor { data != null && errors.size == 1 }
        assertEquals("ok", data)
        assertEquals(403, errors[0].errorCode)
        assertEquals("no access", errors[0].errorMsg)
    }

    private fun waitFor(done: () -> Boolean) {
        // Polls for up to 10 seconds, idling the main looper so posted callbacks run; on timeout
        // it just returns and the assertions after it fail.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
