// Part of the stub backend (stand-in for the app's server): the cloud disk endpoints, answered
// from CloudState: folders and files with their bytes, stars, visits, capacity, the
// department tree and the alliances.
package com.renvivo.app.stub.backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date

class CloudNode(
    val sourceID: String,
    var name: String,
    val parentID: String,
    val isFolder: Boolean,
    val type: Int,
    val allianceId: String? = null,
    val size: Long = 0,
    val key: String = "",
    var updateTime: String = now(),
) {
    val ext: String get() = if (isFolder || !name.contains('.')) "" else name.substringAfterLast('.')
    var authorizers: List<Map<String, Any?>> = emptyList()
}

class CloudCapacity(var totalSize: Long, var useSize: Long = 0, var isUnlimited: Int = 0, var expiredDay: Int = 365)

class CloudState {
    val userId = "u1"
    val userName = "张老师"
    val schoolName = "阳光小学"
    val nodes = LinkedHashMap<String, CloudNode>()
    val bytes = HashMap<String, ByteArray>()
    /** sourceID to the time it was starred. */
    val stars = LinkedHashMap<String, String>()
    /** sourceID to the time it was last visited; the latest visit comes last. */
    val visits = LinkedHashMap<String, String>()
    /** (fileId, operlogType) of each reported action. */
    val actions = mutableListOf<Pair<String, String>>()
    val user = CloudCapacity(totalSize = 1L shl 30)
    val inst = CloudCapacity(totalSize = 10L shl 30)
    var isEnd = false
    /** Whether the school has opened the cloud disk; if not, capacity has no infos. */
    var opened = true
    var hasCloudDiskMgrPerm = true
    val departmentTree: Map<String, Any?> = mapOf(
        "id" to "d1", "name" to "阳光小学", "children" to listOf(
            mapOf("id" to "d2", "name" to "一年级", "children" to listOf(
                mapOf("id" to "s1", "name" to "李老师", "staff" to mapOf("id" to "st1", "name" to "李老师")),
            )),
            mapOf("id" to "d3", "name" to "二年级", "children" to emptyList<Any>()),
        )
    )
    val alliances = mutableListOf<Map<String, Any?>>(
        mapOf("id" to "sch1", "type" to "inst", "name" to "阳光小学", "roleType" to 1),
        mapOf("id" to "sch2", "type" to "inst", "name" to "联盟小学", "roleType" to 0),
    )
    private var nextId = 1

    fun newId(prefix: String) = "$prefix${nextId++}"

    fun capacityOf(type: Int) = if (type == 1) user else inst
}

val BackendState.cloud: CloudState get() = part("cloud") { CloudState() }

private fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())

private val gson = Gson()

private fun Exchange.need(name: String): String = param(name) ?: throw ApiError(400, "缺少参数$name")

private fun CloudState.node(id: String): CloudNode = nodes[id] ?: throw ApiError(404, "文件不存在")

/** A folder or file as the lists send it. */
private fun CloudState.item(n: CloudNode): MutableMap<String, Any?> = mutableMapOf(
    "sourceID" to n.sourceID,
    "parentID" to n.parentID,
    "name" to n.name,
    "fileName" to n.name,
    "ext" to n.ext,
    "isFolder" to if (n.isFolder) 1 else 0,
    "type" to n.type,
    "file" to if (n.isFolder) null else mapOf("ext" to n.ext, "size" to n.size),
    "updateTime" to n.updateTime,
    "visitTime" to (visits[n.sourceID] ?: ""),
    "starred" to stars.containsKey(n.sourceID),
    "starredTime" to (stars[n.sourceID] ?: ""),
    "ownerID" to userId,
    "userID" to userId,
    "owner" to mapOf("name" to userName),
    "institution" to if (n.type == 1) null else mapOf("name" to schoolName),
)

private fun <T> page(all: List<T>, page: Int, perPage: Int): Map<String, Any?> =
    mapOf("data" to all.drop((page - 1).coerceAtLeast(0) * perPage).take(perPage), "total" to all.size)

private fun CloudState.delete(id: String) {
    nodes.values.filter { it.parentID == id }.map { it.sourceID }.forEach { delete(it) }
    val n = nodes.remove(id) ?: return
    if (!n.isFolder) {
        bytes.remove(n.key)
        capacityOf(n.type).useSize -= n.size
    }
    stars.remove(id)
    visits.remove(id)
}

private val state: CloudState get() = StubBackend.state.cloud

private fun r(method: String, path: String, handler: (Exchange) -> Any?) = StubBackend.route(method, path, handler)

