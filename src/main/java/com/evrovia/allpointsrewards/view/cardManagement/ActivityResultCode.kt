package com.evrovia.allpointsrewards.view.cardManagement

/**
 * What the card screen tells the screen that opened it, as its result code (the ordinal):
 * Unregistered is 0, RESULT_CANCELED, so leaving by Back reads as no card linked.
 */
enum class ActivityResultCode { Unregistered, Registered }
