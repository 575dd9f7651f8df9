package lib.common.core.ui.text.font

import android.widget.TextView

fun FontHelper.applyStyle(textView: TextView, style: FontStyle) = applyFont(textView, style)

fun TextView.applyFont(style: FontStyle) = FontHelper.applyFont(this, style)

fun TextView.applyFontStyle(style: FontStyle) = FontHelper.applyFont(this, style)
