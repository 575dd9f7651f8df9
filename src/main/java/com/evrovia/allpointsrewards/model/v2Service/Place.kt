package com.evrovia.allpointsrewards.model.v2Service

data class Place(val id: Int?)
