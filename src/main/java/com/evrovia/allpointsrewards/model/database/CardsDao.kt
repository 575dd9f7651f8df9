package com.evrovia.allpointsrewards.model.database

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.evrovia.allpointsrewards.model.CardData
import com.evrovia.allpointsrewards.view.ApiClient
import com.evrovia.allpointsrewards.view.cardManagement.mobileIdDialog.MobileIdCardDao
import com.evrovia.allpointsrewards.view.cardManagement.mobileIdDialog.updateMobileIdOnDatabase
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single

/** The user's mobile-ID card, kept on the device so that it shows without a network. */
fun AppDatabase.cards(): CardsDao = CardsDao(this)

/**
 * The table `mobile_id_cards`: one row a card (its guid and its JSON), in the order stored. The
 * app keeps one row ([saveCard]); [getCard] reads it.
 */
class CardsDao(private val database: AppDatabase) : MobileIdCardDao {

    private val db: SQLiteDatabase
        get() = database.writableDatabase.also {
            it.execSQL("CREATE TABLE IF NOT EXISTS mobile_id_cards (guid TEXT PRIMARY KEY, json TEXT NOT NULL)")
        }

    /** The stored card; empty when there is none. */
    fun getCard(): Maybe<CardData> = Maybe.defer {
        rows().firstOrNull()?.let { Maybe.just(it) } ?: Maybe.empty()
    }

    /** Stores [card] as the one mobile-ID card. */
    fun saveCard(card: CardData): Single<Unit> = updateMobileIdOnDatabase(card)

    override fun observeMobileIdCards(): Observable<CardData> = Observable.defer { Observable.fromIterable(rows()) }

    override fun insertCards(cards: List<CardData>): List<Long> = cards.map { card ->
        db.insertWithOnConflict("mobile_id_cards", null, values(card), SQLiteDatabase.CONFLICT_REPLACE)
    }

    override fun updateCards(cards: List<CardData>): Int = cards.sumOf { card ->
        db.update("mobile_id_cards", values(card), "guid = ?", arrayOf(card.guid.orEmpty()))
    }

    override fun deleteCards(cards: List<CardData>): Int = cards.sumOf { card ->
        db.delete("mobile_id_cards", "guid = ?", arrayOf(card.guid.orEmpty()))
    }

    override fun getMobileIdPrimaryKeys(): Single<List<CardData>> = Single.fromCallable { rows() }

    private fun rows(): List<CardData> =
        db.rawQuery("SELECT json FROM mobile_id_cards ORDER BY rowid", null).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.getString(0) else null }
                .map { ApiClient.gsonInstance.fromJson(it, CardData::class.java) }
                .toList()
        }

    private fun values(card: CardData) = ContentValues().apply {
        put("guid", card.guid.orEmpty())
        put("json", ApiClient.toJson(card))
    }
}
