/*
 * Checks that thumbnail URLs are built per host: each media host gets its own processing query, by
 * default short edge 400 and quality 60, or 1000 and 80 for banners. Already processed and
 * unrecognised URLs come back unchanged, and null or empty input comes back empty.
 */
package com.renvivo.app.app.utils.image

import org.junit.Assert.assertEquals
import org.junit.Test

class ThumbnailUtilsTest {

    @Test
    fun eachHostGetsItsOwnParameterForm() {
        assertEquals(
            "http://hs-unicorn-media.cdn.example/a.jpg?x-tos-process=image/resize,s_400/quality,q_60/format,webp",
            ThumbnailUtils.getThumbnailUrl("http://hs-unicorn-media.cdn.example/a.jpg")
        )
        assertEquals(
            "https://edu-media.cdn.example/a.jpg?x-image-process=image/resize,s_400/format,webp/quality,q_60",
            ThumbnailUtils.getThumbnailUrl("https://edu-media.cdn.example/a.jpg")
        )
        assertEquals(
            "https://mediatx.cdn.example/a.jpg?imageView2/0/h/400/q/60/format/webp",
            ThumbnailUtils.getThumbnailUrl("https://mediatx.cdn.example/a.jpg")
        )
        assertEquals(
            "https://k12-media.cdn.example/a.jpg?x-oss-process=image/resize,s_1000/quality,q_80/format,webp",
            ThumbnailUtils.getBannerThumbnailUrl("https://k12-media.cdn.example/a.jpg")
        )
    }

    @Test
    fun processedUnknownAndEmptyUrlsAreNotChanged() {
        // Explicit arguments replace the defaults: shortEdge 200 and quality 50 give s_200 and
        // q_50.
        val once = ThumbnailUtils.getThumbnailUrl("https://file.cdn.example/a.png", quality = 50, shortEdge = 200)
        assertEquals("https://file.cdn.example/a.png?x-oss-process=image/resize,s_200/quality,q_50/format,webp", once)
        // Passing the result in again returns it unchanged, so processing is applied only once.
        assertEquals(once, ThumbnailUtils.getThumbnailUrl(once))
        // The mediatx host over http is left as it is, while over https it got imageView2 above.
        assertEquals("http://mediatx.cdn.example/a.jpg", ThumbnailUtils.getThumbnailUrl("http://mediatx.cdn.example/a.jpg"))
        // null comes back as an empty string.
        assertEquals("", ThumbnailUtils.getThumbnailUrl(null))
        assertEquals("", ThumbnailUtils.getBannerThumbnailUrl(""))
    }
}
