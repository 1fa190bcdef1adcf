/*
 * Turns an image URL into a resized, WebP, quality-reduced variant by appending a host-specific
 * query string. getThumbnailUrl first turns null or empty input into an empty string. It then
 * returns URLs that already carry a processing marker unchanged. Otherwise it uses the first host
 * check that matches and calls the append function paired with it. The object holds no state, and
 * each host check and append pair works on its own.
 */
package com.renvivo.app.app.utils.image

/**
 * 图片缩略图URL生成工具。
 *
 * 根据图片存储域名自动选择对应云服务商的图片处理参数（火山引擎/华为云/七牛云/阿里云）。
 * [imgUrl] 已包含任意图片处理参数时不会重复添加。
 *
 * Image thumbnail URL generator.
 * Appends cloud-provider-specific image processing parameters based on domain:
 * Volcano Engine TOS / Huawei Cloud / QiNiu / Alibaba Cloud. Skips URLs already containing processing params.
 */
object ThumbnailUtils {

    /**
     * 获取缩略图URL。
     *
     * @param imgUrl   原图URL，null或空字符串直接返回空字符串
     * @param quality  图片质量（默认60）
     * @param shortEdge 输出图片短边长度（默认400）
     * @return 带图片处理参数的URL，或原URL（无法匹配域名时）
     */
    fun getThumbnailUrl(
        imgUrl: String?, quality: Int = 60, shortEdge: Int = 400
    ): String {
        // Null and empty both map to an empty string, so callers always get a non-null result.
        if (imgUrl.isNullOrEmpty()) return ""

        // Each marker is exactly the prefix that an append function below writes. Passing a
        // returned thumbnail URL back in therefore gives it back unchanged, with no second
        // parameter block.
        if (imgUrl.contains("?x-tos-process")
            || imgUrl.contains("?x-image-process")
            || imgUrl.contains("?imageView2")
            || imgUrl.contains("?watermark")
            || imgUrl.contains("?x-oss-process=image")
        ) return imgUrl

        // The first matching prefix wins, and a URL that matches no host is returned as is.
        // Example with the defaults, on the host accepted by isQnDomain: {url} becomes
        // {url}?imageView2/0/h/400/q/60/format/webp.
        return when {
            isTosDomain(imgUrl) -> appendForTos(imgUrl, quality, shortEdge)
            isHwDomain(imgUrl) -> appendForHuaWei(imgUrl, quality, shortEdge)
            isQnDomain(imgUrl) -> appendForQiNiu(imgUrl, quality, shortEdge)
            isAliDomain(imgUrl) -> appendForAli(imgUrl, quality, shortEdge)
            else -> imgUrl
        }
    }

    /**
     * 获取Banner缩略图，质量80%、短边1000px。
     */
    fun getBannerThumbnailUrl(imgUrl: String?): String {
        // Only quality and size differ from the defaults, so banners get, for example,
        // resize,s_1000 and q_80 under the same host rules.
        return getThumbnailUrl(imgUrl, quality = 80, shortEdge = 1000)
    }

    /**
     * 判断是否为华为云域名。
     */
    private fun isHwDomain(imgUrl: String): Boolean {
        return imgUrl.startsWith("https://unicorn-media.cdn.example")
                || imgUrl.startsWith("https://edu-media.cdn.example")
                || imgUrl.startsWith("https://pb-media.cdn.example")
                || imgUrl.startsWith("https://crm-media.cdn.example")
    }

    /**
     * 华为云OBS图片处理参数格式。
     * 格式: `{url}?x-image-process=image/resize,s_{edge}/format,webp/quality,q_{quality}`
     */
    private fun appendForHuaWei(
        imgUrl: String, quality: Int, shortEdge: Int
    ): String {
        return "$imgUrl?x-image-process=image/resize,s_$shortEdge/format,webp/quality,q_$quality"
    }

    /**
     * 判断是否为七牛云域名。
     */
    private fun isQnDomain(imgUrl: String): Boolean {
        return imgUrl.startsWith("https://mediatx.cdn.example")
    }

    /**
     * 七牛云图片处理参数格式。
     * 格式: `{url}?imageView2/0/h/{edge}/q/{quality}/format/webp`
     */
    private fun appendForQiNiu(
        imgUrl: String, quality: Int, shortEdge: Int
    ): String {
        // Here shortEdge fills the h slot of imageView2 mode 0, while the other three formats put
        // it in a resize s_ field.
        return "$imgUrl?imageView2/0/h/$shortEdge/q/$quality/format/webp"
    }

    /**
     * 判断是否为阿里云域名。
     */
    private fun isAliDomain(imgUrl: String): Boolean {
        return imgUrl.startsWith("https://file.cdn.example")
                || imgUrl.startsWith("https://k12-media.cdn.example")
    }

    /**
     * 阿里云OSS图片处理参数格式。
     * 格式: `{url}?x-oss-process=image/resize,s_{edge}/quality,q_{quality}/format,webp`
     */
    private fun appendForAli(
        imgUrl: String, quality: Int, shortEdge: Int
    ): String {
        return "$imgUrl?x-oss-process=image/resize,s_$shortEdge/quality,q_$quality/format,webp"
    }

    /**
     * 判断是否为火山引擎（TOS）域名。
     */
    private fun isTosDomain(imgUrl: String): Boolean {
        // This is the only host check that accepts both http and https prefixes; the others
        // require https.
        return imgUrl.startsWith("http://hs-unicorn-media.cdn.example")
                || imgUrl.startsWith("https://hs-unicorn-media.cdn.example")
    }

    /**
     * 火山引擎TOS图片处理参数格式。
     * 格式: `{url}?x-tos-process=image/resize,s_{edge}/quality,q_{quality}/format,webp`
     */
    private fun appendForTos(
        imgUrl: String, quality: Int, shortEdge: Int
    ): String {
        return "$imgUrl?x-tos-process=image/resize,s_$shortEdge/quality,q_$quality/format,webp"
    }
}
