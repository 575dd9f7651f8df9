/*
 * Shows each barcode of a claim as a RecyclerView row. Null items are dropped once, when the
 * adapter is built. Each bound row prints the item's value and, when the type string maps to a
 * BarcodeType and a value is present, a ZXing-encoded image. A row with no image hides its image
 * view, so only the text shows.
 */
package com.evrovia.allpointsrewards.view.claimScreen

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.model.ClaimData
import com.evrovia.allpointsrewards.view.catalogRewardDetail.util.BarcodeType
import com.evrovia.doublekwik.R
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException

/** The claimed coupon's barcodes: each drawn in black on white, with its value printed under it. */
class BarcodeItemAdapter(
    private val context: Context,
    items: Array<ClaimData.BarcodeItem?>?
) : RecyclerView.Adapter<BarcodeItemAdapter.BarcodeViewHolder>() {

    /**
     * A null array gives an empty list, so getItemCount returns 0 and no rows are bound.
     */
    private val barcodes = items?.filterNotNull().orEmpty()

    class BarcodeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.barcodeImage)
        val value: TextView = view.findViewById(R.id.barcodeValue)
    }

    override fun getItemCount() = barcodes.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        BarcodeViewHolder(LayoutInflater.from(context).inflate(R.layout.claim_barcode_item, parent, false))

    override fun onBindViewHolder(holder: BarcodeViewHolder, position: Int) {
        val item = barcodes[position]
        holder.value.text = item.value
        // This is null when fromString finds no type, when the value is null, or when draw fails.
        val bitmap = BarcodeType.fromString(item.type)?.let { type -> item.value?.let { draw(type, it) } }
        holder.image.setImageBitmap(bitmap)
        // Both states are set because holders are recycled, so a row hidden earlier becomes
        // visible again when its new item has an image.
        holder.image.visibility = if (bitmap == null) View.GONE else View.VISIBLE
    }

    /** The barcode as a bitmap; null when [value] can't be encoded in [type]. */
    private fun draw(type: BarcodeType, value: String): Bitmap? = try {
        val matrix = MultiFormatWriter().encode(value, type.format, BARCODE_WIDTH, BARCODE_HEIGHT)
        // Pixel i sits at column i % width and row i / width; with a width of 600, i = 601 gives x
        // = 1, y = 1. The matrix's own size is used, not the requested constants.
        val pixels = IntArray(matrix.width * matrix.height) { i ->
            if (matrix.get(i % matrix.width, i / matrix.width)) Color.BLACK else Color.WHITE
        }
        Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    } catch (e: WriterException) {
        // Either failure gives no image, and the row falls back to text only; the bind does not
        // throw.
        null
    } catch (e: IllegalArgumentException) {
        null
    }

    private companion object {
        const val BARCODE_WIDTH = 600
        const val BARCODE_HEIGHT = 200
    }
}
