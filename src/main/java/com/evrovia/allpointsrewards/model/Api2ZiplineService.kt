package com.evrovia.allpointsrewards.model

import com.evrovia.allpointsrewards.view.mobilePay.Receipt
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Header

/** The pay-at-pump processor's lists for a logged-in session ([key]: the session id). */
interface Api2ZiplineService {

    @GET("zipline/stores")
    fun getStores(@Header("ZiplineKey") key: String): Single<List<Store>>

    @GET("zipline/cards")
    fun getCards(@Header("ZiplineKey") key: String): Single<List<CardData>>

    @GET("zipline/receipts")
    fun getReceipts(@Header("ZiplineKey") key: String): Single<List<Receipt>>
}
