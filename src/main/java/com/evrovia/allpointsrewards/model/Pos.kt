package com.evrovia.allpointsrewards.model

/** A store's point-of-sale system; pay at the pump runs on COMMANDER. */
enum class Pos { COMMANDER, OTHER }

fun posOf(store: Store): Pos = Pos.values().firstOrNull { it.name.equals(store.pos, ignoreCase = true) } ?: Pos.OTHER
