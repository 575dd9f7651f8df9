package com.evrovia.allpointsrewards.view.launcher

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.evrovia.doublekwik.R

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
