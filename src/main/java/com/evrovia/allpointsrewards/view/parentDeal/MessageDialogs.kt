package com.evrovia.allpointsrewards.view.parentDeal

import android.content.Context
import androidx.appcompat.app.AlertDialog

/** A dialog that only tells the user something; the caller adds its button and shows it. */
object MessageDialogs {
    fun create(context: Context, message: String): AlertDialog.Builder = AlertDialog.Builder(context).setMessage(message)
}
