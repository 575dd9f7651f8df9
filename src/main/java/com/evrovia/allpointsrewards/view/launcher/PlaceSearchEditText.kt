/*
 * An edit text that lets its owner react when the back key is released, before the input method
 * sees the key. onKeyPreIme runs the optional callback, hides the soft keyboard and returns false,
 * so normal back handling still goes on.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatEditText

class PlaceSearchEditText : AppCompatEditText {

    /**
     * Called when the back key is released before the input method handles it.
     */
    var onKeyPreIme: (() -> Unit)? = null
    /**
     * Fetched in each constructor, since the field is a non-null val.
     */
    private val inputMethodManager: InputMethodManager

    constructor(context: Context) : super(context) {
        inputMethodManager = getContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inputMethodManager = getContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        inputMethodManager = getContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean {
        if (event != null && event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            onKeyPreIme?.invoke()
            inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
            // Returning false leaves the event unconsumed.
            return false
        }
        return super.onKeyPreIme(keyCode, event)
    }
}
