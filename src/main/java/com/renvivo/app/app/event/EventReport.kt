package com.renvivo.app.app.event

import com.hina.analytics.HinaCloudSDK
import org.json.JSONObject

/** Analytics events; each is sent under its own name. */
enum class EventReport {
    BBZX_TOCOFF_BRIEF_VIEW,
    CAMPUS_CLOUD_DISK_DATA_BANK_APPEND,
    CAMPUS_CLOUD_DISK_DOCUMENT_COLLECT,
    CAMPUS_CLOUD_DISK_FILE_UNCOLLECT,
    CAMPUS_CLOUD_DISK_DOCUMENT_UNCOLLECT;

    fun report() {
        HinaCloudSDK.getInstance()?.track(name, JSONObject())
    }
}
