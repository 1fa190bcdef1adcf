package com.renvivo.app.app.ext

import android.content.Context
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.entity.LocalMedia
import com.renvivo.app.app.common.GlideEngine

/** Opens PictureSelector's full-screen preview on the given image URLs, starting at the first. */
fun Context.showImageViewer(urls: List<String?>) {
    val medias = ArrayList(urls.filterNotNull().map { LocalMedia.generateHttpAsLocalMedia(it) })
    PictureSelector.create(this)
        .openPreview()
        .setImageEngine(GlideEngine.createGlideEngine())
        .startActivityPreview(0, false, medias)
}
