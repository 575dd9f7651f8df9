/*
 * Stores one mobile ID card on the IO scheduler, inserting it when no row exists or else deleting
 * extra rows and updating the first.
 */
package com.evrovia.allpointsrewards.view.cardManagement.mobileIdDialog

import com.evrovia.allpointsrewards.model.CardData
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

fun MobileIdCardDao.updateMobileIdOnDatabase(mobileIdCard: CardData): Single<Unit> {
    return getMobileIdPrimaryKeys()
            .flatMap<Unit> { cards ->
                if (cards.isEmpty()) {
                    insertCards(listOf(mobileIdCard)).first()
                    Single.just(Unit)
                } else {
                    if (cards.size > 1) {
                        // Remove duplicates
                        deleteCards(cards.drop(1))
                    }
                    // Copying the first row's guid makes the update target that kept row; with
                    // three stored rows, the last two are deleted first.
                    updateCards(listOf(mobileIdCard.copy(guid = cards.first().guid)))
                    Single.just(Unit)
                }
            }
            .subscribeOn(Schedulers.io())
}
