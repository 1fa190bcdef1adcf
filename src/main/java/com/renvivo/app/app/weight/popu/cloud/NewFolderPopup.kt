/*
 * Shows a bottom popup for creating or renaming a folder. When isReName is set, the title and
 * button text switch to rename wording. The visible-range row appears only when creating outside
 * the personal space, and in that case OK needs both a name and at least one department chosen
 * through FolderVisiblePopup. In personal space or rename mode only the name is required, and
 * onPositive receives the name and mSelectDepartment, which stays null unless the user picked
 * departments.
 */
package com.renvivo.app.app.weight.popu.cloud

import android.content.Context
import android.view.View
import android.view.animation.Animation
import androidx.core.widget.addTextChangedListener
import com.renvivo.app.R
import com.renvivo.app.app.ext.getString
import com.renvivo.app.data.model.bean.cloud.DepartmentTreeResponse
import com.renvivo.app.databinding.PopupCloudNewFolderBinding
import com.renvivo.base.ext.util.setOnClick
import com.blankj.utilcode.util.KeyboardUtils
import razerdp.basepopup.BasePopupWindow
import razerdp.util.animation.AnimationHelper
import razerdp.util.animation.TranslationConfig

/**
 * isMySpace and isReName together decide whether a visible range is needed; folderName prefills
 * the input.
 */
class NewFolderPopup(
    private val context: Context,
    val isMySpace: Boolean = true,
    val isReName: Boolean = false,
    private val folderName: String = "",
    private val mDepartmentTree: DepartmentTreeResponse? = null,
    private val onPositive: ((String, List<DepartmentTreeResponse>?) -> Unit)? = null
) : BasePopupWindow(context) {



    //记录部门(未进入可见范围页面之前使用)
    var mSelectDepartment: MutableList<DepartmentTreeResponse>? = null

    /**
     * Assigned at the end of onViewCreated; dismiss reads it to hide the keyboard.
     */
    private lateinit var mBinding: PopupCloudNewFolderBinding

    init {
        setContentView(R.layout.popup_cloud_new_folder)
        setOverlayMask(true)
        setBackPressEnable(true)
        setOutSideDismiss(true)
        setOverlayNavigationBar(true)
        setKeyboardAdaptive(true)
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
        val mBinding = PopupCloudNewFolderBinding.bind(contentView)
        // Rename mode only swaps the title and confirm text; the rest of the flow is the same.
        if (isReName) {
            mBinding.tvTitle.text = getString(R.string.dialog_add_folder_title_rename)
            mBinding.tvOk.text = getString(R.string.confirm_change)
        }

        //非个人空间且非改名时展示可见范围, 个人空间和改名时隐藏
        mBinding.tvVisible.visibility = if (!isMySpace && !isReName) View.VISIBLE else View.GONE

        //文件夹名称初始化
        mBinding.etContent.setText(folderName)
        // The text listener is attached after the prefill, so the clear icon's first state is set
        // here by hand, and tvOk keeps its layout state until the first edit.
        mBinding.ivDel.visibility = if (folderName.isNotEmpty()) View.VISIBLE else View.GONE
        // For example, a new team-space folder named "A" stays disabled while the range label is
        // empty; personal-space or rename mode ignores the label.
        mBinding.etContent.addTextChangedListener(afterTextChanged = { s ->
            mBinding.ivDel.visibility = if (s.toString().isNotEmpty()) View.VISIBLE else View.GONE
            mBinding.tvOk.isEnabled = s.toString().isNotEmpty() &&
                    (isMySpace || isReName || mBinding.tvVisible.text.isNotEmpty())
        })

        mBinding.ivDel.setOnClick {
            mBinding.etContent.setText("")
        }

        //可见范围 按钮点击
        mBinding.tvVisible.setOnClickListener {
            KeyboardUtils.hideSoftInput(mBinding.etContent) // 隐藏键盘
            // A null department tree makes the tap only hide the keyboard.
            mDepartmentTree?.let {
                FolderVisiblePopup(context, it, mSelectDepartment) { selectDepartment ->

                    mSelectDepartment = selectDepartment
                    // For example, departments "X" and "Y" give "X，Y", and a null result gives "".
                    val visible = selectDepartment?.joinToString("，") { it.name } ?: ""

                    mBinding.tvVisible.text = visible

                    // The range is always required here, since the row is only shown in team-space
                    // creation.
                    mBinding.tvOk.isEnabled = mBinding.etContent.text.toString().isNotEmpty() && mBinding.tvVisible.text.isNotEmpty()

                }.showPopupWindow()
            }
        }

        //取消按钮点击
        mBinding.tvCancel.setOnClickListener {
            dismiss()
        }

        //确定按钮点击
        mBinding.tvOk.setOnClickListener {
            //文件夹名称
            val folderName = mBinding.etContent.text.toString()
            if (folderName.isEmpty())
                return@setOnClickListener

            //改名 个人空间 不用选择要可见范围
            if (!isMySpace && !isReName && mSelectDepartment.isNullOrEmpty())
                return@setOnClickListener

            // In personal-space or rename mode this may be null.
            onPositive?.invoke(folderName, mSelectDepartment)
            dismiss()
        }

        //键盘弹出时的适配模式
        setKeyboardAdaptionMode(mBinding.etContent, FLAG_KEYBOARD_ALIGN_TO_VIEW or FLAG_KEYBOARD_ANIMATE_ALIGN)

        this.mBinding = mBinding


    }

    override fun dismiss() {
        // Hides the keyboard before the dismiss animation runs.
        KeyboardUtils.hideSoftInput(mBinding.etContent) // 隐藏键盘
        super.dismiss()
    }


}
