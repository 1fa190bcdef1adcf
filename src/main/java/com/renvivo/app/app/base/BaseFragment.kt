package com.renvivo.app.app.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewbinding.ViewBinding
import com.hina.analytics.HinaCloudSDK
import com.renvivo.base.viewmodel.BaseViewModel
import org.json.JSONObject

/**
 * Base of the pages: makes the view model and binding named by the type arguments, calls initView
 * and createObserver once the view exists, and lazyLoadData on the first resume. Each resume is
 * reported as a page view with [getPageCustomProperties].
 */
abstract class BaseFragment<VM : BaseViewModel, VB : ViewBinding> : Fragment() {
    lateinit var mViewModel: VM
    lateinit var mBind: VB
    private var loaded = false

    abstract fun initView(savedInstanceState: Bundle?)

    open fun lazyLoadData() {}

    open fun createObserver() {}

    /** Analytics properties of this page. */
    open fun getPageCustomProperties(): JSONObject? = null

    @Suppress("UNCHECKED_CAST")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val types = typeArguments(this, BaseFragment::class.java)
        mViewModel = ViewModelProvider(this).get(types[0] as Class<VM>)
        mBind = (types[1] as Class<*>).getMethod(
            "inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.javaPrimitiveType
        ).invoke(null, inflater, container, false) as VB
        return mBind.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(savedInstanceState)
        createObserver()
    }

    override fun onResume() {
        super.onResume()
        if (!loaded) {
            loaded = true
            lazyLoadData()
        }
        HinaCloudSDK.getInstance()?.trackViewScreen(javaClass.name, getPageCustomProperties())
    }
}
