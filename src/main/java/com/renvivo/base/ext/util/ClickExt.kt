/*
 * Wires click handling onto views: one shared OnClickListener across several views, or a lambda
 * handed the clicked view, set per view or across several at once.
 */
package com.renvivo.base.ext.util

import android.view.View

/** Sets one listener on all the given views. */
fun setOnClick(listener: View.OnClickListener, vararg views: View) {
    views.forEach { it.setOnClickListener(listener) }
}

fun View.setOnClick(block: (View) -> Unit) {
    setOnClickListener { block(it) }
}

fun setOnClick(vararg views: View, block: (View) -> Unit) {
    views.forEach { view -> view.setOnClickListener { block(it) } }
}
