package com.evrovia.allpointsrewards.view.connectivity

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import io.reactivex.Maybe

/**
 * Asks [title]/[message] with [positive] (and [negative], if given): emits Unit on [positive],
 * completes empty when the dialog goes any other way. The dialog shows on subscription.
 */
fun DialogHelper.confirmDialog(
    activity: FragmentActivity,
    title: String,
    message: String,
    positive: String,
    negative: String? = null
): Maybe<Unit> = Maybe.create { emitter ->
    val builder = AlertDialog.Builder(activity)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(positive) { _, _ -> emitter.onSuccess(Unit) }
        .setOnDismissListener { emitter.onComplete() }
    negative?.let { builder.setNegativeButton(it, null) }
    val dialog = builder.show()
    emitter.setCancellable { if (dialog.isShowing) dialog.dismiss() }
}
