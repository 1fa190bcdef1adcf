package com.renvivo.app.app.ext

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.os.bundleOf
import com.blankj.utilcode.util.ActivityUtils
import com.renvivo.app.app.app

/**
 * Opens the screen of [path]: an intent with the route as its action and the pairs as extras, sent to
 * the activity whose manifest entry has `<meta-data android:name="route" android:value="path"/>`
 * (BaseActivity copies the extras into its @JvmField fields of the same names). It starts from the
 * top activity, or from the app with a new task when there is none.
 */
fun navigation(path: String, vararg params: Pair<String, Any?>) {
    navigation(path, params)
}

@JvmName("navigationArray")
fun navigation(path: String, params: Array<out Pair<String, Any?>>) {
    val intent = Intent(path).putExtras(bundleOf(*params))
    routeActivity(path)?.let { intent.setClassName(app, it) }
    val context: Context = ActivityUtils.getTopActivity() ?: app
    if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
}

private fun routeActivity(path: String): String? =
    app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_ACTIVITIES or PackageManager.GET_META_DATA)
        .activities?.firstOrNull { it.metaData?.getString("route") == path }?.name
