/*
 * Common base type for every settings row the adapter can list.
 */
package com.evrovia.allpointsrewards.view.settingsScreen

open class Row()
