package com.evrovia.allpointsrewards.view.launcher

import android.content.Intent
import android.view.MenuItem
import androidx.annotation.LayoutRes
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.evrovia.doublekwik.R
import shared.common.lib.android.location.LocationAware
import shared.common.lib.android.location.LocationHelper
import shared.common.lib.android.location.LocationMixin

/** A screen with the app's toolbar (`R.id.toolbar` in its layout). */
interface ToolbarHost {
    val toolbarMixin: ToolbarMixin
}

class ToolbarMixin(val activity: AppCompatActivity) {
    val toolbar: Toolbar get() = activity.findViewById(R.id.toolbar)
}

/** Makes the toolbar the screen's action bar, then lets [block] set it up (title, up button). */
fun ToolbarHost.onCreateToolbarMixin(block: ActionBar.() -> Unit = {}) {
    toolbarMixin.activity.setSupportActionBar(toolbarMixin.toolbar)
    toolbarMixin.activity.supportActionBar?.block()
}

val ToolbarHost.toolbar: Toolbar get() = toolbarMixin.toolbar

/** A screen whose toolbar's up button closes it. */
abstract class UpScreen : AppCompatActivity(), ToolbarHost {

    override lateinit var toolbarMixin: ToolbarMixin

    /** Sets [layout] and its toolbar: [title] and the up button. */
    protected fun setContentView(@LayoutRes layout: Int, title: String?) {
        setContentView(layout)
        toolbarMixin = ToolbarMixin(this)
        onCreateToolbarMixin {
            this.title = title
            setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        if (item.itemId == android.R.id.home) true.also { finish() } else super.onOptionsItemSelected(item)
}

/** An [UpScreen] that asks for the location: it hands its results to its [LocationMixin]. */
abstract class LocationUpScreen : UpScreen(), LocationAware {

    override val locationMixin = LocationMixin(this)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        LocationHelper.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        LocationHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }
}
