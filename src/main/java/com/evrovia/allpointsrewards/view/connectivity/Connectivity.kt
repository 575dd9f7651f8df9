package com.evrovia.allpointsrewards.view.connectivity

/** The user's choice in the no-connection dialog, or the network found up. */
enum class Connectivity { Online, Offline }
