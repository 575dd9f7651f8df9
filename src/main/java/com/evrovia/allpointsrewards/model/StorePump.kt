/*
 * Names one pump by number within a station and a store, and is Serializable so it can be passed
 * whole.
 */
package com.evrovia.allpointsrewards.model

import java.io.Serializable

data class StorePump(val pumpNumber: Int, val stationNumber: String, val storeCode: String) : Serializable
