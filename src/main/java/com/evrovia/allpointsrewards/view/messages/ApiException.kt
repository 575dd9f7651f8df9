package com.evrovia.allpointsrewards.view.messages

/** The server refused a request about a message; [message] says why. */
class ApiException(message: String?) : Exception(message)
