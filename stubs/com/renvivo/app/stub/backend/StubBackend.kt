// Stand-in for the app's server: a JDK HTTP server on a free loopback port with in-memory state.
// Each group of endpoints is a file of its own (a function that calls StubBackend.route),
// named in `registry` below; answers are {"code":200,"msg":"","data":...} computed from the state.
package com.renvivo.app.stub.backend

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

/** The endpoint files: one line per group of endpoints. */
private val registry: List<() -> Unit> = listOf(
    ::cloudRoutes,
)

object StubBackend {
    /** The base URL of a running backend, also in the system property "renvivo.api.url". */
    private var baseUrl: String? = null
    private val routes = mutableListOf<Route>()
    private val gson = Gson()

    val state = BackendState()

    /** The last request that reached the backend. */
    @Volatile
    var lastRequest: Exchange? = null
        private set

    @Synchronized
    fun start(): String {
        baseUrl?.let { return it }
        registry.forEach { it() }
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-backend").apply { isDaemon = true } }
        server.createContext("/") { handle(it) }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}/"
        System.setProperty("renvivo.api.url", url)
        baseUrl = url
        return url
    }

    /** Adds an endpoint; [path] may hold {name} segments, read with Exchange.param. */
    @Synchronized
    fun route(method: String, path: String, handler: (Exchange) -> Any?) {
        routes.add(Route(method, path.trim('/').split('/'), handler))
    }

    private fun handle(http: HttpExchange) {
        val segments = http.requestURI.path.trim('/').split('/')
        val params = mutableMapOf<String, String>()
        parseForm(http.requestURI.rawQuery, params)
        val body = http.requestBody.readBytes()
        if (http.requestHeaders.getFirst("Content-Type")?.startsWith("application/x-www-form-urlencoded") == true) {
            parseForm(String(body), params)
        }
        val route = synchronized(this) {
            routes.firstOrNull { it.method == http.requestMethod && it.match(segments, params) }
        }
        val headers = http.requestHeaders.entries.associate { it.key.lowercase() to it.value.toList() }
        val exchange = Exchange(http.requestMethod, http.requestURI.path, params, headers, body)
        lastRequest = exchange
        val (status, answer) = try {
            if (route == null) 404 to envelope(404, "no route ${http.requestMethod} ${http.requestURI.path}", null)
            else when (val result = synchronized(state) { route.handler(exchange) }) {
                is Raw -> 200 to result
                else -> 200 to envelope(200, "", result)
            }
        } catch (e: ApiError) {
            e.status to envelope(e.code, e.message ?: "", null)
        }
        val bytes: ByteArray
        if (answer is Raw) {
            bytes = answer.bytes
            http.responseHeaders.add("Content-Type", answer.contentType)
        } else {
            bytes = (answer as String).toByteArray()
            http.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        }
        http.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        http.responseBody.use { it.write(bytes) }
    }

    private fun envelope(code: Int, msg: String, data: Any?): String =
        gson.toJson(mapOf("code" to code, "msg" to msg, "data" to data))

    private fun parseForm(text: String?, into: MutableMap<String, String>) {
        text?.split('&')?.filter { it.isNotEmpty() }?.forEach {
            val i = it.indexOf('=')
            val key = if (i < 0) it else it.substring(0, i)
            val value = if (i < 0) "" else it.substring(i + 1)
            into[URLDecoder.decode(key, "UTF-8")] = URLDecoder.decode(value, "UTF-8")
        }
    }

    private class Route(val method: String, val segments: List<String>, val handler: (Exchange) -> Any?) {
        fun match(path: List<String>, params: MutableMap<String, String>): Boolean {
            if (path.size != segments.size) return false
            val found = mutableMapOf<String, String>()
            for (i in path.indices) {
                val s = segments[i]
                if (s.startsWith("{") && s.endsWith("}")) found[s.substring(1, s.length - 1)] = URLDecoder.decode(path[i], "UTF-8")
                else if (s != path[i]) return false
            }
            params.putAll(found)
            return true
        }
    }
}

/** A request as a handler sees it: query, form and path parameters together in [params]. */
class Exchange(
    val method: String,
    val path: String,
    val params: Map<String, String>,
    private val headers: Map<String, List<String>>,
    val body: ByteArray,
) {
    fun param(name: String): String? = params[name]

    /** Every value sent for a header (the name in any case). */
    fun headers(name: String): List<String> = headers[name.lowercase()] ?: emptyList()

    fun header(name: String): String? = headers(name).firstOrNull()
}

/** Thrown by a handler: answered as {"code":code,"msg":message,"data":null} with HTTP [status]. */
class ApiError(val code: Int, message: String, val status: Int = 200) : Exception(message)

/** Returned by a handler to answer with these bytes instead of the JSON envelope. */
class Raw(val bytes: ByteArray, val contentType: String = "application/octet-stream")
