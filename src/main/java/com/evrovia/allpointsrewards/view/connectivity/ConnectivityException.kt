package com.evrovia.allpointsrewards.view.connectivity

/** An error with a message to show the user; [code] is the server's error code, when it sent one. */
class ConnectivityException(message: String?, val code: String? = null) : RuntimeException(message)
