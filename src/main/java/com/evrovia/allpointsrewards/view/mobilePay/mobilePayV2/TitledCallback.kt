package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

/**
 * Takes a title and an optional callback as plain constructor parameters.
 */
class TitledCallback(title: String, callback: (() -> Unit)?)
