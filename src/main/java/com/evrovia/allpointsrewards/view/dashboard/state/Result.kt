package com.evrovia.allpointsrewards.view.dashboard.state

/** Where a screen's load is: under way, failed, or done with its data. */
sealed class Result<out T> {
    object Loading : Result<Nothing>()
    object Error : Result<Nothing>()
    class Loaded<T>(val data: T) : Result<T>()
}
