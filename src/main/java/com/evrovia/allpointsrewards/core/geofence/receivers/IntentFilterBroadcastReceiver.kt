package com.evrovia.allpointsrewards.core.geofence.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.os.Build
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import io.reactivex.Observable

/** Hands each broadcast it receives to [onIntent]; registered on the application while a stream is subscribed. */
class IntentFilterBroadcastReceiver(private val onIntent: (Intent) -> Unit) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) = onIntent(intent)

    companion object {
        /** Emits each time location providers are switched on or off. */
        val locationServicesStream: Observable<Intent> = Observable.create { emitter ->
            val context = AllPointRewardsApplication.instance
            val receiver = IntentFilterBroadcastReceiver { emitter.onNext(it) }
            val filter = IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION)
            // A system broadcast, so it reaches a receiver that is not exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(receiver, filter)
            }
            emitter.setCancellable { context.unregisterReceiver(receiver) }
        }
    }
}
