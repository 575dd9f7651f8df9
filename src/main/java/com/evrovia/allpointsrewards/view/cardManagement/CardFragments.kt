/*
 * Adds a CardDetailFragment for a given card to a container in a fragment transaction, under its
 * tag.
 */
package com.evrovia.allpointsrewards.view.cardManagement

import androidx.fragment.app.FragmentTransaction
import com.evrovia.allpointsrewards.model.CardData

fun FragmentTransaction.addCardFragment(containerId: Int, cardData: CardData): FragmentTransaction = add(containerId, CardDetailFragment.newInstance(cardData), CardDetailFragment.tag)
