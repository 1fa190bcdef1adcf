/*
 * Builds a page's analytics properties; the title defaults to the page name.
 */
package com.renvivo.app.app.utils

import org.json.JSONObject

/** Analytics properties of a page. */
object HinaDataUtils {
    fun getProperties(pageName: String, pageTitle: String = pageName): JSONObject =
        JSONObject().put("page_name", pageName).put("page_title", pageTitle)
}
