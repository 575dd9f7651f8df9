package com.evrovia.allpointsrewards.model.dashboard

import java.nio.ByteBuffer

// Reads the billboard id, then the remaining fields; rewinds the cursor when any step fails.
internal class BillboardIdBind(private val source: Function2<ByteBuffer, ReadCursor, Any?>) :
    Function2<ByteBuffer, ReadCursor, Any?> {
    override fun invoke(byteBuffer: ByteBuffer, cursor: ReadCursor): Any? {
        // Captured first, so a null id or a null from the image and link steps restores it.
        val position = cursor.position()
        val id = source(byteBuffer, cursor)
        return id?.let { BillboardImageBind(Dashboard.Image.reader, it as String)(byteBuffer, cursor) }
            .also { r -> if (r == null) cursor.moveTo(position) }
    }
}
