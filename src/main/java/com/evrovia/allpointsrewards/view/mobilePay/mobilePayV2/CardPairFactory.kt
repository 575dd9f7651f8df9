package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import com.evrovia.allpointsrewards.model.CardData

import k.c.x

private object CardPairFactory: (CardData, CardData) -> x<Pair<CardData, CardData>> {
    /**
     * The pair keeps argument order: ziplineCard is first and mobileId second.
     */
    override fun invoke(ziplineCard: CardData, mobileId: CardData): x<Pair<CardData, CardData>> {
        return x.b(Pair(ziplineCard, mobileId))
    }
}
