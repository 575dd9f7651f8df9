package com.evrovia.allpointsrewards.testing

import android.content.Intent
import android.os.Looper
import com.evrovia.allpointsrewards.view.dashboard.DashboardActivity
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import org.junit.Assert.assertEquals
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import shared.common.core.data.config.ServiceConfig
import stubs.server.StubServer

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
}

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
