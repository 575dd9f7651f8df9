package h.e.a.f.i.a

/** The read position in a binary dashboard payload: [a] reads it, `a(position)` puts a failed read back. */
class b(private var position: Int = 0) {
    fun a(): Int = position

    fun a(position: Int) {
        this.position = position
    }
}
