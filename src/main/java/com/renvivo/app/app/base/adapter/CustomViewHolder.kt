package com.renvivo.app.app.base.adapter

import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/** BRVAH view holder whose setters chain as CustomViewHolder. */
class CustomViewHolder(view: View) : BaseViewHolder(view) {

    override fun setText(viewId: Int, value: CharSequence?): CustomViewHolder {
        super.setText(viewId, value)
        return this
    }

    /** Hides the view (GONE) when [isGone] is true, shows it otherwise. */
    fun setGoneOrVisible(viewId: Int, isGone: Boolean): CustomViewHolder {
        getView<View>(viewId).visibility = if (isGone) View.GONE else View.VISIBLE
        return this
    }

    fun setOnClick(vararg viewIds: Int, block: (View) -> Unit): CustomViewHolder {
        viewIds.forEach { id -> getView<View>(id).setOnClickListener { block(it) } }
        return this
    }
}
