package com.evrovia.allpointsrewards.model.dashboard

import java.nio.ByteBuffer

// Reads the carousel id, then the content; rewinds the cursor when either step fails.
internal class CarouselIdBind(private val source: Function2<ByteBuffer, ReadCursor, Any?>) :
    Function2<ByteBuffer, ReadCursor, Any?> {
    override fun invoke(byteBuffer: ByteBuffer, cursor: ReadCursor): Any? {
        // Saved before the id read, so a null id or a null content result restores it below.
        val position = cursor.position()
        val id = source(byteBuffer, cursor)
        return id?.let {
            CarouselContentBind(Dashboard.Carousel.Content.reader, it as String)(
                byteBuffer,
                cursor
            )
        }
            .also { r -> if (r == null) cursor.moveTo(position) }
    }
}
