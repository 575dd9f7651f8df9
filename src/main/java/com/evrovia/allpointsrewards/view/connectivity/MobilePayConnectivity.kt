/*
 * Shows dialogs on an Activity in a given font. One is a progress dialog that a
 * ProgressTransformer opens when the stream starts and closes when it ends. The other is a message
 * dialog with one OK button that reports when it is dismissed.
 */
package com.evrovia.allpointsrewards.view.connectivity

import android.app.Activity
import android.app.ProgressDialog
import androidx.appcompat.app.AlertDialog
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.applyTypefaceToAlert
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.applyTypefaceToProgress
import com.evrovia.doublekwik.R
import lib.common.core.ui.text.font.FontFamily

/** A progress dialog with [message] in [font] while the request runs. */
fun <T> DialogHelper.progressDialogTransformer(activity: Activity, message: String, font: FontFamily): ProgressTransformer<T> {
    // Both lambdas share this variable, so onEnd dismisses whichever dialog onStart last showed;
    // if no start came first, the ?. call does nothing.
    var dialog: ProgressDialog? = null
    return ProgressTransformer({
        dialog = ProgressDialog.show(activity, "", message, true).apply { applyTypefaceToProgress(font) }
    }, { dialog?.dismiss() })
}

/** [message] with OK, in [font]; [onDismiss] runs when it goes. */
fun DialogHelper.showMessageDialog(activity: Activity, message: String, onDismiss: () -> Unit, font: FontFamily) {
    // The font is applied to the AlertDialog that show() returns, so it is styled once it is on
    // screen.
    AlertDialog.Builder(activity)
        .setMessage(message)
        .setPositiveButton(R.string.ok, null)
        .setOnDismissListener { onDismiss() }
        .show()
        .applyTypefaceToAlert(font)
}
