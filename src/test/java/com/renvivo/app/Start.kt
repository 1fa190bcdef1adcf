/*
 * The launcher activity is resolved from the package manager rather than named, built with the
 * launch intent, and expected to be CloudFileBrowsingActivity; its path label, navigation trail
 * and loaded rows are printed and counted.
 */
package com.renvivo.app

import android.content.Intent
import com.renvivo.app.app.app
import com.renvivo.app.stub.backend.CloudNode
import com.renvivo.app.stub.backend.StubBackend
import com.renvivo.app.stub.backend.cloud
import com.renvivo.app.ui.cloud.activity.CloudFileBrowsingActivity
import com.renvivo.app.ui.cloud.activity.await
import com.renvivo.app.ui.cloud.adapter.FileAdapter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start (README "Start"): the stub backend with a little data, then the launcher screen
 * opened as the system would open it, and what it shows printed.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun launcher() {
        StubBackend.start()
        StubBackend.state.cloud.nodes.apply {
            put("f1", CloudNode("f1", "课件", "0", true, 1))
            put("f2", CloudNode("f2", "教案", "0", true, 2))
            put("s1", CloudNode("s1", "笔记.txt", "0", false, 1, size = 11))
        }
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() fails unless exactly one activity in the package answers the launcher intent.
        val info = app.packageManager.queryIntentActivities(launch, 0).single().activityInfo
        // The class named by the resolved entry is loaded reflectively, and the launch intent is
        // made explicit for it with setClassName.
        val screen = Robolectric.buildActivity(
            Class.forName(info.name).asSubclass(android.app.Activity::class.java),
            launch.setClassName(app, info.name)
        ).setup().get() as CloudFileBrowsingActivity
        val rows = screen.mBind.recyclerView.adapter as FileAdapter
        // Rows arrive from the stub backend asynchronously, so this waits until the adapter holds
        // data.
        await { rows.data.isNotEmpty() }

        println("Screen: ${screen.javaClass.simpleName}")
        println("Title: ${screen.mBind.tvRootPath.text}")
        // Each navigation entry adds " > name" after the root label; an empty navigation prints
        // just the root.
        println("Path: ${screen.mBind.tvRootPath.text}" + screen.navigation.joinToString("") { " > ${it.name}" })
        rows.data.forEach { println("Row: ${if (it.isFolder == 1) "[folder]" else "[file]"} ${it.fileName}") }
        // All three seeded nodes share parent "0", and all three are listed.
        assertEquals(3, rows.data.size)
    }
}
