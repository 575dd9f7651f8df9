package com.evrovia.allpointsrewards.view.catalogRewardDetail.util

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/** An image view as wide as it is given, and as tall as its picture's shape makes it (16:9 without one). */
class AspectRatioImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val picture = drawable?.takeIf { it.intrinsicWidth > 0 && it.intrinsicHeight > 0 }
        val height = if (picture != null) width * picture.intrinsicHeight / picture.intrinsicWidth else width * 9 / 16
        setMeasuredDimension(width, height)
    }
}
