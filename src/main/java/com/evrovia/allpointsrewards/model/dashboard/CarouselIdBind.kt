package com.evrovia.allpointsrewards.model.dashboard

import h.e.a.f.i.a.b
import java.nio.ByteBuffer

// Reads the carousel id, then the content; rewinds the cursor when either step fails.
internal class CarouselIdBind(private val source: Function2<ByteBuffer, b, Any?>) :
    Function2<ByteBuffer, b, Any?> {
    override fun invoke(byteBuffer: ByteBuffer, start: b): Any? {
        // Saved before the id read, so a null id or a null content result restores it below.
        val position = start.a()
        val id = source(byteBuffer, start)
        return id?.let {
            CarouselContentBind(Dashboard.Carousel.Content.reader, it as String)(
                byteBuffer,
                start
            )
        }
            .also { r -> if (r == null) start.a(position) }
    }
}
