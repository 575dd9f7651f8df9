package com.evrovia.allpointsrewards.model.dashboard

import h.e.a.f.i.a.b
import java.nio.ByteBuffer

// Reads the billboard id, then the remaining fields; rewinds the cursor when any step fails.
internal class BillboardIdBind(private val source: Function2<ByteBuffer, b, Any?>) :
    Function2<ByteBuffer, b, Any?> {
    override fun invoke(byteBuffer: ByteBuffer, start: b): Any? {
        // Captured first, so a null id or a null from the image and link steps restores it.
        val position = start.a()
        val id = source(byteBuffer, start)
        return id?.let { BillboardImageBind(Dashboard.Image.reader, it as String)(byteBuffer, start) }
            .also { r -> if (r == null) start.a(position) }
    }
}
