package com.evrovia.allpointsrewards.testing

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.view.dashboard.DashboardActivity
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import org.junit.Assert.assertEquals
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import shared.common.core.data.config.ServiceConfig
import stubs.server.StubServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Runs the server replacement on a free loopback port for one test, with the app's base URL pointed at it; then [setUp]. */
class ServerRule(private val setUp: () -> Unit = {}) : ExternalResource() {
    lateinit var server: StubServer

    override fun before() {
        server = StubServer()
        val url = server.start()
        AllPointRewardsApplication.instance.preferences.edit().putString(ServiceConfig.BASE_URL_KEY, url).commit()
        setUp()
    }

    override fun after() = server.stop()

    /** Makes the server answer [method] [path] with [answer] only once the returned release is called, as a slow server. */
    fun answerLater(method: String, path: String, answer: StubServer.() -> StubServer.Response): () -> Unit {
        val latch = CountDownLatch(1)
        server.route(method, path) { latch.await(10, TimeUnit.SECONDS); server.answer() }
        return latch::countDown
    }
}

/** The messages of the dialogs showing. */
fun shownMessages(): List<String?> = ShadowDialog.getShownDialogs().filter { it.isShowing }
    .map { it.findViewById<TextView>(android.R.id.message)?.text?.toString() }

/** Closes [screen] while [release] holds its request, then lets the answer come: the closed screen shows nothing of it. */
fun closeBeforeTheAnswer(screen: ActivityController<*>, release: () -> Unit) {
    screen.pause().stop().destroy()
    val shown = shownMessages()
    release()
    val end = System.currentTimeMillis() + 500
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    assertEquals(shown, shownMessages())
}

/** Binds [row]'s holder to the item at [position], as the list does when it reuses the row. */
@Suppress("UNCHECKED_CAST")
fun RecyclerView.bindRowTo(row: View, position: Int) =
    (adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(getChildViewHolder(row), position)

/** Idles the main looper until [done], for work that runs on Rx's io threads; fails after 10 s. */
fun waitUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(20)
    }
}

/** The user has allowed location, and the device reports [latitude], [longitude]. */
fun deviceAt(latitude: Double, longitude: Double) {
    val app = org.robolectric.RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
    val manager = app.getSystemService(android.content.Context.LOCATION_SERVICE) as android.location.LocationManager
    shadowOf(manager).simulateLocation(android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        time = System.currentTimeMillis()
    })
}


/** Home, as Android starts the app. */
fun startHome(): DashboardActivity {
    val app = org.robolectric.RuntimeEnvironment.getApplication()
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    assertEquals(DashboardActivity::class.java.name, launch.component!!.className)
    return Robolectric.buildActivity(DashboardActivity::class.java, Intent(launch)).setup().get()
}
