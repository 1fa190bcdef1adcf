// Part of the stub backend (stand-in for the app's server): its in-memory state. Each group of endpoints
// keeps its own part here through part(), e.g. `val BackendState.cloud get() = part("cloud") { CloudState() }`.
package com.renvivo.app.stub.backend

class BackendState {
    private val parts = mutableMapOf<String, Any>()

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun <T : Any> part(name: String, create: () -> T): T = parts.getOrPut(name, create) as T

    /** Forgets all state, e.g. between tests. */
    @Synchronized
    fun clear() = parts.clear()
}
