package com.evrovia.allpointsrewards.view.settingsScreen

/** One choice of a SelectItem: [value] is its index in the item's entries, [label] what the list shows. */
data class SelectOption(val value: Int, val label: String)
