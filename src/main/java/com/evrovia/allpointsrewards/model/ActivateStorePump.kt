/*
 * The request body that activates a store's pump for a session token.
 */
package com.evrovia.allpointsrewards.model

data class ActivateStorePump(val token: String, val storePump: StorePump, val appVersion: String?)
