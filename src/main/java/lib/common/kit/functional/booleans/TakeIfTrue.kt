package lib.common.kit.functional.booleans

/** true, or null when false: for `?.let`. */
fun Boolean.takeIfTrue(): Boolean? = takeIf { it }
