/*
 * Hosts the product introduction fragment in a bare activity. The tests check that the app kind,
 * read from the system property renvivo.app.type, picks the image requested through Glide. They
 * also check that opening the page records one view event and a screen whose page name and title
 * are set. resetAppKind clears the property after each test so no kind leaks into the next one.
 */
package com.renvivo.app.ui.lives.fragment

import android.os.Bundle
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.hina.analytics.HinaCloudSDK
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProductIntroductionFragmentTest {

    /** Hosts the page as a tab host would. */
    class Host : FragmentActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // commitNow attaches the fragment before setup returns, so openPage can find it by its
            // tag.
            setContentView(FrameLayout(this).apply { id = 1 })
            supportFragmentManager.beginTransaction().add(1, ProductIntroductionFragment.newInstance(), "page").commitNow()
        }
    }

    private fun openPage(): ProductIntroductionFragment {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        return host.supportFragmentManager.findFragmentByTag("page") as ProductIntroductionFragment
    }

    /**
     * Reads the request Glide keeps on the image view's tag as text; the tests only check that it
     * names the image file.
     */
    private fun requestedImage(page: ProductIntroductionFragment): String =
        page.mBind.ivEmpty.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag).toString()

    @After
    fun resetAppKind() {
        System.clearProperty("renvivo.app.type")
    }

    @Test
    fun showsTheImageOfTheAppKindReportsTheViewAndNamesThePage() {
        System.setProperty("renvivo.app.type", "parent")
        val page = openPage()
        assertTrue(requestedImage(page), requestedImage(page).contains("parents.png"))

        val sdk = HinaCloudSDK.getInstance()
        // The analytics SDK's recorded events hold only this page's view event.
        assertEquals(listOf("BBZX_TOCOFF_BRIEF_VIEW"), sdk.events.map { it.name })
        val properties = sdk.screens.last().properties
        assertEquals("产品介绍", properties.getString("page_name"))
        assertEquals("产品介绍", properties.getString("page_title"))
    }

    @Test
    fun otherAppKindsShowTheTeacherImage() {
        System.setProperty("renvivo.app.type", "teacher")
        // The teacher kind gets the teacher image.
        assertTrue(requestedImage(openPage()).contains("teacher.png"))
    }
}
