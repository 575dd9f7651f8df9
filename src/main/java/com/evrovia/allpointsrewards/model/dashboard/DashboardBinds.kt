package com.evrovia.allpointsrewards.model.dashboard

import java.nio.ByteBuffer

/*
 * The binary form of the dashboard items, read field by field from a ByteBuffer at a cursor: a
 * string is its UTF-8 length (Int) then its bytes; a list is its size (Int) then its elements.
 * Each step gives null when the bytes run out, and the step before puts the cursor back.
 */

/** A string at the cursor, or null when the buffer ends first. */
internal val stringReader: Function2<ByteBuffer, ReadCursor, Any?> = { buffer, cursor ->
    val start = cursor.position()
    if (buffer.limit() - start < 4) null
    else {
        val length = buffer.getInt(start)
        if (length < 0 || buffer.limit() - start - 4 < length) null
        else ByteArray(length).also { bytes ->
            for (i in 0 until length) bytes[i] = buffer.get(start + 4 + i)
            cursor.moveTo(start + 4 + length)
        }.toString(Charsets.UTF_8)
    }
}

internal val imageReader: Function2<ByteBuffer, ReadCursor, Any?> = { buffer, cursor ->
    (stringReader(buffer, cursor) as String?)?.let { Dashboard.Image(it) }
}

/** A deep link: its tag, then its one field (id, url or card type). */
internal val deepLinkReader: Function2<ByteBuffer, ReadCursor, Any?> = { buffer, cursor ->
    val start = cursor.position()
    val tag = stringReader(buffer, cursor) as String?
    val value = tag?.let { stringReader(buffer, cursor) as String? }
    when (tag) {
        "Card" -> Dashboard.DeepLink.CardType.values().firstOrNull { it.name == value }?.let { Dashboard.DeepLink.Card(it) }
        "CatalogReward" -> value?.let { Dashboard.DeepLink.CatalogReward(it) }
        "Deal" -> value?.let { Dashboard.DeepLink.Deal(it) }
        "Place" -> value?.let { Dashboard.DeepLink.Place(it) }
        "Reward" -> value?.let { Dashboard.DeepLink.Reward(it) }
        "Web" -> value?.let { Dashboard.DeepLink.Web(it) }
        else -> null
    }.also { if (it == null) cursor.moveTo(start) }
}

/** A carousel's content: its billboards. */
internal val contentReader: Function2<ByteBuffer, ReadCursor, Any?> = { buffer, cursor ->
    val start = cursor.position()
    val size = if (buffer.limit() - start >= 4) buffer.getInt(start) else -1
    if (size < 0) null
    else {
        cursor.moveTo(start + 4)
        val billboards = (0 until size).map { BillboardIdBind(stringReader)(buffer, cursor) as Dashboard.Billboard? }
        if (billboards.any { it == null }) null.also { cursor.moveTo(start) }
        else Dashboard.Carousel.Content(billboards.filterNotNull())
    }
}

internal class BannerImageBind(private val source: Function2<ByteBuffer, ReadCursor, Any?>, private val id: String) :
    Function2<ByteBuffer, ReadCursor, Any?> {
    override fun invoke(byteBuffer: ByteBuffer, cursor: ReadCursor): Any? {
        val position = cursor.position()
        return (source(byteBuffer, cursor) as Dashboard.Image?)?.let { Dashboard.Banner(id, it) }
            .also { if (it == null) cursor.moveTo(position) }
    }
}

internal class BillboardLinkBind(
    private val source: Function2<ByteBuffer, ReadCursor, Any?>,
    private val id: String,
    private val image: Dashboard.Image
) : Function2<ByteBuffer, ReadCursor, Any?> {
    override fun invoke(byteBuffer: ByteBuffer, cursor: ReadCursor): Any? {
        val position = cursor.position()
        return (source(byteBuffer, cursor) as Dashboard.DeepLink?)?.let { Dashboard.Billboard(id, image, it) }
            .also { if (it == null) cursor.moveTo(position) }
    }
}

internal class CarouselContentBind(private val source: Function2<ByteBuffer, ReadCursor, Any?>, private val id: String) :
    Function2<ByteBuffer, ReadCursor, Any?> {
    override fun invoke(byteBuffer: ByteBuffer, cursor: ReadCursor): Any? {
        val position = cursor.position()
        return (source(byteBuffer, cursor) as Dashboard.Carousel.Content?)?.let { Dashboard.Carousel(id, it) }
            .also { if (it == null) cursor.moveTo(position) }
    }
}
