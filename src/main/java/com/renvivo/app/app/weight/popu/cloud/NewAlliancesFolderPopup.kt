/*
 * Shows a bottom-sliding popup that collects a folder name and a non-empty visible range of
 * authorizers, then passes both to onPositive. When the view is created, filterData trims
 * mRequired and deep-copies it into mSelectAuthorizers, which is the starting selection shown in
 * tvVisible. Tapping tvVisible opens AlliancesFolderVisiblePopup, and its callback replaces
 * mSelectAuthorizers and refreshes the label and the OK button. OK fires only when both the name
 * and the selection are non-empty.
 */
package com.renvivo.app.app.weight.popu.cloud

import android.content.Context
import android.view.View
import android.view.animation.Animation
import androidx.core.widget.addTextChangedListener
import com.renvivo.app.R
import com.renvivo.app.app.ext.schoolId
import com.renvivo.app.data.model.bean.cloud.Authorizer
import com.renvivo.app.databinding.PopupCloudNewFolderBinding
import com.renvivo.base.ext.util.setOnClick
import com.blankj.utilcode.util.CloneUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.KeyboardUtils
import razerdp.basepopup.BasePopupWindow
import razerdp.util.animation.AnimationHelper
import razerdp.util.animation.TranslationConfig

/**
 * A caller-supplied mRequired list is edited in place by filterData and then the property is
 * replaced by a new filtered list, so callers should not reuse the list they pass in.
 */
class NewAlliancesFolderPopup(
    private val context: Context,
    private val authorizers: List<Authorizer>? = null,
    private var mRequired: MutableList<Authorizer>? = null,
    private val onPositive: ((String, List<Authorizer>?) -> Unit)? = null
) : BasePopupWindow(context) {


    //记录可见范围(未进入可见范围页面之前使用)
    var mSelectAuthorizers: MutableList<Authorizer>? = null

    /**
     * Assigned at the end of onViewCreated; dismiss reads it to hide the keyboard.
     */
    private lateinit var mBinding: PopupCloudNewFolderBinding

    init {
        setContentView(R.layout.popup_cloud_new_folder)
        setBackPressEnable(true)
        setOutSideDismiss(true)
        setOverlayNavigationBar(true)
        setOverlayMask(true)
        setKeyboardAdaptive(true)
        //键盘弹出时的适配模式
        setKeyboardAdaptionMode(R.id.tvVisible, FLAG_KEYBOARD_ALIGN_TO_VIEW or FLAG_KEYBOARD_ANIMATE_ALIGN)
    }


    override fun onCreateShowAnimation(w: Int, h: Int): Animation {
        return AnimationHelper.asAnimation()
            .withTranslation(TranslationConfig.FROM_BOTTOM)
            .toShow()
    }

    override fun onCreateDismissAnimation(w: Int, h: Int): Animation {
        return AnimationHelper.asAnimation()
            .withTranslation(TranslationConfig.TO_BOTTOM)
            .toDismiss()
    }

    override fun onViewCreated(contentView: View) {
        // The listeners below capture this local binding; it is copied to the field at the end of
        // the method.
        val mBinding = PopupCloudNewFolderBinding.bind(contentView)
        //过滤数据
        filterData()
        //初始化可见范围
        mBinding.tvVisible.text = getNames(mSelectAuthorizers)
        mBinding.tvVisible.visibility = View.VISIBLE

        // Runs only on later edits, so tvOk keeps the layout's enabled state until the user first
        // types.
        mBinding.etContent.addTextChangedListener(afterTextChanged = { s ->
            mBinding.ivDel.visibility = if (s.toString().isNotEmpty()) View.VISIBLE else View.GONE
            mBinding.tvOk.isEnabled = s.toString().isNotEmpty() && mBinding.tvVisible.text.isNotEmpty()
        })

        mBinding.ivDel.setOnClick {
            mBinding.etContent.setText("")
        }

        //可见范围 按钮点击
        mBinding.tvVisible.setOnClickListener {
            KeyboardUtils.hideSoftInput(mBinding.etContent) // 隐藏键盘
            // With null authorizers the tap only hides the keyboard.
            authorizers?.let {
                AlliancesFolderVisiblePopup(
                    context, it,
                    mSelectAuthorizers, mRequired
                ) { selectAuthorizerList ->
                    mSelectAuthorizers = selectAuthorizerList
                    // The label is rebuilt from the new selection, for example entries named "A"
                    // and "B" give "A，B", and an empty selection gives "" and disables OK.
                    mBinding.tvVisible.text = getNames(selectAuthorizerList)
                    mBinding.tvOk.isEnabled = mBinding.etContent.text.toString().isNotEmpty() && mBinding.tvVisible.text.isNotEmpty()
                }.showPopupWindow()
            }

        }

        //取消按钮点击
        mBinding.tvCancel.setOnClickListener {
            dismiss()
        }

        //确定按钮点击
        setOnClick(mBinding.tvOk) {
            //文件夹名称
            val folderName = mBinding.etContent.text.toString()
            // These guards repeat the enable rule, so a tap never fires onPositive with a blank
            // name or no selected authorizer.
            if (folderName.isEmpty())
                return@setOnClick

            if (mSelectAuthorizers.isNullOrEmpty())
                return@setOnClick

            // The selection list itself is handed over, not a copy.
            onPositive?.invoke(folderName, mSelectAuthorizers)
            dismiss()
        }

        //键盘弹出时的适配模式
        setKeyboardAdaptionMode(mBinding.etContent, FLAG_KEYBOARD_ALIGN_TO_VIEW or FLAG_KEYBOARD_ANIMATE_ALIGN)

        this.mBinding = mBinding


    }


    //过滤数据
    private fun filterData() {
        //可选成员
        mRequired?.run {
            // Removing through the iterator keeps only entries that authorizers contains, using
            // Authorizer equality; for example required [A, B] with authorizers [A] leaves [A].
            val iterator = this.iterator()
            while (iterator.hasNext()) {
                val authorizer = iterator.next()
                //只能选择选取的作者用户
                if (authorizers?.contains(authorizer) != true) {
                    // If authorizers is null, contains yields null, the test is true and every
                    // entry is dropped.
                    iterator.remove()
                }
            }
        }

        //只保留学校 和 roleType 为 1 的成员
        mRequired = mRequired?.filter {
            // Only roleType 1 members or the entry whose id equals schoolId survive, and a null
            // list becomes empty; the deep copy taken next lets the selection change without
            // touching mRequired.
            it.roleType == 1 || it.id == schoolId
        }?.toMutableList()
            ?: mutableListOf()

        //深拷贝一份作为已选可见范围
        mSelectAuthorizers = CloneUtils.deepClone(
            mRequired, GsonUtils.getType(
                List::class.java,
                Authorizer::class.java
            )
        )
    }


    //获取文件夹可见名称
    fun getNames(selectAuthorizerList: List<Authorizer>?): String {
        // Builds the label by appending each name, with a full-width comma only once names is
        // already non-empty; null or empty input returns "".
        var names = ""
        selectAuthorizerList?.forEach {
            val separator = if (names.isNotEmpty()) "，" else ""
            names = "$names$separator${it.name}"
        }
        return names
    }


    override fun dismiss() {
        // Hides the keyboard before the dismiss animation runs.
        KeyboardUtils.hideSoftInput(mBinding.etContent) // 隐藏键盘
        super.dismiss()
    }

}
