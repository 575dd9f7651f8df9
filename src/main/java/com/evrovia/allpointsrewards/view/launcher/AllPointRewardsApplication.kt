/*
 * Holds the app-wide objects that screens reach through instance: preferences, the HTTP client and
 * the Retrofit built on it, analytics, phone number tools and the database, each made on first
 * use. instance is set in onCreate, so none of them can be reached before then.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.app.Application
import android.content.SharedPreferences
import androidx.work.Configuration
import com.evrovia.allpointsrewards.model.database.AppDatabase
import com.evrovia.allpointsrewards.view.ApiClient
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.i18n.phonenumbers.PhoneNumberUtil
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import shared.common.core.auth.Credentials
import shared.common.core.data.config.ServiceConfig

class AllPointRewardsApplication : Application(), Configuration.Provider {

    val preferences: SharedPreferences by lazy { getSharedPreferences("${packageName}_preferences", MODE_PRIVATE) }

    /** Every request carries the saved user's credentials, unless it sets its own. */
    val okHttpClient: OkHttpClient by lazy {
        // Credentials are read at each request, so a login or logout applies without rebuilding
        // the client. A request that already carries an Authorization header keeps it.
        OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request()
            val authorization = Credentials.current()
            chain.proceed(
                if (authorization == null || request.header("Authorization") != null) request
                else request.newBuilder().header("Authorization", authorization).build()
            )
        }.build()
    }

    val retrofit: Retrofit by lazy {
        // Service interfaces made from this go through the client above, parse with ApiClient's
        // Gson and can return RxJava 2 types.
        Retrofit.Builder()
            .baseUrl(ServiceConfig.baseUrl())
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(ApiClient.gsonInstance))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
    }

    val firebaseAnalytics: FirebaseAnalytics by lazy { FirebaseAnalytics.getInstance(this) }

    val phoneNumberUtil: PhoneNumberUtil by lazy { PhoneNumberUtil.getInstance() }

    val database: AppDatabase by lazy { AppDatabase(this) }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    /**
     * WorkManager takes its configuration from here, and it uses the builder's defaults.
     */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    companion object {
        lateinit var instance: AllPointRewardsApplication
            private set
    }
}
