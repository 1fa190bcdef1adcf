/*
 * Exercises the cloud file browsing screen against the stub backend, which each test starts and
 * wipes first. Helpers from this package open the screen with extras (browse), seed nodes (node),
 * wait on conditions (await) and act on popups (popup, click, text, check), while rows reads the
 * listed names. The tests cover listing, refresh, empty and error states, capacity dialogs and the
 * expiry banner, new-folder flows per space type, and the header's routes.
 */
package com.renvivo.app.ui.cloud.activity

import android.view.View
import android.widget.TextView
import com.renvivo.app.R
import com.renvivo.app.app.eventViewModel
import com.renvivo.app.app.weight.loadCallBack.EmptyCallback
import com.renvivo.app.app.weight.loadCallBack.ErrorCallback
import com.renvivo.app.stub.backend.StubBackend
import com.renvivo.app.stub.backend.cloud
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class CloudFileBrowsingActivityTest {
    /**
     * A getter, so each read sees StubBackend.state as it is now, after clear.
     */
    private val cloud get() = StubBackend.state.cloud

    @Before
    fun setUp() {
        StubBackend.start()
        // Cleared per test so nodes and settings from one test do not reach the next.
        StubBackend.state.clear()
    }

    @Test
    fun browseListsTheFolderRefreshesAndShowsEmptyAndErrorStates() {
        node("f1", "Lessons", "0", 1)
        // s1 sits under f1, so browsing f1 lists only it; f3 has no children.
        node("s1", "a.txt", "f1", 1, isFolder = false)
        node("f3", "Empty", "0", 1)
        val screen = browse("spaceType" to 1, "parentId" to "f1", "parentName" to "Lessons")
        await { screen.rows == listOf("a.txt") }
        // spaceType 1 labels the root 我的空间.
        assertEquals("我的空间", screen.mBind.tvRootPath.text)
        // One path entry, for the folder opened by the extras.
        assertEquals(1, screen.mBind.rvPath.adapter!!.itemCount)

        node("s2", "b.txt", "f1", 1, isFolder = false)
        // Wrapped in await so autoRefresh is retried until it returns true.
        await { screen.mBind.refreshLayout.autoRefresh() }
        await { screen.rows == listOf("a.txt", "b.txt") }

        val empty = browse("spaceType" to 1, "parentId" to "f3", "parentName" to "Empty")
        // A folder with no children shows the empty state.
        await { empty.loadSir.currentCallback == EmptyCallback::class.java }

        val failed = browse("spaceType" to 1, "parentId" to "gone", "parentName" to "Gone")
        // A parent id the backend does not know yields the error state, with the message checked
        // below.
        await { failed.loadSir.currentCallback == ErrorCallback::class.java }
        assertEquals("文件不存在", failed.findViewById<TextView>(R.id.tvErrorMsg)!!.text)
    }

    @Test
    fun capacityDecidesDialogsBannerAndAddButton() {
        // Cloud space not opened: a dialog appears, its positive button finishes the screen, and
        // the add button stays hidden.
        cloud.opened = false
        val notOpened = browse()
        popup(R.id.tvDialogPositive).click(R.id.tvDialogPositive)
        assertTrue(notOpened.isFinishing)
        assertEquals(View.GONE, notOpened.mBind.ivAdd.visibility)

        cloud.opened = true
        // Opened but 0 days left counts as expired, with the same dialog and finish.
        cloud.inst.expiredDay = 0
        val expired = browse()
        popup(R.id.tvDialogPositive).click(R.id.tvDialogPositive)
        assertTrue(expired.isFinishing)

        cloud.inst.expiredDay = 12
        val expiring = browse("spaceType" to 1)
        await { expiring.mBind.stvExpire.visibility == View.VISIBLE }
        // 12 days left: the end date is now plus 12 × 86,400,000 ms formatted yyyy-MM-dd, posted
        // as cloudExpiredEvent and shown in the banner.
        val end = SimpleDateFormat("yyyy-MM-dd").format(Date(System.currentTimeMillis() + 12 * 86_400_000L))
        assertEquals(end, eventViewModel.cloudExpiredEvent.value)
        assertTrue(expiring.mBind.stvExpire.text.contains(end))
        // With time left the add button shows and the screen stays open.
        assertEquals(View.VISIBLE, expiring.mBind.ivAdd.visibility)
        assertFalse(expiring.isFinishing)
    }

    private fun startNewFolder(screen: CloudFileBrowsingActivity): View {
        // The add button depends on the capacity answer, so wait until it shows.
        await { screen.mBind.ivAdd.visibility == View.VISIBLE }
        screen.mBind.ivAdd.performClick()
        // The add menu's folder entry opens the name form, returned for the test to fill.
        popup(R.id.tvAddFolder).click(R.id.tvAddFolder)
        return popup(R.id.etContent)
    }

    @Test
    fun newFolderInMySpaceNeedsOnlyAName() {
        val screen = browse("spaceType" to 1)
        val form = startNewFolder(screen)
        // With no name, OK creates nothing.
        form.click(R.id.tvOk)
        assertTrue(cloud.nodes.isEmpty())

        form.findViewById<TextView>(R.id.etContent)!!.text = "Docs"
        assertTrue(form.findViewById<View>(R.id.tvOk)!!.isEnabled)
        form.click(R.id.tvOk)
        await { screen.rows == listOf("Docs") }
        // The folder is created with type 1, matching spaceType 1.
        assertEquals(1, cloud.nodes.values.single().type)
    }

    @Test
    fun newFolderInTheSchoolLibraryNeedsAVisibleRange() {
        val screen = browse("spaceType" to 2)
        val form = startNewFolder(screen)
        // The school library, spaceType 2, shows the visible-range row.
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.tvVisible)!!.visibility)
        form.findViewById<TextView>(R.id.etContent)!!.text = "Plans"
        // A name alone is not enough here; OK stays disabled until a range is chosen.
        assertFalse(form.findViewById<View>(R.id.tvOk)!!.isEnabled)
        form.click(R.id.tvOk)
        assertTrue(cloud.nodes.isEmpty())

        form.click(R.id.tvVisible)
        // Picks a department and a staff member; the row then shows both joined by a full-width
        // comma.
        popup(R.id.llItems).apply { check("一年级", "李老师") }.click(R.id.tvOk)
        assertEquals("一年级，李老师", form.text(R.id.tvVisible))
        assertTrue(form.findViewById<View>(R.id.tvOk)!!.isEnabled)
        form.click(R.id.tvOk)
        await { screen.rows == listOf("Plans") }
        // Each picked entry is sent as id, type and name: d2 as dept, st1 as staff.
        assertEquals(
            listOf(listOf("d2", "dept", "一年级"), listOf("st1", "staff", "李老师")),
            cloud.nodes.values.single().authorizers.map { listOf(it["id"], it["type"], it["name"]) })
    }

    @Test
    fun newFolderAtTheAllianceRootOffersEveryAlliance() {
        val screen = browse("spaceType" to 4)
        val form = startNewFolder(screen)
        // At the alliance root nothing is preselected, so the range starts empty.
        assertEquals("", form.text(R.id.tvVisible))
        form.findViewById<TextView>(R.id.etContent)!!.text = "Shared"
        form.click(R.id.tvVisible)
        popup(R.id.llItems).apply { check("联盟小学") }.click(R.id.tvOk)
        form.click(R.id.tvOk)
        await { screen.rows == listOf("Shared") }
        // Only the picked alliance, sch2, is stored.
        assertEquals(listOf("sch2"), cloud.nodes.values.single().authorizers.map { it["id"] })
    }

    @Test
    fun newFolderInAnAllianceSubfolderRequiresTheParentsAlliances() {
        // fa carries the stub's alliance list as its authorizers.
        node("fa", "Alliance docs", "0", 4).authorizers = cloud.alliances
        val screen = browse("spaceType" to 4, "parentId" to "fa", "parentName" to "Alliance docs")
        // the parent folder's info is preloaded for the add flow
        await { screen.mViewModel.mParentFolderInfo.value?.sourceID == "fa" }
        val form = startNewFolder(screen)
        // The range is prefilled from the parent, so a name alone completes the form.
        assertEquals("阳光小学", form.text(R.id.tvVisible))
        form.findViewById<TextView>(R.id.etContent)!!.text = "Sub"
        form.click(R.id.tvOk)
        await { screen.rows == listOf("Sub") }
        // The stub stores the new folder as f1, with sch1 as its only authorizer.
        assertEquals(listOf("sch1"), cloud.nodes.getValue("f1").authorizers.map { it["id"] })
    }

    @Test
    fun headerRoutesCarryTheExtras() {
        // The search route gets spaceType under the key "type", next to the parent and alliance
        // extras.
        val screen = browse("spaceType" to 4, "parentId" to "fa", "parentName" to "Docs", "allianceId" to "al1")
        screen.mBind.tvSearch.performClick()
        val search = shadowOf(screen).nextStartedActivity
        assertEquals("app/cloud/fileSearch", search.action)
        assertEquals(listOf(4, "fa", "Docs", "al1"),
            listOf("type", "parentId", "parentName", "allianceId").map { search.extras!!.get(it) })
        screen.mBind.ivTransportList.performClick()
        // The transfer-list and description icons each start their own route.
        assertEquals("app/cloud/transferList", shadowOf(screen).nextStartedActivity.action)
        screen.mBind.ivDescription.performClick()
        assertEquals("app/cloud/cloudSpaceDescription", shadowOf(screen).nextStartedActivity.action)
    }
}
