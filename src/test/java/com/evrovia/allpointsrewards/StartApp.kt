/*
 * Starts the app under Robolectric against a running StubServer and reports what its first screen
 * shows. start points the app's base URL at the server and places the device. It then builds
 * whatever activity the launch intent names and idles for five seconds. Finally it prints the view
 * tree and any showing dialog, and renders the decor view to a PNG. printViews walks the tree
 * depth-first, indenting two spaces per level.
 */
package com.evrovia.allpointsrewards

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.evrovia.allpointsrewards.testing.deviceAt
import com.evrovia.allpointsrewards.testing.waitUntil
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import shared.common.core.data.config.ServiceConfig
import stubs.server.StubServer
import java.io.File

/**
 * The README's start command, not a test (the normal test run leaves it out): starts the server
 * replacement, opens the launcher activity under Robolectric as a device at the given place would,
 * prints what the screen shows and writes a PNG of it to target/start/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        val server = StubServer()
        val url = server.start()
        // commit writes synchronously, so the URL is stored before the activity is built.
        AllPointRewardsApplication.instance.preferences.edit().putString(ServiceConfig.BASE_URL_KEY, url).commit()
        // Grants location permission and reports this position, for screens that ask for the
        // device's location.
        deviceAt(41.8851, -87.6201)
        // The finally block stops the server even when building or rendering the screen throws.
        try {
            val app = RuntimeEnvironment.getApplication()
            // Taking the class from the launch intent opens whatever activity the manifest
            // declares as launcher, not a fixed one.
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val screen = Class.forName(launch.component!!.className) as Class<android.app.Activity>
            val activity = Robolectric.buildActivity(screen, launch).setup().get()
            // waitUntil idles the main looper on each pass, so background work and its UI updates
            // get five seconds to run. The condition checks only the time.
            val settled = System.currentTimeMillis() + 5_000
            waitUntil { System.currentTimeMillis() > settled }

            println("== ${activity.javaClass.simpleName}: ${activity.title}")
            printViews(activity.window.decorView, "")
            (ShadowAlertDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.let { dialog ->
                println("== dialog: " + dialog.findViewById<TextView>(android.R.id.message)?.text)
            }
            val root = activity.window.decorView
            // The decor view has its size after setup's layout pass, and the @Config qualifiers
            // fix the screen it fills.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // mkdirs creates target/start when missing. The path is relative to the test run's
            // working directory.
            val file = File("target/start/screen.png").apply { parentFile!!.mkdirs() }
            // PNG is lossless, so the quality argument of 100 has no effect.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== screenshot: ${file.absolutePath}")
        } finally {
            server.stop()
        }
    }

    private fun printViews(view: View, indent: String) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.visibility != View.VISIBLE) return
        // Uses a TextView's non-blank text, or else a non-blank content description.
        val text = (view as? TextView)?.text?.takeIf { it.isNotBlank() } ?: view.contentDescription?.takeIf { it.isNotBlank() }
        // getResourceEntryName throws for ids without a resource entry, such as generated ones.
        // runCatching turns that into no name.
        val name = view.id.takeIf { it != View.NO_ID }?.let { runCatching { view.resources.getResourceEntryName(it) }.getOrNull() }
        // Prints a line such as "Button #ok: OK". A view with neither text nor name prints
        // nothing, but its children are still visited.
        if (text != null || name != null) println("$indent${view.javaClass.simpleName}${name?.let { " #$it" } ?: ""}${text?.let { ": $it" } ?: ""}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printViews(view.getChildAt(it), "$indent  ") }
    }
}
