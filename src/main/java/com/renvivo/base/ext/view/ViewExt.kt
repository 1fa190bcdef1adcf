/*
 * Makes a view shown by setting its visibility to VISIBLE.
 */
package com.renvivo.base.ext.view

import android.view.View

fun View.visible() {
    visibility = View.VISIBLE
}
