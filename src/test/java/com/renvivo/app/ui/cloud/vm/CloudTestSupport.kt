package com.renvivo.app.ui.cloud.vm

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.appcompat.app.AppCompatActivity
import com.renvivo.app.R
import com.renvivo.app.stub.backend.CloudNode
import com.renvivo.app.stub.backend.StubBackend
import com.renvivo.app.stub.backend.cloud
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/** Runs the main looper until [done] holds (transfers and http calls finish on other threads). */
fun awaitMain(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(10)
    }
}

/** Makes [type] the active connection; mobile data is LTE, as NetworkUtils reads its subtype. */
fun useNetwork(type: Int) {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    val subType = if (type == ConnectivityManager.TYPE_MOBILE) TelephonyManager.NETWORK_TYPE_LTE else 0
    shadowOf(cm).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subType, true, NetworkInfo.State.CONNECTED)
    )
}

fun activity(): AppCompatActivity =
    Robolectric.buildActivity(AppCompatActivity::class.java).apply { get().setTheme(R.style.AppTheme) }.setup().get()

/** A file stored in the backend's root of my space. */
fun storedFile(name: String, bytes: ByteArray, type: Int = 1): CloudNode {
    val s = StubBackend.state.cloud
    val key = s.newId("k")
    s.bytes[key] = bytes
    return CloudNode(s.newId("s"), name, "0", false, type, size = bytes.size.toLong(), key = key)
        .also { s.nodes[it.sourceID] = it }
}
