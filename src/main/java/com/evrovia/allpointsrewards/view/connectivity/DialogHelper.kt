package com.evrovia.allpointsrewards.view.connectivity

import android.content.Context
import android.media.AudioManager
import android.net.ConnectivityManager
import androidx.appcompat.app.AlertDialog

object DialogHelper {

    fun <T> progressTransformer(haveStartedDo: () -> Unit, haveCompletedDo: () -> Unit) = ProgressTransformer<T>(haveStartedDo, haveCompletedDo)

    fun <T> withProgress(whenVisible: () -> Unit, whenHidden: () -> Unit) = ProgressTransformer<T>(whenVisible, whenHidden)

    fun <T> refreshTransformer(onStart: () -> Unit, onEnd: () -> Unit) = ProgressTransformer<T>(onStart, onEnd)

    fun <T> maybeWithProgress(onShow: () -> Unit, onHide: () -> Unit) = ProgressTransformer<T>(onShow, onHide)

    fun <T> singleWithProgress(onShow: () -> Unit, onHide: () -> Unit) = ProgressTransformer<T>(onShow, onHide)

    fun <T> showProgress(onShow: () -> Unit, onHide: () -> Unit) = ProgressTransformer<T>(onShow, onHide)

    /** Whether the device has a connected network. */
    fun isConnected(context: Context): Boolean =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

    /** Shows the dialog, with the volume keys on the media volume while it is up, and calls [onDismiss] when it goes. */
    fun showWithOnDismissVolumeLevelHandling(builder: AlertDialog.Builder, onDismiss: () -> Unit): AlertDialog =
        builder.setOnDismissListener { onDismiss() }.show().apply { volumeControlStream = AudioManager.STREAM_MUSIC }
}
