/*
 * Wraps two cards, in argument order, as a Single of a Pair that succeeds at once.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import com.evrovia.allpointsrewards.model.CardData

import io.reactivex.Single

private object CardPairFactory: (CardData, CardData) -> Single<Pair<CardData, CardData>> {
    override fun invoke(ziplineCard: CardData, mobileId: CardData): Single<Pair<CardData, CardData>> {
        // The order is kept: first is the zipline card, second is the mobile id.
        return Single.just(Pair(ziplineCard, mobileId))
    }
}
