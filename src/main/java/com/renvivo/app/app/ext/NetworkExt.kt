package com.renvivo.app.app.ext

import android.app.Dialog
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.viewModelScope
import com.blankj.utilcode.util.ActivityUtils
import com.renvivo.app.data.model.bean.ApiResponse
import com.renvivo.base.network.AppException
import com.renvivo.base.viewmodel.BaseViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException

/**
 * Runs [request] off the main thread in the view model's scope and hands the result over on the
 * main thread: the data of a code 200 answer to [onSuccess], any other code or a failure to
 * [errorBlock] (code -1 for a failure). [showDialog] shows a loading dialog meanwhile.
 */
@Suppress("UNCHECKED_CAST")
fun <T> BaseViewModel.http(
    request: suspend () -> ApiResponse<T>,
    onSuccess: (T) -> Unit = {},
    errorBlock: (AppException) -> Unit = {},
    showDialog: Boolean = false,
) {
    val dialog = if (showDialog) showLoadingDialog() else null
    viewModelScope.launch {
        val response = try {
            withContext(Dispatchers.IO) { request() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            errorBlock(AppException(-1, e.message ?: e.toString()))
            null
        } finally {
            if (dialog?.isShowing == true) dialog.dismiss()
        }
        when {
            response == null -> Unit
            response.code == 200 -> onSuccess(response.data as T)
            else -> errorBlock(AppException(response.code, response.msg))
        }
    }
}

private fun showLoadingDialog(): Dialog? {
    val activity = ActivityUtils.getTopActivity() ?: return null
    return AlertDialog.Builder(activity).setView(ProgressBar(activity)).setCancelable(false).show()
}
