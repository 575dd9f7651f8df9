package app.common.base.helpers

/** Whether the text is [other], ignoring case; null matches nothing. */
infix fun String?.matches(other: String): Boolean = this.equals(other, ignoreCase = true)
