package com.evrovia.allpointsrewards.model

/** A card to link: its number ("" for a new digital card) and its programme's card type. */
data class CardsPostBody(val cardNumber: String, val cardType: String?)
