/*
 * Looks up the child views of one place row once, when the holder is created, so binding does not
 * repeat findViewById. Every field is nullable, so an id missing from the inflated layout leaves
 * null, and PlaceListAdapter reaches each view through safe calls.
 */
package com.evrovia.allpointsrewards.view.places.holder

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.doublekwik.R

class PlaceViewHolder(row: View) : RecyclerView.ViewHolder(row) {

    var nameView: TextView? = null

    var addressView: TextView? = null

    var distanceView: TextView? = null

    var logoView: ImageView? = null

    var favoriteStar: ImageView? = null

    var fuelIcon: ImageView? = null

    /**
     * PlaceListAdapter shows and hides this together with fuelIcon.
     */
    var fuelIconFlipper: ViewFlipper? = null

    var fuelPriceView: TextView? = null

    /**
     * PlaceListAdapter only ever sets this view to GONE.
     */
    var dollarView: TextView? = null

    var fuelPriceLayout: RelativeLayout? = null

    init {
        // All fields are still null here, so each elvis falls through to findViewById.
        nameView = nameView ?: row.findViewById<TextView>(R.id.txtPlaceName)
        addressView = addressView ?: row.findViewById<TextView>(R.id.txtPlaceAddress)
        @Suppress("UNUSED_VARIABLE")
        val tvNoDataText: TextView? = row.findViewById<TextView>(R.id.ptrTvNoDataText)
        @Suppress("UNUSED_VARIABLE")
        val tryAgainBtn: Button? = row.findViewById<Button>(R.id.try_again_button)
        distanceView = distanceView ?: row.findViewById<TextView>(R.id.txtDistanceFormPlace)
        logoView = logoView ?: row.findViewById<ImageView>(R.id.imgvPlacesLogo)
        favoriteStar = favoriteStar ?: row.findViewById<ImageView>(R.id.imgFavoriteStar)
        fuelIcon = fuelIcon ?: row.findViewById<ImageView>(R.id.imgFuelIcon)
        fuelIconFlipper = fuelIconFlipper ?: row.findViewById<ViewFlipper>(R.id.fuelIconViewFlipper)
        fuelPriceView = fuelPriceView ?: row.findViewById<TextView>(R.id.fuelPriceText)
        dollarView = dollarView ?: row.findViewById<TextView>(R.id.dollarText)
        @Suppress("UNUSED_VARIABLE")
        val bottomLayoutView: RelativeLayout? = row.findViewById<RelativeLayout>(R.id.bottomLayout)
        fuelPriceLayout = fuelPriceLayout ?: row.findViewById<RelativeLayout>(R.id.fuelPriceLayout)
    }
}
