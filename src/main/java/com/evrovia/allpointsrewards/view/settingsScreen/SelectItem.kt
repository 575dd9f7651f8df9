/*
 * Settings row offering a choice among options, keeping the chosen option's value in
 * selectedValue.
 */
package com.evrovia.allpointsrewards.view.settingsScreen

import android.view.View

class SelectItem(
        val title: String,
        var selectedValue: Int,
        val entries: List<SelectOption>,
        val onSelect: ((View, SelectOption) -> Unit)?
) : Row()
