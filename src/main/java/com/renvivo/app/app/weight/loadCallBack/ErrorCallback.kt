/*
 * LoadSir state whose view is inflated from layout_error.
 */
package com.renvivo.app.app.weight.loadCallBack

import com.kingja.loadsir.callback.Callback
import com.renvivo.app.R

class ErrorCallback : Callback() {
    override fun onCreateView(): Int = R.layout.layout_error
}
