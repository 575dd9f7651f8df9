package com.evrovia.allpointsrewards.model.dashboard

import h.e.a.f.i.a.b
import java.nio.ByteBuffer

// Reads the billboard image, then the deep link; rewinds the cursor when either step fails.
internal class BillboardImageBind(
    private val source: Function2<ByteBuffer, b, Any?>,
    private val id: String
) : Function2<ByteBuffer, b, Any?> {
    override fun invoke(byteBuffer: ByteBuffer, start: b): Any? {
        // Each layer restores only the value it saved, and the outer id bind restores its earlier
        // one.
        val position = start.a()
        val image = source(byteBuffer, start)
        return image?.let {
            // The id and decoded image travel forward to the link step.
            BillboardLinkBind(Dashboard.DeepLink.reader, id, it as Dashboard.Image)(
                byteBuffer,
                start
            )
        }
            .also { r -> if (r == null) start.a(position) }
    }
}
