package com.evrovia.allpointsrewards.view.notificationSettingsActivity

/** [items] with [separator] between each two of them (none before the first or after the last). */
fun <T> interleave(items: List<T>, separator: T): List<T> =
    items.flatMapIndexed { index, item -> if (index == 0) listOf(item) else listOf(separator, item) }
