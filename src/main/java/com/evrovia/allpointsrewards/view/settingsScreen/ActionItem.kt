/*
 * Settings row that shows a title and runs an optional click callback.
 */
package com.evrovia.allpointsrewards.view.settingsScreen

import android.view.View

class ActionItem(val title: String, val onClick: ((View) -> Unit)? = null) : Row()
