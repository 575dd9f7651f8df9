package com.evrovia.allpointsrewards.model.v2Service

/** Which places to list by their state. */
enum class PlaceStatus { Active }
