package com.renvivo.app.app.utils.log

import android.util.Log
import com.renvivo.app.app.app
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Logs to logcat and appends the line to the app's log file (files/log/app.log). */
object ALog {
    fun dToFile(tag: String, msg: String) {
        Log.d(tag, msg)
        write("D", tag, msg)
    }

    @Synchronized
    private fun write(level: String, tag: String, msg: String) {
        val file = File(app.filesDir, "log/app.log")
        file.parentFile?.mkdirs()
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
        file.appendText("$time $level/$tag: $msg\n")
    }
}
