package com.evrovia.allpointsrewards.view.connectivity

import android.content.Context
import android.media.AudioManager
import android.net.ConnectivityManager
import androidx.appcompat.app.AlertDialog

object DialogHelper {

    fun <T> progressTransformer(onStart: () -> Unit, onEnd: () -> Unit) = ProgressTransformer<T>(onStart, onEnd)

    /** Whether the device has a connected network. */
    fun isConnected(context: Context): Boolean =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

    /** Shows the dialog, with the volume keys on the media volume while it is up, and calls [onDismiss] when it goes. */
    fun showWithOnDismissVolumeLevelHandling(builder: AlertDialog.Builder, onDismiss: () -> Unit): AlertDialog =
        builder.setOnDismissListener { onDismiss() }.show().apply { volumeControlStream = AudioManager.STREAM_MUSIC }
}
