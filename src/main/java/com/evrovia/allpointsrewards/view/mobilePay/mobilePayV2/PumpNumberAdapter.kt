/*
 * A RecyclerView adapter that lists pump numbers under a header, highlights the selected pump and
 * reports a new choice through pumpNumberSelected. getItemViewType gives position 0 type 0 and
 * every other position type 1. onCreateViewHolder and onBindViewHolder use that type to inflate
 * and bind either the header or a pump button. selectedPump is the only changing state; it is read
 * when a row is bound and written on click.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.doublekwik.R

/**
 * Position 0 is the header and the positions after it are the pumps offered, in order. For example,
 * pumps 1, 2 and 4 give 4 items: the header and those pumps.
 */
class PumpNumberAdapter(
    private val pumps: List<Int>,
    private var selectedPump: Int,
    private val pumpNumberSelected: (pump: Int) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class PumpHeaderHolder(v: View) : RecyclerView.ViewHolder(v) {
        val headerView: TextView = v.findViewById(R.id.pump_header)
    }

    class PumpNumberHolder(v: View) : RecyclerView.ViewHolder(v) {
        val button: Button = v.findViewById(R.id.pump_number)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            when (viewType) {
                0 -> PumpHeaderHolder(LayoutInflater.from(parent.context).inflate(R.layout.choose_pump_header, parent, false))
                1 -> PumpNumberHolder(LayoutInflater.from(parent.context).inflate(R.layout.pump_number, parent, false))
                else -> null!!
            }

    private fun bindHeader(holder: PumpHeaderHolder?) {
        // The safe calls mean a null holder, which a failed cast in onBindViewHolder can produce,
        // leaves the header untouched.
        holder?.headerView?.text = holder?.itemView?.context?.getString(R.string.select_pump_number_with_colon)
    }

    private fun bindPumpNumber(holder: PumpNumberHolder?, pump: Int) {
        holder?.button?.let {
            // With selectedPump 2 and pumps 1, 2 and 4, only button "2" is selected with white
            // text; buttons "1" and "4" get black_54 text.
            if (selectedPump == pump) {
                it.isSelected = true
                it.setTextColor(ContextCompat.getColor(it.context, R.color.white))
            } else {
                it.isSelected = false
                it.setTextColor(ContextCompat.getColor(it.context, R.color.black_54))
            }
            it.text = pump.toString()
            // The listener captures this row's pump value, and each rebind of a recycled holder
            // replaces it.
            it.setOnClickListener { onPumpClicked(pump, it) }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            0 -> bindHeader(holder as? PumpHeaderHolder)
            // The header takes position 0, so pump i is at position i + 1.
            1 -> bindPumpNumber(holder as? PumpNumberHolder, pumps[position - 1])
        }
    }

    private fun onPumpClicked(pump: Int, view: View) {
        // Clicking the pump that is already selected does nothing: no rebind and no callback.
        if (selectedPump != pump) {
            selectedPump = pump
            // Rebinds every row so the previously selected button loses its styling and the new
            // one gains it, before the callback runs.
            notifyDataSetChanged()
            pumpNumberSelected.invoke(pump)
        }
    }

    /**
     * For example, 3 pumps give 4 items.
     */
    override fun getItemCount(): Int = pumps.size + 1 // add one for the header

    override fun getItemViewType(position: Int): Int =
            when {
                position == 0 -> 0
                else -> 1
            }
}