fun cloudRoutes() {
    r("GET", "cloud/sources") { x ->
        val s = state
        val parent = x.param("parentId") ?: "0"
        if (parent != "0") s.node(parent)
        val keyword = x.param("keyword")
        s.nodes.values.filter { n ->
            (keyword != null || n.parentID == parent) &&
                (x.param("type") == null || n.type.toString() == x.param("type")) &&
                (keyword == null || n.name.contains(keyword, ignoreCase = true)) &&
                (x.param("isFolder") != "1" || n.isFolder) &&
                (x.param("allianceId") == null || n.allianceId == x.param("allianceId"))
        }.map { s.item(it) }.let { mapOf("data" to it, "total" to it.size) }
    }
    r("GET", "cloud/sources/{sourceId}") { x ->
        val s = state
        val n = s.node(x.need("sourceId"))
        mapOf(
            "sourceID" to n.sourceID,
            "fileID" to n.sourceID,
            "fileName" to n.name,
            "type" to n.type,
            "isFolder" to if (n.isFolder) 1 else 0,
            "file" to if (n.isFolder) null else mapOf("ext" to n.ext, "size" to n.size),
            "key" to n.key,
            "bucketCode" to "cloud",
            "signUrl" to if (n.isFolder) null
                else System.getProperty("renvivo.api.url") + "cloud/files/download?key=${n.key}&bucketCode=cloud",
            "authAllianceInsts" to n.authorizers.filter { it["type"] == "inst" },
            "authorizers" to n.authorizers,
        )
    }
    r("POST", "cloud/folders") { x ->
        val s = state
        val body = gson.fromJson(String(x.body), JsonObject::class.java)
        val parent = body.get("parentId")?.asString ?: "0"
        val type = body.get("type")?.asString?.toIntOrNull() ?: throw ApiError(400, "缺少参数type")
        val n = CloudNode(s.newId("f"), body.get("name").asString, parent, true, type,
            allianceId = s.nodes[parent]?.allianceId)
        body.getAsJsonArray("needInitPermission")?.let { n.authorizers = gson.fromJson(it, List::class.java) as List<Map<String, Any?>> }
        s.nodes[n.sourceID] = n
        mapOf("sourceID" to n.sourceID)
    }
    r("POST", "cloud/files") { x ->
        val s = state
        val type = x.need("type").toInt()
        val cap = s.capacityOf(type)
        if (cap.isUnlimited != 1 && cap.useSize + x.body.size > cap.totalSize) throw ApiError(507, "空间不足")
        val key = s.newId("k")
        val n = CloudNode(s.newId("s"), x.need("name"), x.param("parentId") ?: "0", false, type,
            allianceId = s.nodes[x.param("parentId")]?.allianceId, size = x.body.size.toLong(), key = key)
        s.bytes[key] = x.body
        s.nodes[n.sourceID] = n
        cap.useSize += n.size
        s.item(n)
    }
    r("GET", "cloud/files/download") { x -> Raw(state.bytes[x.need("key")] ?: throw ApiError(404, "文件不存在", status = 404)) }
    r("PUT", "cloud/sources/{sourceId}/name") { x ->
        state.node(x.need("sourceId")).apply { name = x.need("name"); updateTime = now() }
        null
    }
    r("PUT", "cloud/sources/{sourceId}/visible") { x ->
        val body = gson.fromJson(String(x.body), JsonObject::class.java)
        state.node(x.need("sourceId")).authorizers =
            body.getAsJsonArray("authorizers")?.let { gson.fromJson(it, List::class.java) as List<Map<String, Any?>> } ?: emptyList()
        null
    }
    r("PUT", "cloud/sources/{sourceId}/star") { x ->
        val s = state
        val id = s.node(x.need("sourceId")).sourceID
        if (x.param("starred") == "true") s.stars[id] = now() else s.stars.remove(id)
        null
    }
    r("DELETE", "cloud/sources/{sourceId}") { x ->
        val s = state
        s.delete(s.node(x.need("sourceId")).sourceID)
        null
    }
    r("GET", "cloud/stars") { x ->
        val s = state
        val items = s.stars.keys.reversed().mapNotNull { s.nodes[it] }.map { s.item(it) }
        page(items, x.need("page").toInt(), x.need("perPage").toInt())
    }
    r("GET", "cloud/visits") { x ->
        val s = state
        val items = s.visits.keys.reversed().mapNotNull { s.nodes[it] }.map { s.item(it) }
        page(items, x.need("page").toInt(), x.need("prePage").toInt())
    }
    r("DELETE", "cloud/visits/{sourceId}") { x ->
        state.visits.remove(x.need("sourceId")) ?: throw ApiError(404, "访问记录不存在")
        null
    }
    r("POST", "cloud/actions") { x ->
        val s = state
        val fileId = x.need("fileId")
        val type = x.need("operlogType")
        s.actions.add(fileId to type)
        if (type == "1" && s.nodes.containsKey(fileId)) {
            s.visits.remove(fileId)
            s.visits[fileId] = now()
        }
        null
    }
    r("GET", "cloud/capacity") { _ ->
        val s = state
        fun info(c: CloudCapacity) = mapOf(
            "totalSize" to c.totalSize, "useSize" to c.useSize, "isUnlimited" to c.isUnlimited,
            "expiredDay" to c.expiredDay,
            "endTime" to SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(System.currentTimeMillis() + c.expiredDay * 86_400_000L)),
        )
        mapOf(
            "userCapacityInfo" to s.user.takeIf { s.opened }?.let { info(it) },
            "instCapacityInfo" to s.inst.takeIf { s.opened }?.let { info(it) },
            "isEnd" to s.isEnd, "hasCloudDiskMgrPerm" to s.hasCloudDiskMgrPerm,
        )
    }
    r("GET", "cloud/departmentTree") { _ -> state.departmentTree }
    r("GET", "cloud/alliances") { _ -> state.alliances }
}
