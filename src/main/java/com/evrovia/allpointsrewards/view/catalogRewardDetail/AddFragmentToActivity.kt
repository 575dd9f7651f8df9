/*
 * Adds a view-less fragment to an activity, tagged with its class's canonical name so it can be
 * found again by that tag.
 */
package com.evrovia.allpointsrewards.view.catalogRewardDetail

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

fun <A : Fragment> AppCompatActivity.addFragmentToActivity(fragment: A) {

    supportFragmentManager.beginTransaction().apply {
        add(fragment, fragment.javaClass.canonicalName)
    }.commit()
}
