package com.evrovia.allpointsrewards.model.dashboard

import h.e.a.f.i.a.b
import java.nio.ByteBuffer

// Reads the banner id, then the image; rewinds the cursor when either step fails.
internal class BannerIdBind(private val source: Function2<ByteBuffer, b, Any?>) :
    Function2<ByteBuffer, b, Any?> {
    override fun invoke(byteBuffer: ByteBuffer, start: b): Any? {
        // Captured before the id read so start.a(position) can put it back when the id or image
        // step yields null.
        val position = start.a()
        val id = source(byteBuffer, start)
        return id?.let { BannerImageBind(Dashboard.Image.reader, it as String)(byteBuffer, start) }
            .also { r -> if (r == null) start.a(position) }
    }
}
