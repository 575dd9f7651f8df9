/*
 * Lists Country values in a spinner under their localized display names instead of their enum
 * names, both in the closed spinner and in its drop-down rows. Each override lets ArrayAdapter
 * inflate or reuse the row, then overwrites its text, so both layouts need a TextView root for the
 * cast.
 */
package com.evrovia.allpointsrewards.view.registrationScreen.util

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.evrovia.doublekwik.R

/** The mobile number's country picker: each country by its display name; getItem gives the Country. */
class CountryAdapter(context: Context, items: Array<Country>) :
    ArrayAdapter<Country>(context, R.layout.spinner_item_text, items) {

    init {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        (super.getView(position, convertView, parent) as TextView).apply { text = getItem(position)!!.displayName(context) }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
        (super.getDropDownView(position, convertView, parent) as TextView).apply { text = getItem(position)!!.displayName(context) }
}
