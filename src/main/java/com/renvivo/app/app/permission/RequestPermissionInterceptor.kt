/*
 * Shows the scene's description as a toast when a permission request goes out, from either the
 * picture selector's description hook or the XXPermissions launch hook; one instance can serve
 * both libraries.
 */
package com.renvivo.app.app.permission

import android.app.Activity
import androidx.fragment.app.Fragment
import com.hjq.permissions.IPermissionInterceptor
import com.hjq.permissions.OnPermissionCallback
import com.luck.picture.lib.interfaces.OnPermissionDescriptionListener
import com.renvivo.app.app.ext.showToast

/**
 * Tells the user why [scene] needs a permission when PictureSelector or XXPermissions asks the
 * system for it.
 */
class RequestPermissionInterceptor(private val scene: PermissionScene) :
    OnPermissionDescriptionListener, IPermissionInterceptor {

    override fun onPermissionDescription(fragment: Fragment, permissionArray: Array<String>) {
        showToast(scene.description)
    }

    /**
     * Left empty because no state of this class changes when the description is dismissed.
     */
    override fun onDismiss(fragment: Fragment) {}

    override fun launchPermissionRequest(
        activity: Activity,
        allPermissions: List<String>,
        callback: OnPermissionCallback,
    ) {
        showToast(scene.description)
        // The toast is shown first; the request itself is then handed to the interface's default
        // implementation, which this override does not replace.
        super.launchPermissionRequest(activity, allPermissions, callback)
    }
}
