/*
 * Settings row with no data, drawn by the adapter as a divider.
 */
package com.evrovia.allpointsrewards.view.settingsScreen

class DividerItem : Row()
