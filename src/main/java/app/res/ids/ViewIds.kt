package app.res.ids

import com.evrovia.doublekwik.R

/** The view ids the screens look up, by name. */
object ViewIds {
    val title get() = R.id.title
    val cardImage get() = R.id.cardImage
    val heart get() = R.id.heart
    val bigHeart get() = R.id.bigHeart
    val logo get() = R.id.logo
    val root_layout get() = R.id.root_layout
    val toolbar get() = R.id.toolbar
    val toolbar_title get() = R.id.toolbar_title
    val coordinator_layout get() = R.id.coordinator_layout
    val appbar get() = R.id.appbar
    val receipts get() = R.id.receipts
    val pay get() = R.id.pay
    val viewReceipts get() = R.id.viewReceipts
    val learnMore get() = R.id.learnMore
}
