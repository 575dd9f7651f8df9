/*
 * Settings row with a switch; the adapter keeps checked in step with it.
 */
package com.evrovia.allpointsrewards.view.settingsScreen

import android.view.View

class ToggleItem(
        val title: String,
        val text: String,
        var checked: Boolean,
        val onCheckedChange: ((View, Boolean) -> Unit)?
) : Row()
