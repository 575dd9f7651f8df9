/*
 * Connects an options menu's favorite action to favorite and unfavorite calls through three
 * subjects: configurations, created menus and presses of the action. All three pipelines are
 * subscribed in init and held in one CompositeDisposable. A change of configuration invalidates
 * the activity's menu. The recreated menu arrives on the menu subject, where it is paired with the
 * latest configuration and inflated. A press samples the latest configuration and runs the call
 * for the logged-in user. Each result is fed back through updateConfig, and any error message is
 * shown in a dialog.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.view.Menu
import androidx.appcompat.app.AlertDialog
import com.evrovia.doublekwik.R
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import lib.common.core.functional.either.Either
import shared.mobile.core.util.optional.ErrorMapper
import shared.mobile.core.util.optional.Option

/**
 * Manages the favorite action of an options menu.
 */
class FavoriteMenuController constructor(
    private val registrationObservableMixin: RegistrationObservableMixin
) {

    /**
     * These getters let the FavoriteMenuHost extension functions reach the subjects and
     * disposables. Clearing the disposables through refreshFavorite disposes all three pipelines
     * set up in init.
     */
    fun getDisposables() = disposables
    fun getMenuSubject() = menuSubject
    fun getRefreshSubject() = refreshSubject

    /**
     * A PublishSubject keeps no value. Until updateConfig has been called once, withLatestFrom
     * drops created menus and sample has nothing to emit on a press.
     */
    private val configSubject: PublishSubject<Either<Triple<Boolean, (LoginIdHolder) -> Observable<String>, (LoginIdHolder) -> Observable<String>>, Unit>> = PublishSubject.create()
    private val menuSubject: PublishSubject<Menu> = PublishSubject.create()
    private val refreshSubject: PublishSubject<Unit> = PublishSubject.create()
    private val disposables: CompositeDisposable = CompositeDisposable()

    /**
     * Kotlin runs initializers in textual order, so this block must stay below the subject fields.
     * In the press pipeline, switchOnNext drops a call still in flight when a newer press starts
     * one. observeOn moves the result handling to the main thread, where the dialog is built.
     */
    init {
        // Invalidate the options menu for the state of each configuration.
        // Errors are ignored.
        disposables.add(configSubject
            .map(::configToState)
            .distinctUntilChanged()
            .subscribe(::invalidateMenu, ::onConfigError)
        )

        // Combine the options menu with the configuration. If we're enabled, inflate the options
        // menu; if we're disabled, do nothing. Errors are ignored.
        val menuState = menuSubject.withLatestFrom(
            configSubject, ::combineMenuConfig
        )
        // Right configurations become empty here, so a menu without a favorite configuration gets
        // no favorite item.
        disposables.add(menuState
            .flatMap(::menuConfigToObservable)
            .subscribe(::inflateFavoriteMenu, ::onMenuError)
        )

        // Combine the configuration with refreshes (the favorite action being pressed) and
        // toggle the favorite state for the logged-in user, showing any error that comes back.
        disposables.add(Observable.switchOnNext(
            configSubject.sample(refreshSubject).flatMap(::configToObservable)
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                ::handleLoginResult,
                ::onRefreshError
            )
        )
    }

    /**
     * Called both by the host and by handleLoginResult after each result of a press.
     */
    fun updateConfig(
        config: Either<Triple<Boolean, (LoginIdHolder) -> Observable<String>, (LoginIdHolder) -> Observable<String>>, Unit>
    ) {
        // Left configurations are wrapped again before they are emitted.
        configSubject.onNext(
            when (config) {
                is Either.Left -> Either.left(config.value)
                is Either.Right -> config
            }
        )
    }

    /**
     * invalidateOptionsMenu makes the activity build its menu again. If the host forwards
     * onCreateOptionsMenu as documented, that menu reaches menuSubject and is inflated for the new
     * state.
     */
    private fun invalidateMenu(ignored: Int) {
        RegistrationHelper.getActivity(registrationObservableMixin).invalidateOptionsMenu()
    }

    private fun handleLoginResult(
        state: Pair<Triple<Boolean, (LoginIdHolder) -> Observable<String>, (LoginIdHolder) -> Observable<String>>, Option<Any>>
    ) {
        // Trace for a press while not favorited: startWith first emits (true, empty), so the icon
        // turns filled at once. If the call then emits "msg", errorPair emits (false, "msg"),
        // which restores the outline icon and shows the dialog.
        val (config, loginError) = state
        val (showFavoriteChecked, isFavoriteObservable, isNotFavoriteObservable) = config
        updateConfig(
            favoriteConfig(
                showFavoriteChecked, isFavoriteObservable, isNotFavoriteObservable
            )
        )

        (ErrorMapper.orNull(loginError) as String?)?.let {
            // The dialog is only built when the login result carries a String message.
            AlertDialog.Builder(RegistrationHelper.getActivity(registrationObservableMixin)).apply {
                setTitle(RegistrationHelper.getActivity(registrationObservableMixin).getString(R.string.favorite_error))
                setMessage(it)
                setPositiveButton(RegistrationHelper.getActivity(registrationObservableMixin).getString(R.string.ok), null)
                show()
            }
        }
    }

    private fun combineMenuConfig(
        menu: Menu,
        config: Either<Triple<Boolean, (LoginIdHolder) -> Observable<String>, (LoginIdHolder) -> Observable<String>>, Unit>
    ): Pair<Menu, Either<Triple<Boolean, (LoginIdHolder) -> Observable<String>, (LoginIdHolder) -> Observable<String>>, Unit>> =
        Pair(menu, config)

    private fun menuConfigToObservable(
        pair: Pair<Menu, Either<Triple<Boolean, (LoginIdHolder) -> Observable<String>, (LoginIdHolder) -> Observable<String>>, Unit>>
    ): ObservableSource<Pair<Menu, Boolean>> {
        val (menu, config) = pair

        return when (config) {
            is Either.Left -> {
                // Only the favorited flag is needed to pick the icon and title.
                val (isCurrentlyFavorite) = config.value
                Observable.just(
                    Pair(
                        menu,
                        isCurrentlyFavorite
                    )
                )
            }

            is Either.Right -> Observable.empty()
        }
    }

    private fun inflateFavoriteMenu(pair: Pair<Menu, Boolean>) {
        val (menu, isCurrentlyFavorite) = pair

        val activity = RegistrationHelper.getActivity(registrationObservableMixin)
        // The inflated item's id is the one onOptionsItemSelected checks, so a press on it reaches
        // the refresh subject.
        activity.menuInflater.inflate(R.menu.favorite_menu, menu)
        val item = menu.findItem(R.id.action_favorite)

        // When favorited, the title offers to unfavorite, which is the call a press will run.
        if (isCurrentlyFavorite) {
            item.setIcon(R.drawable.ic_favorite)
            item.title = activity.getString(R.string.unfavorite)
        } else {
            item.setIcon(R.drawable.ic_favorite_outline)
            item.title = activity.getString(R.string.favorite)
        }
    }

    /**
     * Runs the unfavorite call when currently favorited, else the favorite call, for the logged-in
     * user, pairing each emitted error message with the current configuration.
     */
    private fun favoriteObservable(
        currentOutput: Boolean,
        isFavoriteObservable: (LoginIdHolder) -> Observable<String>,
        isNotFavoriteObservable: (LoginIdHolder) -> Observable<String>,
        loginIdResult: Option<Any>
    ): ObservableSource<Pair<Triple<Boolean, (LoginIdHolder) -> Observable<String>, (LoginIdHolder) -> Observable<String>>, Option<Any>>> {
        // If there is no login ID, no favorite call is made.
        val currentLoginId = ErrorMapper.orNull(
            loginIdResult
        ) as LoginIdHolder?

        return (if (currentLoginId == null) {
            null
        } else {
            (if (currentOutput) {
                // A favorited place is unfavorited and an unfavorited place is favorited. The flag
                // passed in is the state before the press.
                isNotFavoriteObservable(currentLoginId)
            } else {
                isFavoriteObservable(currentLoginId)
            })
                .map { error -> errorPair(
                    currentOutput,
                    isFavoriteObservable,
                    isNotFavoriteObservable,
                    error
                ) }
        })
            // Without a login ID, the current configuration is emitted with no error.
            ?: Observable.just(
                Pair(
                    Triple(currentOutput, isFavoriteObservable, isNotFavoriteObservable),
                    Option.empty()
                )
            )
    }

    /**
     * The state codes are 1 for favorited, 2 for not favorited and 3 for no favorite action. With
     * distinctUntilChanged, two favorited configurations in a row invalidate the menu once, even
     * if their functions differ.
     */
    private fun configToState(
        it: Either<Triple<Boolean, (LoginIdHolder) -> Observable<String>, (LoginIdHolder) -> Observable<String>>, Unit>
    ) = when (it) {
        is Either.Left -> if (it.value.first) {
            1
        } else {
            2
        }

        is Either.Right -> 3
    }

    /**
     * The flag is passed through unchanged, so an error pairs with the state from before the
     * press.
     */
    private fun errorPair(
        currentOutput: Boolean,
        isFavoriteObservable: (LoginIdHolder) -> Observable<String>,
        isNotFavoriteObservable: (LoginIdHolder) -> Observable<String>,
        error: String
    ) = Pair(
        Triple(
            currentOutput, isFavoriteObservable, isNotFavoriteObservable
        ),
        ErrorMapper.of(
            error
        )
    )

    private fun configToObservable(
        config: Either<Triple<Boolean, (LoginIdHolder) -> Observable<String>, (LoginIdHolder) -> Observable<String>>, Unit>
    ): ObservableSource<Observable<Pair<Triple<Boolean, (LoginIdHolder) -> Observable<String>, (LoginIdHolder) -> Observable<String>>, Option<Any>>>> = when (config) {
        is Either.Left -> {
            val (currentOutput, isFavoriteObservable, isNotFavoriteObservable) = config.value
            // The inner observable is wrapped in just so that switchOnNext gets an observable of
            // observables it can switch between.
            Observable.just(
                RegistrationHelper.loginIdSingle(registrationObservableMixin)
                    .flatMapObservable { loginIdResult -> favoriteObservable(
                        currentOutput,
                        isFavoriteObservable,
                        isNotFavoriteObservable,
                        loginIdResult
                    ) }
                    // Starts with the toggled configuration and no error.
                    .startWith(
                        Pair(
                            Triple(!currentOutput, isFavoriteObservable, isNotFavoriteObservable),
                            Option.empty()
                        )
                    )
            )
        }

        is Either.Right -> Observable.empty()
    }

    /**
     * RxJava ends a subscription after onError, so after an error the matching pipeline stops
     * without any notice.
     */
    private fun onConfigError(e: Throwable) {}

    private fun onMenuError(e: Throwable) {}

    private fun onRefreshError(e: Throwable) {}

}
