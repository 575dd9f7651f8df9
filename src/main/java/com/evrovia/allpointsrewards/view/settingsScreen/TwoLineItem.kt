package com.evrovia.allpointsrewards.view.settingsScreen

import android.view.View

/** A row with a title and a line of text under it; [onClick] runs when it is tapped. */
class TwoLineItem(val title: String, val text: String, val onClick: ((View) -> Unit)? = null) : Row()
