/*
 * Holds per-activity connectivity state: the relay that releases waiting checks, and the offline
 * dialog currently shown.
 */
package com.evrovia.allpointsrewards.view.connectivity

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import io.reactivex.subjects.PublishSubject

class ConnectivityState(val activity: AppCompatActivity) {

    val connectivityRelay = PublishSubject.create<Connectivity>()
    var dialog: AlertDialog? = null
}
