/*
 * Settings row holding a section title, shown upper-cased by the adapter.
 */
package com.evrovia.allpointsrewards.view.settingsScreen

class HeaderItem(val text: String) : Row()
