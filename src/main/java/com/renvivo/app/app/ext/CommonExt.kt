package com.renvivo.app.app.ext

import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.TimeUtils
import com.renvivo.app.app.app
import com.renvivo.app.app.utils.getMmkvString
import com.tencent.mmkv.MMKV

fun showToast(@StringRes resId: Int) {
    Toast.makeText(app, resId, Toast.LENGTH_SHORT).show()
}

fun getString(@StringRes id: Int, vararg args: Any?): String = app.getString(id, *args)

fun getColor(@ColorRes id: Int): Int = ContextCompat.getColor(app, id)

/** [value] dp in pixels. */
fun getDp(value: Int): Int = (value * app.resources.displayMetrics.density + 0.5f).toInt()

val Int.dp: Int
    @JvmName("intDp") get() = getDp(this)

/** A friendly span from a "yyyy-MM-dd HH:mm:ss" time to now, such as "5分钟前". */
@JvmName("timeSpanByNow")
fun String.getTimeSpanByNow(): String = TimeUtils.getFriendlyTimeSpanByNow(this)

fun getTimeSpanByNow(time: String): String = TimeUtils.getFriendlyTimeSpanByNow(time)

/** The string resource formatted with [args], read as HTML. */
@JvmName("stringForHtml")
fun Int.getStringForHtml(vararg args: Any?): CharSequence =
    HtmlCompat.fromHtml(app.getString(this, *args), HtmlCompat.FROM_HTML_MODE_LEGACY)

fun getStringForHtml(@StringRes resId: Int, vararg args: Any?): CharSequence = resId.getStringForHtml(*args)

/** [time] rewritten from [fromFormat] to [toFormat]. */
fun string2String(time: String, fromFormat: String = "yyyy-MM-dd HH:mm:ss", toFormat: String): String =
    TimeUtils.millis2String(TimeUtils.string2Millis(time, fromFormat), toFormat)

fun String?.ifNotNullAndEmpty(block: (String) -> Unit) {
    if (!isNullOrEmpty()) block(this)
}

fun scrollToBottom(recyclerView: RecyclerView) {
    val count = recyclerView.adapter?.itemCount ?: 0
    if (count > 0) recyclerView.scrollToPosition(count - 1)
}

/** Whether the signed-in user is an administrator or principal of the school (stored at sign-in). */
fun isAdminOrPrincipal(): Boolean = MMKV.defaultMMKV().decodeBool("isAdminOrPrincipal", false)

/** The signed-in user's school (stored at sign-in). */
val schoolId: String get() = getMmkvString("schoolId")
