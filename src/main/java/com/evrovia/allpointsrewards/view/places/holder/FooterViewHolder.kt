package com.evrovia.allpointsrewards.view.places.holder

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** The row after the last place of a places list (`recycle_footer_view`); it shows no data. */
class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view)
