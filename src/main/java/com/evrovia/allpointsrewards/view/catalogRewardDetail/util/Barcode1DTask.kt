package com.evrovia.allpointsrewards.view.catalogRewardDetail.util

import android.graphics.Bitmap
import android.graphics.Color
import android.os.AsyncTask
import android.widget.ImageView
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import java.lang.ref.WeakReference

/**
 * Draws [value] as a barcode of [type] in [color] (on a see-through ground) into [imageView], off
 * the main thread. A value that the symbology can't encode calls [onError] instead.
 */
@Suppress("DEPRECATION")
class Barcode1DTask(
    imageView: ImageView,
    private val color: Int,
    private val type: BarcodeType,
    private val value: String,
    private val onError: (() -> Unit)? = null
) : AsyncTask<Unit, Unit, Bitmap?>() {

    private val view = WeakReference(imageView)
    private val width = imageView.width.takeIf { it > 0 } ?: DEFAULT_WIDTH
    private val height = imageView.height.takeIf { it > 0 } ?: if (type == BarcodeType.QR) DEFAULT_WIDTH else DEFAULT_HEIGHT

    override fun doInBackground(vararg params: Unit?): Bitmap? = try {
        val matrix = MultiFormatWriter().encode(value, type.format, width, height, mapOf(EncodeHintType.MARGIN to 0))
        Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888).apply {
            for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
                setPixel(x, y, if (matrix.get(x, y)) color else Color.TRANSPARENT)
            }
        }
    } catch (e: Exception) {
        null
    }

    override fun onPostExecute(result: Bitmap?) {
        if (result == null) onError?.invoke() else view.get()?.setImageBitmap(result)
    }

    private companion object {
        const val DEFAULT_WIDTH = 600
        const val DEFAULT_HEIGHT = 200
    }
}
