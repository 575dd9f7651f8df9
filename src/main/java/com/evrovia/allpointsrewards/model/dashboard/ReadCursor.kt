package com.evrovia.allpointsrewards.model.dashboard

/** The read position in a binary dashboard payload: [position] reads it, [moveTo] moves it on or puts a failed read back. */
class ReadCursor(private var position: Int = 0) {
    fun position(): Int = position

    fun moveTo(position: Int) {
        this.position = position
    }
}
