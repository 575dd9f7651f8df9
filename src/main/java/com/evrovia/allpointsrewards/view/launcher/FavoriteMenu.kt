package com.evrovia.allpointsrewards.view.launcher

import android.view.Menu
import android.view.MenuItem
import com.evrovia.doublekwik.R
import io.reactivex.Observable
import lib.common.core.functional.either.Either
import lib.common.core.functional.either.unitRight

/**
 * Triple order: current favorite state, the call run to mark as favorite, the call run to unmark.
 * Each call takes the login ID and emits error messages.
 */
private typealias FavoriteConfig = Triple<Boolean, (LoginIdHolder) -> Observable<String>, (LoginIdHolder) -> Observable<String>>
private typealias FavoriteConfigSubject = Either<FavoriteConfig, Unit>

/**
 * Default favorite configuration.
 */
val favoriteConfigSubject:FavoriteConfigSubject =
    unitRight()

/**
 * Always a Left, which enables the favorite item with the given state.
 */
fun favoriteConfig(
    currentIsFavorited: Boolean,
    isFavoriteObservable: (LoginIdHolder) -> Observable<String>,
    isNotFavoriteObservable: (LoginIdHolder) -> Observable<String>
) =
    Either.left(
        Triple(
            currentIsFavorited, isFavoriteObservable, isNotFavoriteObservable
        )
    )

private fun FavoriteMenuHost.menuSubjectOf() =
    favoriteMenuController.getMenuSubject()

private fun FavoriteMenuHost.refreshSubjectOf() =
    favoriteMenuController.getRefreshSubject()

private fun FavoriteMenuHost.disposablesOf() =
    favoriteMenuController.getDisposables()

/**
 * Calls `clear()` on the disposables of the host's [FavoriteMenuController].
 */
fun FavoriteMenuHost.refreshFavorite() {
    disposablesOf().clear()
}

/**
 * In your [Activity.onCreateOptionsMenu], call this method on your instance of [menu].
 */
fun FavoriteMenuHost.onCreateOptionsMenu(menu: Menu) {
    // The favorite item is only inflated once a Left config is combined with this menu.
    menuSubjectOf().onNext(menu)
}

/**
 * In your [Activity.onOptionsItemSelected], call this method first. If it returns `true`, return
 * `true`. If it returns `false`, call your other
 * [menu selection event handlers][.onOptionsItemSelected].
 */
fun FavoriteMenuHost.onOptionsItemSelected(item: MenuItem): Boolean =
    if (item.itemId == R.id.action_favorite) {
        // Returning true marks the press as handled. The favorite call itself runs asynchronously,
        // and the icon flips before the call finishes.
        refreshSubjectOf().onNext(Unit)
        true
    } else {
        false
    }


/**
 * Passes a new favorite configuration to the host's [FavoriteMenuController].
 *
 * @param config Either the favorite state together with the functions that, given the user's
 * login ID, set the favorite and the not-favorite status, or [Unit] for no favorite action.
 */
fun FavoriteMenuHost.updateConfig(config: Either<Triple<Boolean, (LoginIdHolder) -> Observable<String>, (LoginIdHolder) -> Observable<String>>, Unit>) {
    favoriteMenuController.updateConfig(config)
}
