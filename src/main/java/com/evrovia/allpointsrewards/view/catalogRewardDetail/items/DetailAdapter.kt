package com.evrovia.allpointsrewards.view.catalogRewardDetail.items

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.doublekwik.R

/** A row under a catalog reward: its layout (with a TextView `title`), its text, and what a tap does. */
class DetailItem(@LayoutRes val layoutRes: Int, val text: String, val onClick: ((FragmentActivity) -> Unit)? = null)

/** The rows under a catalog reward's details. */
class DetailAdapter(private val activity: FragmentActivity, private val items: ArrayList<DetailItem>) :
    RecyclerView.Adapter<DetailAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.title)
    }

    override fun getItemViewType(position: Int): Int = items[position].layoutRes

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.title.text = item.text
        holder.itemView.setOnClickListener(item.onClick?.let { action -> View.OnClickListener { action(activity) } })
    }

    override fun getItemCount(): Int = items.size
}
