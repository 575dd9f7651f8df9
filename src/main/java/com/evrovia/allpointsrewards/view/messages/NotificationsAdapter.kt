/*
 * Shows the in-app messages as a list and reports taps back to the screen through two callbacks.
 * The screen pushes each new list through updateItems, which replaces the whole list and redraws
 * every row. Each bind wires the row and its delete view to the message bound at that moment.
 */
package com.evrovia.allpointsrewards.view.messages

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.model.InAppNotification
import com.evrovia.doublekwik.R

/** The messages list: a tap opens the message's target ([onClick]); Delete removes it ([onDelete]). */
class NotificationsAdapter(
    private val context: Context,
    private val onClick: (InAppNotification) -> Unit,
    private val onDelete: (InAppNotification) -> Unit
) : RecyclerView.Adapter<NotificationsAdapter.ViewHolder>() {

    private var items: List<InAppNotification> = emptyList()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val header: TextView = view.findViewById(R.id.notification_header)
        val info: TextView = view.findViewById(R.id.notification_info)
        val delete: View = view.findViewById(R.id.notification_delete)
    }

    /**
     * The list is swapped whole rather than diffed, so notifyDataSetChanged is needed for the rows
     * to redraw.
     */
    fun updateItems(notifications: List<InAppNotification>) {
        items = notifications
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.notification_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val notification = items[position]
        holder.header.text = notification.headerText
        holder.info.text = notification.infoText
        // The listeners capture the message itself, not the position, so a tap reports the message
        // the row showed when it was bound.
        holder.itemView.setOnClickListener { onClick(notification) }
        holder.delete.setOnClickListener { onDelete(notification) }
    }

    override fun getItemCount(): Int = items.size
}
