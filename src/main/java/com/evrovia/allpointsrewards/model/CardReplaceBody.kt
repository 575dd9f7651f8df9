package com.evrovia.allpointsrewards.model

/** The number that replaces a linked card's number. */
data class CardReplaceBody(val newCardNumber: String)
