package com.evrovia.allpointsrewards.model

import java.io.Serializable

/** A store's pump and its processor status ("AVAILABLE", "OFFLINE", ...). */
data class Pump(val number: Int, val status: String) : Serializable
