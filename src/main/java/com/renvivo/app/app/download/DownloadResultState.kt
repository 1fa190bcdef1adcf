package com.renvivo.app.app.download

import java.io.File

/** Outcome of a direct file download. */
sealed class DownloadResultState {
    data class Success(val file: File) : DownloadResultState()
    data class Error(val message: String) : DownloadResultState()
}
