package com.evrovia.allpointsrewards.model.dashboard

import java.nio.ByteBuffer

// Reads the banner id, then the image; rewinds the cursor when either step fails.
internal class BannerIdBind(private val source: Function2<ByteBuffer, ReadCursor, Any?>) :
    Function2<ByteBuffer, ReadCursor, Any?> {
    override fun invoke(byteBuffer: ByteBuffer, cursor: ReadCursor): Any? {
        // Captured before the id read so cursor.moveTo(position) can put it back when the id or image
        // step yields null.
        val position = cursor.position()
        val id = source(byteBuffer, cursor)
        return id?.let { BannerImageBind(Dashboard.Image.reader, it as String)(byteBuffer, cursor) }
            .also { r -> if (r == null) cursor.moveTo(position) }
    }
}
