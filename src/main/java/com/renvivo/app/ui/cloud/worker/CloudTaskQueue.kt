package com.renvivo.app.ui.cloud.worker

import com.renvivo.app.app.eventViewModel
import com.renvivo.app.data.model.bean.cloud.CloudFile
import com.renvivo.app.data.model.bean.cloud.CloudFile.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/**
 * An ordered queue of transfer tasks keyed by [keyOf] that runs one task at a time with
 * [transfer] on the IO dispatcher. Pausing or deleting a task cancels its transfer; resuming
 * starts it over. Every change is announced on cloudTaskChangeEvent.
 */
internal class CloudTaskQueue<K>(
    private val keyOf: (CloudFile) -> K,
    private val transfer: suspend (CloudFile) -> Unit,
    private val onDone: (CloudFile) -> Unit = {},
) {
    private val tasks = LinkedHashMap<K, CloudFile>()
    private val jobs = HashMap<K, Job>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var enabled = true

    fun add(file: CloudFile, startNow: Boolean) {
        synchronized(this) {
            val key = keyOf(file)
            jobs.remove(key)?.cancel()
            file.state = if (startNow) State.WAITING else State.PAUSED
            tasks[key] = file
        }
        changed()
        execNext()
    }

    @Synchronized
    fun get(key: K): CloudFile? = tasks[key]

    @Synchronized
    fun running(): CloudFile? = tasks.values.firstOrNull { it.state == State.RUNNING }

    /** Tasks not yet finished. */
    @Synchronized
    fun count(): Int = tasks.values.count { it.state != State.DONE }

    @Synchronized
    fun unfinished(): List<CloudFile> = tasks.values.filter { it.state != State.DONE }

    @Synchronized
    fun finished(): List<CloudFile> = tasks.values.filter { it.state == State.DONE }

    /** Starts the first waiting task unless the queue is stopped or a task is running. */
    fun execNext() {
        val next = synchronized(this) {
            if (!enabled || running() != null) return
            tasks.values.firstOrNull { it.state == State.WAITING }
        } ?: return
        exec(next)
    }

    fun exec(file: CloudFile) {
        synchronized(this) {
            val key = keyOf(file)
            val task = tasks[key] ?: return
            jobs.remove(key)?.cancel()
            task.state = State.RUNNING
            task.progress = 0
            jobs[key] = scope.launch {
                val result = runCatching { transfer(task) }
                synchronized(this@CloudTaskQueue) {
                    // A paused, deleted or restarted task has another job (or none) by now.
                    if (jobs[key] !== coroutineContext.job) return@launch
                    jobs.remove(key)
                    task.state = if (result.isSuccess) State.DONE else State.FAILED
                }
                if (result.isSuccess) onDone(task)
                changed()
                execNext()
            }
        }
        changed()
    }

    fun pause(key: K) {
        synchronized(this) {
            jobs.remove(key)?.cancel()
            val task = tasks[key] ?: return
            if (task.state == State.DONE) return
            task.state = State.PAUSED
        }
        changed()
        execNext()
    }

    /** Queues a paused or failed task again; it starts over from the first byte. */
    fun resume(file: CloudFile) {
        synchronized(this) {
            val task = tasks[keyOf(file)] ?: return
            if (task.state == State.RUNNING || task.state == State.DONE) return
            task.state = State.WAITING
            task.progress = 0
        }
        changed()
        execNext()
    }

    fun delete(key: K) {
        synchronized(this) {
            jobs.remove(key)?.cancel()
            tasks.remove(key) ?: return
        }
        changed()
        execNext()
    }

    fun clearFinished() {
        synchronized(this) {
            tasks.values.removeAll { it.state == State.DONE }
        }
        changed()
    }

    fun start() {
        synchronized(this) { enabled = true }
        execNext()
    }

    /** Stops the queue; a running task goes back to waiting and starts over on [start]. */
    fun stop() {
        synchronized(this) {
            enabled = false
            tasks.values.filter { it.state == State.RUNNING }.forEach {
                jobs.remove(keyOf(it))?.cancel()
                it.state = State.WAITING
            }
        }
        changed()
    }

    private fun changed() {
        eventViewModel.cloudTaskChangeEvent.postValue(Unit)
    }
}
