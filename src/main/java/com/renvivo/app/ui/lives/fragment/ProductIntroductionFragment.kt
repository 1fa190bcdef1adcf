/*
 * Shows a static introduction image chosen by whether the build is the parent app, and reports a
 * view event when lazy loading runs. It also supplies analytics page properties built from the
 * localized product-introduction tab title.
 */
package com.renvivo.app.ui.lives.fragment

import android.os.Bundle
import com.renvivo.app.R
import com.renvivo.app.app.base.BaseFragment
import com.renvivo.app.app.event.EventReport
import com.renvivo.app.app.isParentApp
import com.renvivo.app.app.utils.HinaDataUtils
import com.renvivo.app.databinding.FragmentSunshineBabyProductIntroductionBinding
import com.renvivo.base.viewmodel.BaseViewModel
import com.bumptech.glide.Glide
import org.json.JSONObject

//产品介绍
class ProductIntroductionFragment : BaseFragment<BaseViewModel, FragmentSunshineBabyProductIntroductionBinding>() {
    companion object {
        fun newInstance(): ProductIntroductionFragment {
            return ProductIntroductionFragment()
        }
    }
    override fun initView(savedInstanceState: Bundle?) {
        if (isParentApp())
            // Parent builds load one image into ivEmpty; every other build loads the teacher image
            // into the same view.
            Glide.with(this).load("https://files.example/public/app/babyonline/parents.png").into(mBind.ivEmpty)
        else Glide.with(this).load("https://files.example/public/app/babyonline/teacher.png")
            .into(mBind.ivEmpty)
    }

    override fun lazyLoadData() {
        // Sent here rather than in initView, so it fires whenever BaseFragment calls lazyLoadData.
        EventReport.BBZX_TOCOFF_BRIEF_VIEW.report()
    }

    /**
     * Left empty because this page reads no view-model state.
     */
    override fun createObserver() {
    }

    override fun getPageCustomProperties(): JSONObject? {
        val title = getString(R.string.sunshine_baby_tab_text_product_introduction)
        // The same title string is passed as both property arguments.
        return HinaDataUtils.getProperties(title, title)
    }
}
