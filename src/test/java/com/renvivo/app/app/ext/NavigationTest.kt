/*
 * Checks route-based navigation: an activity registered in the package manager with a "route"
 * meta-data entry is found by its route, and the extras passed to navigation land in the started
 * activity's @JvmField fields before initView runs. Routes declared by the app resolve to its
 * screens, and a route nothing answers still yields an intent with its extras.
 */
package com.renvivo.app.app.ext

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.core.os.bundleOf
import androidx.viewbinding.ViewBinding
import com.renvivo.app.app.app
import com.renvivo.app.app.base.BaseActivity
import com.renvivo.base.viewmodel.BaseViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    class TargetBinding(private val root: FrameLayout) : ViewBinding {
        override fun getRoot() = root

        companion object {
            @JvmStatic
            fun inflate(inflater: LayoutInflater) = TargetBinding(FrameLayout(inflater.context))
        }
    }

    class TargetActivity : BaseActivity<BaseViewModel, TargetBinding>() {
        /**
         * Each default differs from the extra sent, so every assertion below proves a write: "0"
         * to "42", 5 to null, false to true, empty to [a, b].
         */
        @JvmField var parentId: String = "0"
        @JvmField var spaceType: Int? = 5
        @JvmField var iCreate = false
        @JvmField var names: MutableList<String> = mutableListOf()
        var seenInInitView: String? = null

        override fun initView(savedInstanceState: Bundle?) {
            seenInInitView = parentId
        }
    }

    @Test
    fun extrasReachTheRoutedActivitysFields() {
        // Registers the test activity under route "test/target" through its meta-data, as a
        // manifest entry would.
        shadowOf(app.packageManager).addOrUpdateActivity(ActivityInfo().apply {
            name = TargetActivity::class.java.name
            packageName = app.packageName
            metaData = bundleOf("route" to "test/target")
        })
        // navigation takes no activity, yet the intents it starts are recorded on this one.
        val from = Robolectric.buildActivity(TargetActivity::class.java).setup().get()

        navigation("test/target", "parentId" to "42", "spaceType" to null, "iCreate" to true,
            "names" to arrayListOf("a", "b"))
        val intent = shadowOf(from).nextStartedActivity
        assertEquals("test/target", intent.action)
        assertEquals(TargetActivity::class.java.name, intent.component?.className)
        // Building the target from that intent lets its fields be checked after setup.
        val target = Robolectric.buildActivity(TargetActivity::class.java, intent).setup().get()
        assertEquals("42", target.seenInInitView)
        // A null extra clears the field, overriding its default of 5.
        assertNull(target.spaceType)
        assertEquals(true, target.iCreate)
        assertEquals(listOf("a", "b"), target.names)

        // The manifest's routes lead to the app's screens.
        navigation("app/cloud/cloudFileBrowsing")
        assertEquals("com.renvivo.app.ui.cloud.activity.CloudFileBrowsingActivity",
            shadowOf(from).nextStartedActivity.component?.className)

        // A route with no screen in this code goes out as an intent with that action and no target.
        navigation("app/cloud/transferList", arrayOf("type" to 1))
        val other = shadowOf(from).nextStartedActivity
        assertEquals("app/cloud/transferList", other.action)
        assertNull(other.component)
        // 0 is the fallback, so 1 shows the pair given in array form reached the extras.
        assertEquals(1, other.getIntExtra("type", 0))
    }
}
