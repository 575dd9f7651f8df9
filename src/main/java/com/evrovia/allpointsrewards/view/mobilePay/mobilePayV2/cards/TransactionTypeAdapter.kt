/*
 * Shows the transaction types as a list of buttons with single selection. The item list is shared
 * with the caller. Tapping a button marks only that item selected in place and rebinds every row,
 * so the selected button turns white and the others primary. It then passes that item's
 * PayTransactionType to onClick. Because the selection lives in the items, a caller that keeps the
 * list can recover it later.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.model.PayTransactionType
import com.evrovia.doublekwik.R

class TransactionTypeAdapter(
    private val list: List<TransactionTypeItem>,
    private val onClick: (PayTransactionType) -> Unit
) :
    RecyclerView.Adapter<TransactionTypeAdapter.TransactionTypeViewHolder>() {

    class TransactionTypeViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val button: Button = v.findViewById(R.id.transactionType)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): TransactionTypeViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.transaction_type_list_item, parent, false)
        return TransactionTypeViewHolder(v)
    }

    override fun onBindViewHolder(
        holder: TransactionTypeViewHolder,
        position: Int
    ) {
        val item = list[position]
        holder.button.text = item.transactionType.text

        // Both branches set state and colour explicitly, because a recycled holder keeps whatever
        // the previous item set.
        if (item.isSelected) {
            holder.button.isSelected = true
            holder.button.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.white))
        } else {
            holder.button.isSelected = false
            holder.button.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.primary))
        }

        // The position is captured at bind time; this adapter never changes the list's size, and
        // each selection rebinds all rows.
        holder.button.setOnClickListener {
            selectItem(position)
        }
    }

    override fun getItemCount() = list.size

    /**
     * Example: with three items and position 1 tapped, items 0 and 2 become unselected and item 1
     * selected; all rows are redrawn before the callback runs.
     */
    private fun selectItem(position: Int) {
        list.forEachIndexed { index, transactionTypeItem ->
            transactionTypeItem.isSelected = index == position
        }
        notifyDataSetChanged()
        onClick.invoke(list[position].transactionType)
    }
}
