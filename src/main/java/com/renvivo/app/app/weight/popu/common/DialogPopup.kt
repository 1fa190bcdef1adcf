package com.renvivo.app.app.weight.popu.common

import android.content.Context
import android.view.View
import android.widget.TextView
import com.renvivo.app.R
import razerdp.basepopup.BasePopupWindow

/**
 * A title, an optional message and one or two buttons. Callers name the buttons either
 * positiveText/onPositive or positiveBtnText/onPositiveClick (negative likewise); a button with no
 * text is hidden. Either button runs its action and closes the dialog.
 */
class DialogPopup(
    context: Context,
    private val title: String = "",
    private val message: String = "",
    positiveText: String = "",
    negativeText: String = "",
    onPositive: (() -> Unit)? = null,
    onNegative: (() -> Unit)? = null,
    private val positiveBtnText: String = positiveText,
    private val negativeBtnText: String = negativeText,
    private val onPositiveClick: (() -> Unit)? = onPositive,
    private val onNegativeClick: (() -> Unit)? = onNegative,
) : BasePopupWindow(context) {

    init {
        setContentView(R.layout.popup_dialog)
        setOutSideDismiss(false)
    }

    override fun onViewCreated(contentView: View) {
        contentView.textView(R.id.tvDialogTitle).text = title
        contentView.textView(R.id.tvDialogMessage).apply {
            text = message
            visibility = if (message.isEmpty()) View.GONE else View.VISIBLE
        }
        button(contentView, R.id.tvDialogPositive, positiveBtnText, onPositiveClick)
        button(contentView, R.id.tvDialogNegative, negativeBtnText, onNegativeClick)
    }

    private fun View.textView(id: Int): TextView = findViewById(id)!!

    private fun button(contentView: View, id: Int, text: String, action: (() -> Unit)?) {
        contentView.textView(id).apply {
            this.text = text
            visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
            setOnClickListener {
                dismiss()
                action?.invoke()
            }
        }
    }
}
