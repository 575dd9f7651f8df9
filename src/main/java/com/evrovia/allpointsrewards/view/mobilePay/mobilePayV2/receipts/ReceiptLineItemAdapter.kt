/*
 * Renders a receipt's line items as rows with a capitalized name and a price formatted in that
 * item's currency. The row at the last position gets a medium font. The context is captured when a
 * holder is created and is used to inflate each row.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.receipts

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.model.formatMoney
import com.evrovia.allpointsrewards.model.capitalizeEachWord
import com.evrovia.allpointsrewards.view.mobilePay.ReceiptLineItem
import com.evrovia.doublekwik.R
import lib.common.core.ui.text.font.FontStyle
import lib.common.core.ui.text.font.FontHelper

class ReceiptLineItemAdapter(
        private val items: List<ReceiptLineItem>,
) :
        RecyclerView.Adapter<ReceiptLineItemAdapter.ViewHolder>() {

    /**
     * Set in onCreateViewHolder, so it must not be read before the first holder is created.
     */
    private lateinit var context: Context

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val itemName: TextView
        val price: TextView

        init {
            itemName = v.findViewById(R.id.item)
            price = v.findViewById(R.id.price)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        val v = LayoutInflater.from(context)
            .inflate(R.layout.receipt_line_item, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Here position is always below items.size, so the list index is in range.
        val lineItem = items[position]

        holder.itemName.text = lineItem.name.capitalizeEachWord()
        holder.price.text = lineItem.price.formatMoney(lineItem.currency)

        // The last row gets a heavier font
        if (position == items.size - 1) {
            FontHelper.applyFont(holder.itemName, FontStyle.MONTSERRAT_MEDIUM)
            FontHelper.applyFont(holder.price, FontStyle.MONTSERRAT_MEDIUM)
        }
    }

    override fun getItemCount(): Int = items.size
}
