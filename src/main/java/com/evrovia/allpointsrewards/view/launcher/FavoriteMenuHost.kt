package com.evrovia.allpointsrewards.view.launcher

import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.evrovia.allpointsrewards.model.ServerResponse
import com.evrovia.allpointsrewards.model.orErrorSingle
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityState
import com.evrovia.allpointsrewards.view.connectivity.DialogHelper
import com.evrovia.allpointsrewards.view.connectivity.connectivityTransformer
import com.evrovia.doublekwik.R
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import shared.mobile.core.ui.ErrorDialogs

/** A screen with the favourite item in its options menu (see FavoriteMenu.kt). */
interface FavoriteMenuHost {
    val favoriteMenuController: FavoriteMenuController
}

/**
 * A details screen with the favourite item: [load] downloads what it shows; the download and the
 * favourite calls end with the screen.
 */
abstract class FavoriteMenuScreen : UpScreen(), ConnectivityHost, FavoriteMenuHost {

    override lateinit var connectivityMixin: ConnectivityState
    override lateinit var favoriteMenuController: FavoriteMenuController
    private var loadDisposable: Disposable? = null

    /** Sets [layout] and its toolbar ([title], up button), and the favourite item. */
    protected fun setFavoriteContentView(layout: Int, title: String) {
        setContentView(layout, title)
        connectivityMixin = ConnectivityState(this)
        favoriteMenuController = FavoriteMenuController(RegistrationObservableMixin(this))
    }

    /** Runs [call] under the progress bar and shows its answer; an error closes the screen. */
    protected fun <T : ServerResponse> load(call: Single<T>, show: (T) -> Unit) {
        val progressBar = findViewById<View>(R.id.progress_bar)
        loadDisposable = call
            .compose(connectivityTransformer())
            .flatMap { it.orErrorSingle }
            .compose(DialogHelper.progressTransformer<T>(
                { progressBar.visibility = View.VISIBLE }, { progressBar.visibility = View.GONE }))
            .subscribe(show) { ErrorDialogs.errorHandler(this, onSubmit = ::finish)(it) }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        (this as FavoriteMenuHost).onCreateOptionsMenu(menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        (this as FavoriteMenuHost).onOptionsItemSelected(item) || super.onOptionsItemSelected(item)

    override fun onDestroy() {
        loadDisposable?.dispose()
        favoriteMenuController.getDisposables().dispose()
        super.onDestroy()
    }
}
