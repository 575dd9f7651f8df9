package com.evrovia.allpointsrewards.view.cardManagement

import androidx.fragment.app.FragmentTransaction
import com.evrovia.allpointsrewards.model.CardData

fun FragmentTransaction.addReplaceCardFragment(resId: Int, cardData: CardData): FragmentTransaction {
    // The tag lets callers find this fragment with findFragmentByTag.
    add(resId, ReplaceRewardCardFragment.newInstance(cardData), "replace_reward_card")

    // Returns the transaction for chaining.
    return this
}
