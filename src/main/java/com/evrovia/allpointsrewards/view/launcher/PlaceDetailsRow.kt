package com.evrovia.allpointsrewards.view.launcher

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.core.glide.GlideApp
import com.evrovia.allpointsrewards.model.PlaceDetailsResponse
import com.evrovia.allpointsrewards.view.ApiClient
import com.evrovia.allpointsrewards.view.ListItem
import com.evrovia.allpointsrewards.view.formatPhoneNumber
import com.evrovia.allpointsrewards.view.registrationScreen.util.CardInputValidator
import com.evrovia.doublekwik.R
import lib.common.core.functional.Currying

data class PlaceDetailsRow(
    val placeDetails: PlaceDetailsResponse
) : ListItem() {
    override val layoutRes: Int get() = R.layout.place_details_list_item
    /**
     * Derived from the data class hashCode, so rows with equal place details share an id.
     */
    override val itemId: Any get() = hashCode()
    override fun createViewHolder(view: View) = PlaceDetailsViewHolder(
        view
    )

    override fun bindViewHolder(holder: RecyclerView.ViewHolder) {
        (holder as PlaceDetailsViewHolder).bind(placeDetails)
    }

    inner class PlaceDetailsViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        private val dealImage: ImageView = view.findViewById(R.id.imgDealPlaces)
        private val fuelIcon: ImageView = view.findViewById(R.id.imgFuelIcon)
        private val fuelPriceView: TextView = view.findViewById(R.id.fuelPriceText)
        private val nameView: TextView = view.findViewById(R.id.txtPlacesName)
        private val addressView: TextView = view.findViewById(R.id.txtPlacesAddress)
        private val phoneView: TextView = view.findViewById(R.id.txtPlacePhoneNumber)

        /** Binds the row being shown, which for a recycled holder is not the row that created it. */
        fun bind(placeDetails: PlaceDetailsResponse) {
            val context = itemView.context
            val activity = ApiClient.activityOf(context)
            // Load the place image.
            GlideApp.with(activity)
                .load(
                    ApiClient.imageUrl(
                        placeDetails.imageName
                    )
                )
                .into(dealImage)

            // Null unless the place has both a phone and a country that countryOf resolves. The
            // number is formatted for that country.
            phoneView.text = placeDetails.phone?.let {
                placeDetails.country?.let(CardInputValidator::countryOf)?.let(Currying.curried(ApiClient::formatPhoneNumber))?.invoke(it)
            }

            nameView.text = placeDetails.placeName

            // Build up this text view in a StringBuffer: the street address, then the city
            // and state on a second line.
            val address = StringBuffer()

            // Append a first line.
            if (placeDetails.address1 != null) address.append(placeDetails.address1)
            // The separator is only added when a city is present. For example, "1 Main St",
            // "Springfield" and "IL" give "1 Main St,\nSpringfield, IL". Without address1, the
            // text starts with ",\n".
            if (placeDetails.city != null) {
                address.append(",\n")
                address.append(placeDetails.city)
            }
            if (placeDetails.state != null) {
                address.append(", ")
                address.append(placeDetails.state)
            }

            addressView.text = address

            // The fuel views are filled when at least one fuel field is non-blank, else cleared.
            if (!placeDetails.fuelBrandIcon.isNullOrBlank()
                || !placeDetails.fuelType.isNullOrBlank()
                || !placeDetails.fuelPrice.isNullOrBlank()
            ) {

                if (!placeDetails.fuelBrandIcon.isNullOrBlank()) {
                    GlideApp.with(activity)
                        .load(
                            ApiClient.imageUrl(
                                placeDetails.fuelBrandIcon
                            )
                        )
                        .into(fuelIcon)
                }

                // The failure callback does nothing, so the price view keeps its previous text.
                ApiClient.formatFuelPrice(
                    placeDetails.fuelPrice,
                    { spanned ->
                        fuelPriceView.text = spanned
                        // The fallback icon is only used when fuelBrandIcon is present but blank.
                        // A null icon gets no fallback.
                        if (placeDetails.fuelBrandIcon?.isBlank() == true) {
                            fuelIcon.setImageResource(R.drawable.ic_perks_fuel)
                        }
                    },
                    {}
                )
            } else {
                GlideApp.with(activity).clear(fuelIcon)
                fuelIcon.setImageDrawable(null)
                fuelPriceView.text = null
            }
        }
    }
}
