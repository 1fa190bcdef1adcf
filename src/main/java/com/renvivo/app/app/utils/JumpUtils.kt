package com.renvivo.app.app.utils

import android.content.Intent
import android.net.Uri
import com.renvivo.app.app.app

object JumpUtils {

    /** Opens a web address in the browser. */
    fun jump(url: String) {
        app.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
