package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.IntegerRes
import androidx.appcompat.app.AlertDialog
import lib.common.core.ui.text.font.FontFamily

fun applyTypefaceToAlert(dialog: AlertDialog, typeface: FontFamily) = dialog.applyTypefaceToAlert(typeface)

fun animateTextColor(view: TextView, @ColorRes colorRes: Int, @IntegerRes fadeTimeRes: Int) = view.animateTextColor(colorRes, fadeTimeRes)
