package com.evrovia.allpointsrewards.model

import android.graphics.Bitmap
import android.graphics.Color
import android.widget.ImageView
import com.google.zxing.BarcodeFormat
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** Draws [content] as a QR code in [color] into [imageView], off the main thread. */
class GenerateQRBitmap(private val imageView: ImageView, private val color: Int, private val content: String) {

    fun execute() {
        Single.fromCallable { QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, SIZE, SIZE).toBitmap(color) }
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ imageView.setImageBitmap(it) }, { imageView.setImageDrawable(null) })
    }

    companion object {
        private const val SIZE = 512
    }
}

/** The matrix as a bitmap: set cells in [color], the rest white. */
fun BitMatrix.toBitmap(color: Int): Bitmap {
    val pixels = IntArray(width * height) { if (get(it % width, it / width)) color else Color.WHITE }
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
}
