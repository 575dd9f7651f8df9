/*
 * The deal categories that getDeals can filter by. This enum has one value.
 */
package com.evrovia.allpointsrewards.model.v2Service

enum class DealCategory { PAYATPUMP }
