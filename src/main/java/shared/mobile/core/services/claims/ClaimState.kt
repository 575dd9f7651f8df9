package shared.mobile.core.services.claims

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/** The state of the user's claims, published to whoever watches it; the claim screen sets it after each claim. */
object ClaimState {
    private val states = BehaviorSubject.create<Int>()

    /** The latest state, or null before any claim. */
    val current: Int? get() = states.value

    /** The state now and each later one. */
    val changes: Observable<Int> get() = states

    fun update(state: Int) = states.onNext(state)
}
