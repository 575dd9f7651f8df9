/*
 * Payment modes a store supports, each tied to a string resource for its label.
 */
package com.evrovia.allpointsrewards.model

import androidx.annotation.StringRes
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.doublekwik.R

/** How a store lets the user pay. */
enum class PayTransactionType(@StringRes private val label: Int) {
    PUMP(R.string.pay_transaction_type_pump),
    STORE(R.string.pay_transaction_type_store);

    /**
     * Looked up on every read through the application instance, which must already exist when this
     * is called.
     */
    val text: String get() = AllPointRewardsApplication.instance.getString(label)
}
