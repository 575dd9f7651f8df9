/*
 * Feeds a RecyclerView with one row per place plus one trailing footer row. getItemCount adds one
 * to the list size and getItemViewType marks that extra last position as type 3, so
 * onCreateViewHolder inflates the footer layout there and the caller's row layout everywhere else.
 * onBindViewHolder fills only PlaceViewHolder rows: name, address, favourite star, logo, fuel
 * price, fuel icon and distance. It then stores the position in the row's tag and registers the
 * adapter as its click listener. onClick reads that tag back and hands view and position to the
 * listener given through setOnItemClickListener.
 */
package com.evrovia.allpointsrewards.view.places

import android.annotation.SuppressLint
import android.text.Spanned
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.core.glide.GlideApp
import com.evrovia.allpointsrewards.model.PlaceDetailsResponse
import com.evrovia.allpointsrewards.view.ApiClient
import com.evrovia.allpointsrewards.view.places.holder.FooterViewHolder
import com.evrovia.allpointsrewards.view.places.holder.PlaceViewHolder
import com.evrovia.doublekwik.R
import java.net.URI
import java.net.URL

class PlaceListAdapter(
    private val activity: FragmentActivity,
    private val layoutId: Int,
    private val placeDetailList: List<PlaceDetailsResponse>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {
    /**
     * Stays null until setOnItemClickListener is called, and while null a click on a row does
     * nothing.
     */
    private var itemClickListener: ((View, Int) -> Unit)? = null

    /**
     * With four places, positions 0 to 3 get type 2 and position 4 gets type 3.
     */
    override fun getItemViewType(position: Int): Int {
        return if (isFooterPosition(position)) {
            3 //footer
        } else {
            2 //normal
        }
    }

    private fun isFooterPosition(position: Int): Boolean {
        // A position equal to the size is one past the last place, which exists only because
        // getItemCount adds one.
        return position == placeDetailList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 2) {
            val normalRow: View = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
            // Replaces the inflated row's own layout params with full width and a fixed height of
            // 102 dp, converted to pixels by ApiClient.dpToPx.
            applyItemLayoutParams(normalRow)
            PlaceViewHolder(normalRow)
        } else {  //footer
            val footerRow: View =
                LayoutInflater.from(parent.context).inflate(R.layout.recycle_footer_view, parent, false)
            FooterViewHolder(footerRow)
        }
    }

    override fun getItemCount(): Int {
        return placeDetailList.size + 1
    }

    /**
     * Relies on the Int tag that onBindViewHolder stores on each place row before it registers
     * this adapter as that row's listener.
     */
    override fun onClick(view: View) {
        itemClickListener?.let { it(view, view.tag as Int) }
    }

    fun setOnItemClickListener(onItemClickListener: ((View, Int) -> Unit)) {
        itemClickListener = onItemClickListener
    }

    private fun applyItemLayoutParams(view: View?) {
        val layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            ApiClient.dpToPx(102f).toInt()
        )
        view?.layoutParams = layoutParams
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PlaceViewHolder) {
            val placeViewHolder: PlaceViewHolder = holder
            placeViewHolder.nameView?.text = placeDetailList[position].placeName
            // Trims characters up to and including the space character from both ends of the
            // street, and a null street stays null.
            val streetName: String? = if (placeDetailList[position].address1 != null) {
                placeDetailList[position].address1?.trim { it <= ' ' }
            } else {
                placeDetailList[position].address1
            }
            // With a city the text reads "12 Main St, Springfield", or the city alone without a
            // street. Otherwise it is the trimmed street alone.
            placeViewHolder.addressView?.text = if (!TextUtils.isEmpty(placeDetailList[position].city)) {
                listOfNotNull(streetName, placeDetailList[position].city).joinToString(", ")
            } else {
                streetName
            }

            // A null isFavorite counts as not a favourite, and INVISIBLE keeps the star's space so
            // the row layout does not shift.
            if (placeDetailList[position].isFavorite == true) {
                placeViewHolder.favoriteStar?.visibility = View.VISIBLE
            } else {
                placeViewHolder.favoriteStar?.visibility = View.INVISIBLE
            }

            // The multi-argument URI constructor quotes illegal characters, so a space in the path
            // becomes %20. The result is turned back into a URL and passed through
            // ApiClient.imageUrl before Glide loads it.
            if (!placeDetailList[position].imageName.isNullOrBlank()) {
                try {
                    val imageSiteURL = URL(placeDetailList[position].imageName)
                    val imageURL: URL = URI(
                        imageSiteURL.protocol,
                        imageSiteURL.userInfo,
                        imageSiteURL.host,
                        imageSiteURL.port,
                        imageSiteURL.path,
                        imageSiteURL.query,
                        imageSiteURL.ref
                    ).toURL()
                    placeViewHolder.logoView?.let {
                        GlideApp.with(activity).load(ApiClient.imageUrl(imageURL.toString()))
                            .into(it)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // A name that is not a full URL shows no logo, not a recycled row's one.
                    placeViewHolder.logoView?.setImageDrawable(null)
                }
            } else {
                // Cancels a recycled row's logo load still in flight, then shows no logo.
                placeViewHolder.logoView?.let { GlideApp.with(activity).clear(it) }
                placeViewHolder.logoView?.setImageDrawable(null)
            }

            // With a price, the text and layout stay as they were until FuelPriceCallback runs.
            // Without one, all three price views are hidden and the dollar view is taken out of
            // the layout.
            if (!placeDetailList[position].fuelPrice.isNullOrBlank()) {
                bindFuelPrice(placeDetailList[position], placeViewHolder)
            } else {
                placeViewHolder.fuelPriceView?.visibility = View.INVISIBLE
                placeViewHolder.dollarView?.visibility = View.GONE
                placeViewHolder.fuelPriceLayout?.visibility = View.INVISIBLE
            }

            // A brand icon wins, and a price without a brand shows the generic fuel drawable. With
            // neither, icon and flipper turn INVISIBLE.
            if (!placeDetailList[position].fuelBrandIcon.isNullOrBlank()) {
                placeViewHolder.fuelIcon?.let {
                    GlideApp.with(activity).load(ApiClient.imageUrl(placeDetailList[position].fuelBrandIcon!!))
                        .into(it)
                }
                placeViewHolder.fuelIcon?.visibility = View.VISIBLE
                placeViewHolder.fuelIconFlipper?.visibility = View.VISIBLE
            } else {
                if (!placeDetailList[position].fuelPrice.isNullOrBlank()) {
                    placeViewHolder.fuelIcon?.setImageDrawable(null)
                    placeViewHolder.fuelIcon?.setImageResource(R.drawable.generic_fuel_icon)
                    placeViewHolder.fuelIcon?.visibility = View.VISIBLE
                    placeViewHolder.fuelIconFlipper?.visibility = View.VISIBLE
                } else {
                    placeViewHolder.fuelIcon?.visibility = View.INVISIBLE
                    placeViewHolder.fuelIconFlipper?.visibility = View.INVISIBLE
                }
            }

            if (placeDetailList[position].distance == null) {
                // A null distance shows blank text, not a recycled row's distance.
                placeViewHolder.distanceView?.text = ""
            } else {
                // A distance of "-1" shows blank text.
                if (placeDetailList[position].distance!!.equals("-1", ignoreCase = true)) {
                    placeViewHolder.distanceView?.text = ""
                } else {
                    // A distance of "2.4" becomes "2.4 " followed by the mi string resource,
                    // converted to a Spanned by ApiClient.toSpanned.
                    placeViewHolder.distanceView?.text = ApiClient.toSpanned(
                        placeDetailList[position].distance + " " + activity.getString(
                            R.string.mi
                        )
                    )
                }
            }

            // Set on every branch, so a blank distance still keeps its view visible.
            placeViewHolder.distanceView?.visibility = View.VISIBLE


            // Set on every bind, so a recycled row reports its current position rather than the
            // one it was first bound at.
            holder.itemView.tag = position
            holder.itemView.setOnClickListener(this)
        }
    }


    /**
     * Hands the raw price string to ApiClient.formatFuelPrice, with FuelPriceCallback for the
     * formatted result and NoOpCallback as the second, no-argument callback.
     */
    private fun bindFuelPrice(placeDetailsResponse: PlaceDetailsResponse, holder: PlaceViewHolder) {
        ApiClient.formatFuelPrice(
            placeDetailsResponse.fuelPrice,
            FuelPriceCallback(holder),
            NoOpCallback
        )
    }

    /**
     * Implements the function type (Spanned) -> Unit so it can be passed where a lambda is
     * expected. It keeps the holder it was made for, so the price lands in that row.
     */
    private class FuelPriceCallback(private val holder: PlaceViewHolder) : (Spanned) -> Unit {
        override fun invoke(fuelPrice: Spanned) {
            showFuelPrice(fuelPrice)
        }

        fun showFuelPrice(fuelPrice: Spanned) {
            holder.fuelPriceView?.text = fuelPrice
            holder.fuelPriceView?.visibility = View.VISIBLE
            holder.dollarView?.visibility = View.GONE
            holder.fuelPriceLayout?.visibility = View.VISIBLE
        }
    }

    /**
     * A single shared object implementing () -> Unit, handed to every formatFuelPrice call in
     * place of a new lambda.
     */
    private object NoOpCallback : () -> Unit {
        override fun invoke() {
            // No Op
        }
    }
}
