package com.renvivo.app.app.ext

import android.view.View
import android.widget.TextView
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir
import com.renvivo.app.R
import com.renvivo.app.app.weight.loadCallBack.EmptyCallback
import com.renvivo.app.app.weight.loadCallBack.ErrorCallback

/**
 * Wraps the view for load states and runs [callback] for the screen's first load once the view is
 * up (after the caller has kept the returned service); tapping the empty or error view runs it again.
 */
@JvmName("loadSirInitView")
fun View.loadSirInit(callback: () -> Unit): LoadService<Any> =
    LoadSir.getDefault().register(this) { callback() }.also { post { callback() } }

fun loadSirInit(view: View, callback: () -> Unit): LoadService<Any> = view.loadSirInit(callback)

fun LoadService<*>.showEmpty() {
    showCallback(EmptyCallback::class.java)
}

fun showSuccess(loadSir: LoadService<*>) {
    loadSir.showSuccess()
}

fun showError(loadSir: LoadService<*>, message: String) {
    loadSir.setCallBack(ErrorCallback::class.java) { _, view ->
        view.requireViewById<TextView>(R.id.tvErrorMsg).text = message
    }
    loadSir.showCallback(ErrorCallback::class.java)
}

fun showSuccessOrEmpty(loadSir: LoadService<*>, isEmpty: Boolean) {
    if (isEmpty) loadSir.showEmpty() else loadSir.showSuccess()
}
