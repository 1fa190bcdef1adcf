/*
 * Adds a fixed set of client headers to each request passing through this OkHttp interceptor:
 * stored token, locale, version, app and brand codes, and device identity. It keeps no state and
 * reads each value fresh per request.
 */
package com.renvivo.app.app.network.interceptor

import com.renvivo.app.app.isPalmBabyApp
import com.renvivo.app.app.isParentApp
import com.renvivo.app.app.utils.getMmkvString
import com.blankj.utilcode.util.DeviceUtils
import com.hina.analytics.HinaCloudSDK
import okhttp3.Interceptor
import okhttp3.Response

class CommonInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // addHeader appends rather than replaces, so a header already set upstream is sent twice.
        return chain.proceed(
            chain.request().newBuilder()
                .addHeader("Authorization", getMmkvString("token"))
                .addHeader("Accept-Language", "zh_CN")
                .addHeader("Version", "6.22.0")
                .addHeader("Bid", "")
                .addHeader("App-Type", if (isParentApp()) "3" else "1")
                .addHeader("Device-Identity", HinaCloudSDK.getInstance()?.getDeviceUId() ?: "unknown")
                .addHeader("Device-Name", DeviceUtils.getModel())
                .addHeader("Device-Model", DeviceUtils.getManufacturer()+"/" + DeviceUtils.getModel())
                .addHeader("OS", "Android")
                .addHeader("Brand", if (isPalmBabyApp()) "2" else "1")
                .build()
        )
    }
}
