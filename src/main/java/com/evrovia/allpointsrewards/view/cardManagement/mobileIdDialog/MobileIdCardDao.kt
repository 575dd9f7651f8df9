/*
 * Declares storage operations for mobile ID cards: a stream of cards, a lookup returning stored
 * rows, and batch insert, update and delete calls.
 */
package com.evrovia.allpointsrewards.view.cardManagement.mobileIdDialog

import com.evrovia.allpointsrewards.model.CardData
import io.reactivex.Single
import io.reactivex.Observable

interface MobileIdCardDao {

    fun observeMobileIdCards(): Observable<CardData>

    fun insertCards(cards: List<CardData>): List<Long>

    fun updateCards(cards: List<CardData>): Int

    fun deleteCards(cards: List<CardData>): Int

    fun getMobileIdPrimaryKeys(): Single<List<CardData>>
}
