/*
 * Builds one pager fragment per card, choosing the fragment class from the card's concrete type,
 * and hands them to a FragmentPagerAdapter. The fragment list is built once from the constructor's
 * cards. updateCards then appends fragments for the new cards after the existing ones and tells
 * the pager to refresh.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class CardPagerAdapter(fm: FragmentManager, cards: List<Card>, private val key: String) : FragmentPagerAdapter(fm) {
    private var fragments: List<Fragment> =
        cards.map { fromCard(it) }

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    /**
     * Any Card subtype not matched here throws NoWhenBranchMatchedException. The adapter's key
     * reaches only the cancel-pump fragment.
     */
    private fun fromCard(card: Card): Fragment {
        return when (card) {
            is StationCardItem -> StoreCardFragment.newInstance(card)
            is CancelCardItem -> CancelPumpFragment.newInstance(card, key)
            is DealCard -> DealCardFragment.newInstance(card)
            is BarcodeCard -> BarcodeFragment.newInstance(card)
            is TokenCard -> TokenCardFragment.newInstance(card)
            else -> throw NoWhenBranchMatchedException()
        }
    }

    fun updateCards(cards: List<Card>) {
        fragments = listOf(
            fragments,
            cards.map { fromCard(it) },
        ).flatten()

        notifyDataSetChanged()
    }
}
