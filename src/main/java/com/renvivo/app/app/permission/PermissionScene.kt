package com.renvivo.app.app.permission

import androidx.annotation.StringRes
import com.renvivo.app.R

/** Why the app asks for a permission, shown while it asks. */
enum class PermissionScene(@StringRes val description: Int) {
    STORAGE_MEDIA(R.string.permission_storage_media_description),
    STORAGE_FILE(R.string.permission_storage_file_description),
}
