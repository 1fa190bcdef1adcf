package com.renvivo.app.app.base.adapter

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter

/** BRVAH adapter over [CustomViewHolder] whose convert also gets the item's index in the data. */
abstract class BaseAdapter<T>(layoutResId: Int) : BaseQuickAdapter<T, CustomViewHolder>(layoutResId) {

    abstract fun convert(holder: CustomViewHolder, item: T, index: Int)

    override fun convert(holder: CustomViewHolder, item: T) {
        convert(holder, item, holder.layoutPosition - headerLayoutCount)
    }

    override fun createBaseViewHolder(view: View): CustomViewHolder = CustomViewHolder(view)
}
