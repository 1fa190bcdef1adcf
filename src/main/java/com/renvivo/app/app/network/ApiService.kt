package com.renvivo.app.app.network

/**
 * The app's API (Retrofit). Each issue adds its endpoints at the end, one block per issue.
 */
interface ApiService {
    companion object {
        /** The server address, a setting: system property "renvivo.api.url". */
        val BASE_URL: String get() = System.getProperty("renvivo.api.url", "http://127.0.0.1:8080/")

        /** A web page of the server's site. */
        fun getWebDomainNameUrl(path: String): String = BASE_URL + path
    }
}
