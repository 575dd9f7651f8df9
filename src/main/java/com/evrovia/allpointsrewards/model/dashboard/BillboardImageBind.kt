package com.evrovia.allpointsrewards.model.dashboard

import java.nio.ByteBuffer

// Reads the billboard image, then the deep link; rewinds the cursor when either step fails.
internal class BillboardImageBind(
    private val source: Function2<ByteBuffer, ReadCursor, Any?>,
    private val id: String
) : Function2<ByteBuffer, ReadCursor, Any?> {
    override fun invoke(byteBuffer: ByteBuffer, cursor: ReadCursor): Any? {
        // Each layer restores only the value it saved, and the outer id bind restores its earlier
        // one.
        val position = cursor.position()
        val image = source(byteBuffer, cursor)
        return image?.let {
            // The id and decoded image travel forward to the link step.
            BillboardLinkBind(Dashboard.DeepLink.reader, id, it as Dashboard.Image)(
                byteBuffer,
                cursor
            )
        }
            .also { r -> if (r == null) cursor.moveTo(position) }
    }
}
