/*
 * Runs uploads and downloads through CloudViewModel and the browsing screen against the stub
 * backend, with the network type faked by useNetwork. Tests queue tasks, answer the mobile-data
 * prompt by clicking its popup buttons, wait on task states with awaitMain, and compare stored
 * bytes with the local files. setUp clears the backend and the stored prompt answer
 * isCloudMobileDataTips before each test. The tests also check the order rules: a task paused
 * before startUploadWork or startDownloadWork stays paused until it is resumed by itself.
 */
package com.renvivo.app.ui.cloud.vm

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.renvivo.app.R
import com.hjq.permissions.Permission
import com.renvivo.app.app.isCloudMobileDataTips
import com.renvivo.app.data.model.bean.cloud.CloudFile.State
import com.renvivo.app.data.model.bean.cloud.CloudSpaceType
import com.renvivo.app.stub.backend.StubBackend
import com.renvivo.app.stub.backend.cloud
import com.renvivo.app.ui.cloud.activity.browse
import com.renvivo.app.ui.cloud.activity.click
import com.renvivo.app.ui.cloud.activity.popup
import com.renvivo.app.ui.cloud.activity.rows
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CloudTransferTest {
    private val vm = CloudViewModel()

    @Before
    fun setUp() {
        StubBackend.start()
        StubBackend.state.clear()
        // The stored answer is global: a negative answer sets it to true, a positive answer to
        // false.
        isCloudMobileDataTips = null
    }

    /**
     * Local files are written to the app cache directory.
     */
    private fun localFile(name: String, bytes: ByteArray) =
        File(RuntimeEnvironment.getApplication().cacheDir, name).apply { writeBytes(bytes) }

    @Test
    fun fileChosenInTheBrowsingScreenUploadsOnWifiAndIsListed() {
        useNetwork(ConnectivityManager.TYPE_WIFI)
        // An external storage directory and the all-files permission are set up before the upload
        // menu is used.
        ShadowEnvironment.addExternalDir("sdcard")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Permission.MANAGE_EXTERNAL_STORAGE)
        val file = localFile("notes.txt", "hello cloud".toByteArray())
        val screen = browse("spaceType" to CloudSpaceType.MY_SPACE.type)
        awaitMain { screen.mBind.ivAdd.visibility == View.VISIBLE }
        screen.mBind.ivAdd.performClick()
        popup(R.id.tvUploadFile).click(R.id.tvUploadFile)
        var chooser: ShadowActivity.IntentForResult? = null
        awaitMain { shadowOf(screen).nextStartedActivityForResult?.also { chooser = it } != null }
        // The screen starts the file chooser with request code 1000. The result goes back through
        // the same intent, with the file_path and file_size extras the screen reads.
        assertEquals(1000, chooser!!.requestCode)
        val result = Intent().putExtra("file_path", file.absolutePath).putExtra("file_size", file.length())
        shadowOf(screen).receiveResult(chooser!!.intent, Activity.RESULT_OK, result)

        awaitMain { screen.rows == listOf("notes.txt") }
        val stored = StubBackend.state.cloud.nodes.values.single()
        assertArrayEquals(file.readBytes(), StubBackend.state.cloud.bytes[stored.key])
        assertEquals(State.DONE, vm.findAllUploadTask().finished.last().state)
    }

    @Test
    fun onMobileDataTheDialogAsksAndEachAnswerQueuesAsTheCodeSays() {
        useNetwork(ConnectivityManager.TYPE_MOBILE)
        val activity = activity()
        val file = localFile("a.bin", ByteArray(100) { it.toByte() })
        val picked = vm.buildLocalMedia(activity, 0, file.absolutePath)!!
        // Each answer queues the picked file again, idles so the prompt popup appears, and clicks
        // one button in the latest popup.
        fun answer(button: Int) {
            vm.addUploadFileTask(activity, arrayListOf(picked), CloudSpaceType.MY_SPACE, "0")
            shadowOf(android.os.Looper.getMainLooper()).idle()
            val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
            popup.contentView.findViewById<TextView>(button)!!.performClick()
        }

        answer(R.id.tvDialogNegative)
        assertEquals(true, isCloudMobileDataTips)
        val waiting = vm.findAllUploadTask().unfinished.last()
        assertEquals(State.PAUSED, waiting.state)

        // Cleared again before the second answer, since the first answer stored true.
        isCloudMobileDataTips = null
        answer(R.id.tvDialogPositive)
        assertEquals(false, isCloudMobileDataTips)
        // The newest task by id is picked, whether it has already moved to the finished list or
        // not.
        val started = vm.findAllUploadTask().let { it.unfinished + it.finished }.maxBy { it.id }
        awaitMain { started.state == State.DONE }
        // The earlier task stays paused while the newer one uploads.
        assertEquals(State.PAUSED, waiting.state)

        // pause, resume, delete, clear finished and count
        val before = vm.findAllTaskCount()
        // Resuming the paused task finishes it, and the task count falls by one; the backend then
        // holds both uploads.
        vm.startOrPauseUploadWork(waiting, true)
        awaitMain { waiting.state == State.DONE }
        assertEquals(before - 1, vm.findAllTaskCount())
        assertEquals(2, StubBackend.state.cloud.nodes.size)
        vm.stopUploadWork()
        vm.addUploadFileTask(activity, file.absolutePath, CloudSpaceType.MY_SPACE, "0", 100)
        val queued = vm.findAllUploadTask().unfinished.last()
        // Paused before startUploadWork and still paused afterward, so starting the queue does not
        // resume paused tasks.
        vm.startOrPauseUploadWork(queued, false)
        vm.startUploadWork()
        assertEquals(State.PAUSED, queued.state)
        vm.deleteUploadFileWork(queued.id)
        assertNull(vm.getUploadCloudFile(queued.id))
        vm.deleteUploadCompleteFileWork()
        assertTrue(vm.findAllUploadTask().finished.isEmpty())
        assertEquals(before - 1, vm.findAllTaskCount())
    }

    @Test
    fun uploadsHeldForWifiGoUpWhenTheConnectionTurnsToWifi() {
        useNetwork(ConnectivityManager.TYPE_MOBILE)
        val activity = activity()
        val files = listOf(localFile("w1.bin", ByteArray(10) { 1 }), localFile("w2.bin", ByteArray(20) { 2 }))
        // Queues both files with the default space arguments. The negative answer holds both as
        // paused.
        vm.addUploadFileTask(activity, ArrayList(files.map { vm.buildLocalMedia(activity, 0, it.absolutePath)!! }))
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
            .contentView.findViewById<TextView>(R.id.tvDialogNegative)!!.performClick()
        assertEquals(listOf(State.PAUSED, State.PAUSED), vm.findAllUploadTask().unfinished.takeLast(2).map { it.state })

        useNetwork(ConnectivityManager.TYPE_WIFI)
        // The broadcast only schedules the check; the looper is idled and then advanced one second
        // before the queued uploads start.
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // The receiver reads the network one second after the broadcast.
        shadowOf(Looper.getMainLooper()).apply { idle(); idleFor(Duration.ofSeconds(1)) }
        awaitMain { StubBackend.state.cloud.nodes.size == 2 }
        // Bytes are compared as lists, because ByteArray equality is by identity.
        assertEquals(files.map { it.readBytes().toList() }.toSet(), StubBackend.state.cloud.bytes.values.map { it.toList() }.toSet())
    }

    @Test
    fun downloadOfAFileMissingOnTheServerFailsAndSavesNothing() {
        useNetwork(ConnectivityManager.TYPE_WIFI)
        val node = storedFile("gone.txt", "gone".toByteArray())
        // The node stays, but its stored bytes are removed, so the info lookup succeeds and the
        // transfer itself fails, leaving no file on disk.
        StubBackend.state.cloud.bytes.remove(node.key)
        vm.getFileInfoAndDownload(activity(), node.sourceID, "gone.txt")
        awaitMain { vm.findAllDownloadTask().unfinished.any { it.state == State.FAILED } }
        val failed = vm.findAllDownloadTask().unfinished.single()
        assertFalse(File(failed.filePath).exists())
        vm.deleteDownloadFileWork(failed.filePath)
    }

    @Test
    fun downloadFetchesInfoAndWritesTheBackendsBytes() {
        useNetwork(ConnectivityManager.TYPE_WIFI)
        val bytes = ByteArray(20_000) { (it % 251).toByte() }
        val node = storedFile("photo.png", bytes)
        // Fetches the node's info, then downloads it; the saved file must match the stored bytes
        // exactly.
        vm.getFileInfoAndDownload(activity(), node.sourceID, "photo.png")
        awaitMain { vm.findAllDownloadTask().finished.isNotEmpty() }
        val done = vm.findAllDownloadTask().finished.last()
        assertArrayEquals(bytes, File(done.filePath).readBytes())

        // With downloads stopped, a task queued directly with the node's id and key stays WAITING.
        vm.stopDownloadWork()
        vm.addDownloadFileTask(true, node.sourceID, node.key, "copy.png", "", 20_000, "cloud")
        val copy = vm.findAllDownloadTask().unfinished.single()
        assertEquals(State.WAITING, copy.state)
        // Paused before startDownloadWork, it stays paused and is the only task counted; resuming
        // it alone completes the copy.
        vm.startOrPauseDownloadWork(copy, false)
        vm.startDownloadWork()
        assertEquals(State.PAUSED, copy.state)
        assertEquals(1, vm.findAllTaskCount())
        vm.startOrPauseDownloadWork(copy, true)
        awaitMain { copy.state == State.DONE }
        assertArrayEquals(bytes, File(copy.filePath).readBytes())
        vm.deleteDownloadFileWork(copy.filePath)
        assertNull(vm.getDownloadCloudFile(copy.filePath))
        vm.deleteDownloadCompleteFileWork()
        assertTrue(vm.findAllDownloadTask().finished.isEmpty())
    }

    @Test
    fun noPermissionOrFullSpaceShowsItsToastAndOpensNoPicker() {
        val activity = activity()
        // Without the management permission, a school-database pick shows the no-permission toast.
        StubBackend.state.cloud.hasCloudDiskMgrPerm = false
        vm.chooseUploadFile(activity, false, CloudSpaceType.SCHOOL_DATABASE)
        awaitMain { ShadowToast.getLatestToast() != null }
        assertEquals(activity.getString(R.string.cloud_warn_not_permission), ShadowToast.getTextOfLatestToast())

        // Filling the user space to its total makes a my-space pick show the no-space toast
        // instead.
        StubBackend.state.cloud.user.useSize = StubBackend.state.cloud.user.totalSize
        // Reset so the wait below sees the second toast, not the first one.
        ShadowToast.reset()
        vm.chooseUploadFile(activity, true, CloudSpaceType.MY_SPACE)
        awaitMain { ShadowToast.getLatestToast() != null }
        assertEquals(activity.getString(R.string.cloud_warn_not_space), ShadowToast.getTextOfLatestToast())
        // Neither case starts an activity or adds a fragment, so no picker ever opens.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(activity.supportFragmentManager.fragments.isEmpty())
    }
}
