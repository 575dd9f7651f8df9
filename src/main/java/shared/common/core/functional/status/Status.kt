package shared.common.core.functional.status

/** Whether something can be used now: [Ready] with what to use, or [Idle] when there is nothing yet. */
sealed class Status<out T> {
    object Idle : Status<Nothing>()
    data class Ready<out T>(val value: T) : Status<T>()
}
