package com.renvivo.app.app.base

import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.viewbinding.ViewBinding
import com.hina.analytics.HinaCloudSDK
import com.kingja.loadsir.core.LoadService
import com.renvivo.base.viewmodel.BaseViewModel
import org.json.JSONObject

/**
 * Base of the screens: makes the view model and binding named by the type arguments, copies the
 * intent's extras into the screen's @JvmField fields, then calls initView and createObserver. Each
 * resume is reported as a page view with [getPageCustomProperties].
 */
abstract class BaseActivity<VM : BaseViewModel, VB : ViewBinding> : AppCompatActivity() {
    lateinit var mViewModel: VM
    lateinit var mBind: VB
    lateinit var loadSir: LoadService<Any>

    abstract fun initView(savedInstanceState: Bundle?)

    open fun createObserver() {}

    /** Analytics properties of this page. */
    open fun getPageCustomProperties(): JSONObject? = null

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val types = typeArguments(this, BaseActivity::class.java)
        mViewModel = ViewModelProvider(this).get(types[0] as Class<VM>)
        mBind = (types[1] as Class<*>).getMethod("inflate", LayoutInflater::class.java).invoke(null, layoutInflater) as VB
        setContentView(mBind.root)
        injectExtras(this, BaseActivity::class.java, intent.extras)
        initView(savedInstanceState)
        createObserver()
    }

    override fun onResume() {
        super.onResume()
        HinaCloudSDK.getInstance()?.trackViewScreen(javaClass.name, getPageCustomProperties())
    }
}
