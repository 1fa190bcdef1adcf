package com.renvivo.app.data.model.bean.cloud

/** Who may see a folder; null or empty means everyone. */
data class SetFolderVisibleRequest(val authorizers: List<Authorizer>? = null)
