/*
 * Marks a screen that owns a ConnectivityState for the connectivity extensions.
 */
package com.evrovia.allpointsrewards.view.connectivity

interface ConnectivityHost {
    val connectivityMixin: ConnectivityState
}
