package com.evrovia.allpointsrewards.view.checkInScreen

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.core.glide.GlideApp
import com.evrovia.allpointsrewards.view.ApiClient
import com.evrovia.doublekwik.R
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** The check-in list: a header, then the places; [placeClicks] emits each place the user taps. */
class CheckInAdapter(private val context: Context, private val rows: List<CheckInRow>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val clicks = PublishSubject.create<PlaceItem>()

    fun placeClicks(): Observable<PlaceItem> = clicks

    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.headerTitle)
    }

    class PlaceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.placeImage)
        val name: TextView = view.findViewById(R.id.placeName)
        val address: TextView = view.findViewById(R.id.placeAddress)
        val distance: TextView = view.findViewById(R.id.placeDistance)
        val fuelPrice: TextView = view.findViewById(R.id.placeFuelPrice)
    }

    override fun getItemCount() = rows.size

    override fun getItemViewType(position: Int) = when (rows[position]) {
        is SectionHeader -> R.layout.checkin_header_item
        is PlaceItem -> R.layout.checkin_place_item
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(viewType, parent, false)
        return if (viewType == R.layout.checkin_header_item) HeaderViewHolder(view) else PlaceViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val row = rows[position]) {
            is SectionHeader -> (holder as HeaderViewHolder).title.text = row.title
            is PlaceItem -> with(holder as PlaceViewHolder) {
                name.text = row.placeName
                address.text = row.address
                distance.text = row.distance
                ApiClient.bindText(fuelPrice, row.fuelPrice)
                GlideApp.with(context).load(ApiClient.imageUrl(row.imageName ?: row.fuelBrandIcon)).into(image)
                itemView.setOnClickListener { clicks.onNext(row) }
            }
        }
    }
}
