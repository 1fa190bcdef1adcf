package com.renvivo.app.app

import android.app.Application
import com.blankj.utilcode.util.Utils
import com.hina.analytics.HinaCloudSDK
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.renvivo.app.app.viewmodel.AppViewModel
import com.renvivo.app.app.viewmodel.EventViewModel
import com.tencent.mmkv.MMKV

/** The app's start: storage, utilities and analytics, and the app-wide view models. */
class App : Application() {
    val appViewModel by lazy { AppViewModel() }
    val eventViewModel by lazy { EventViewModel() }

    override fun onCreate() {
        super.onCreate()
        instance = this
        MMKV.initialize(this)
        Utils.init(this)
        HinaCloudSDK.init(this)
        // The lists' pull-to-refresh header and load-more footer.
        SmartRefreshLayout.setDefaultRefreshHeaderCreator { context, _ -> ClassicsHeader(context) }
        SmartRefreshLayout.setDefaultRefreshFooterCreator { context, _ -> ClassicsFooter(context) }
    }

    companion object {
        lateinit var instance: App
    }
}

val app: App get() = App.instance

val appViewModel: AppViewModel get() = app.appViewModel

val eventViewModel: EventViewModel get() = app.eventViewModel

/** The app kind is a setting (system property "renvivo.app.type": "parent" or "teacher"). */
fun isParentApp(): Boolean = System.getProperty("renvivo.app.type", "teacher") == "parent"

/** The brand is a setting (system property "renvivo.app.brand": "palmbaby" or "renvivo"). */
fun isPalmBabyApp(): Boolean = System.getProperty("renvivo.app.brand", "renvivo") == "palmbaby"

/**
 * The stored answer to the mobile-data upload question: false uploads on mobile data at once, true
 * waits for wifi; null while the user has not chosen.
 */
var isCloudMobileDataTips: Boolean? = null
