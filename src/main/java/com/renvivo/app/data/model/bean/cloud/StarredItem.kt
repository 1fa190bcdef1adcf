package com.renvivo.app.data.model.bean.cloud

/** A list row that can be starred; star events find rows by [sourceID]. */
interface StarredItem {
    val sourceID: String
    var starred: Boolean
}
