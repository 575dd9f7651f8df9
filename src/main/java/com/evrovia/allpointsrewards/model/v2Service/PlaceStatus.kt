package com.evrovia.allpointsrewards.model.v2Service

/** Whether a place is open for the app's services. */
enum class PlaceStatus { Active, Inactive }
