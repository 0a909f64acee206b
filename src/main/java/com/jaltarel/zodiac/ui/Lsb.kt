/*
 * Turns a byte array of layout records into trees of Item, grouped by screen id. The init block
 * scans from offset 42 and accepts a record only when its length word appears twice and the byte
 * after is 2. Bytes that don't form a record are buffered, and at the next record or at the end
 * their last two bytes either start a new screen or set the child count for the next box or radio
 * group. Open containers sit on a stack with a remaining-children counter, so later records nest
 * inside them until the count runs out.
 */
package com.jaltarel.zodiac.ui

import kotlin.math.roundToInt

/** LSB resource parser: screens made of nested layout items. */
class Lsb(bytes: ByteArray) {
    enum class Kind { LINE, FRAME, TEXT, SLOT, SLOT5, BOX, FIELD, ICON, RADIO, OTHER }

    /**
     * Coordinates arrive already scaled by sx and sy; extra holds the record bytes after its
     * 16-byte header, up to the record's end.
     */
    class Item(
        val kind: Kind,
        val type: Int,
        /** Identifier word of the record. */
        val id: Int,
        val x1: Int, val y1: Int, val x2: Int, val y2: Int,
        val extra: ByteArray,
        val childCount: Int,
    ) {
        var parent: Item? = null
        val children = ArrayList<Item>()
        var maxLen = 0  // type 7 (field): maximum input length

        /**
         * Indexes past the end of extra read as 255 instead of throwing, so on a short record u16
         * gives 0xffff and color gives null.
         */
        private fun b(i: Int) = if (i < extra.size) extra[i].toInt() and 0xff else 0xff
        fun contains(x: Int, y: Int) = x in x1..x2 && y in y1..y2
        fun flatten(out: MutableList<Item> = mutableListOf()): MutableList<Item> {
            out.add(this); children.forEach { it.flatten(out) }; return out
        }
        private fun u16(at: Int) = b(at) or (b(at + 1) shl 8)

        /**
         * Walks up the parents to the nearest RADIO, so a box nested in frames still finds its
         * group.
         */
        val radio: Item?  // enclosing radio group, if this is a box inside one
            get() = if (kind == Kind.BOX) {
                var p = parent
                while (p != null && p.kind != Kind.RADIO) p = p.parent
                p
            } else null

        /** 0-based index among the boxes of the enclosing radio group (by row, then x); -1 outside a group. */
        val radioIndex: Int
            get() = radio?.flatten()
                ?.filter { it.kind == Kind.BOX }
                ?.sortedWith(compareBy({ it.y1 / 8 }, { it.x1 }))
                ?.indexOf(this) ?: -1

        /**
         * Allows 2 units of slack on every side, so edges that are off by rounding still count as
         * inside.
         */
        fun encloses(o: Item) =
            o.x1 >= x1 - 2 && o.y1 >= y1 - 2 && o.x2 <= x2 + 2 && o.y2 <= y2 + 2

        val font get() = b(3)
        val fg get() = b(if (kind == Kind.ICON) 3 else 5)
        val bg get() = b(if (kind == Kind.ICON) 4 else 6)
        val lineColor get() = b(5)
        /**
         * Bytes 5 and 6 also feed fg, bg and lineColor, so what they mean depends on the kind.
         */
        val command get() = u16(5)
        val slot get() = u16(7)
        val radioId get() = u16(9)      // word at extra[9]
        val text get() = if (kind == Kind.TEXT) cstr(7) else ""
        val icon get() = if (kind == Kind.ICON) cstr(5) else ""

        /**
         * Stops at the first zero byte or at the end of extra; ISO-8859-1 maps each byte to
         * exactly one char.
         */
        private fun cstr(from: Int): String {
            if (from >= extra.size) return ""
            var e = from
            while (e < extra.size && extra[e] != 0.toByte()) e++
            return String(extra, from, e - from, Charsets.ISO_8859_1)
        }
    }

    /** screen id -> top-level items */
    val screens = LinkedHashMap<Int, List<Item>>()

    /**
     * An unknown screen id yields an empty list, not null.
     */
    operator fun get(n: Int): List<Item> = screens[n].orEmpty()
    fun all(n: Int): List<Item> = get(n).flatMap { it.flatten() }

    init {
        // Records start after a 42-byte preamble. Bytes between records are collected;
        // their last two bytes form a tag: 1 = start of a new screen, 7 = child count
        // of the next container.
        var cur: Int? = null
        var list = ArrayList<Item>()
        var pending = 0
        // open containers: (item, children-remaining)
        val stack = ArrayList<Pair<Item, IntArray>>()
        val buf = ArrayList<Byte>()

        fun u16(bs: ByteArray, at: Int) =
            (bs[at].toInt() and 0xff) or ((bs[at + 1].toInt() and 0xff) shl 8)

        // Fewer than two buffered bytes carry no tag and are dropped. Tag 1 stores the finished
        // screen and clears the stack and pending, so containers never span screens.
        fun flush() {
            if (buf.size >= 2) {
                val tag = buf[buf.size - 2].toInt() and 0xff
                val id = buf[buf.size - 1].toInt() and 0xff
                if (tag == 1) {
                    cur?.let { screens[it] = list }
                    cur = id; list = ArrayList(); stack.clear(); pending = 0
                } else if (tag == 7) pending = id
            }
            buf.clear()
        }

        // Counters count only direct children: a nested container uses one slot of its parent, and
        // its own children use its counter.
        fun addChild(item: Item) {
            // skip exhausted containers
            while (stack.isNotEmpty() && stack.last().second[0] == 0) stack.removeAt(stack.size - 1)
            if (stack.isEmpty()) list.add(item)
            else { stack.last().first.children.add(item); item.parent = stack.last().first
                   stack.last().second[0]-- }
        }

        var off = 42
        while (off < bytes.size - 6) {
            val len = u16(bytes, off)
            // A record with len 20 spans 26 bytes: a 6-byte prefix, a 10-byte header and 10 bytes
            // of extra.
            val ok = len == u16(bytes, off + 2) && len >= 10 &&
                    bytes[off + 4].toInt() == 2 && off + 6 + len <= bytes.size
            if (ok) {
                flush()
                val t = bytes[off + 5].toInt() and 0xff
                val id = u16(bytes, off + 6)
                val rx1 = u16(bytes, off + 8); val ry1 = u16(bytes, off + 10)
                val rx2 = u16(bytes, off + 12); val ry2 = u16(bytes, off + 14)
                val e = off + 6 + len
                val kind = when (t) {
                    1 -> Kind.LINE; 2 -> Kind.FRAME; 3 -> Kind.TEXT
                    4 -> Kind.SLOT; 5 -> Kind.SLOT5; 6 -> Kind.BOX
                    7 -> Kind.FIELD; 10 -> Kind.ICON; 12 -> Kind.RADIO
                    else -> Kind.OTHER
                }
                val sx1 = sx(rx1); val sy1 = sy(ry1)
                // slots/fields pack scalars into the size words, not geometry
                val zero = t == 4 || t == 5 || t == 7
                // The size words are widths and heights added to the origin before scaling: rx1
                // 208 and rx2 416 give x1 10 and x2 30.
                val x2 = if (zero) sx1 else sx(rx1 + rx2)
                val y2 = if (zero) sy1 else sy(ry1 + ry2)
                // only boxes and radio groups take the pending child count
                val container = t == 6 || t == 12
                val childCount = if (container) pending else 0
                val item = Item(kind, t, id, sx1, sy1, x2, y2,
                    bytes.copyOfRange(off + 16, e), childCount)
                // Example: rx2 65516 gives maxLen 20.
                if (t == 7) item.maxLen = 65536 - rx2
                addChild(item)
                // A container with no pending count becomes a leaf and takes no children.
                if (container && pending > 0) stack.add(item to intArrayOf(pending))
                if (container) pending = 0
                off += 6 + len
            } else {
                // Advances one byte at a time until a valid header lines up again.
                buf.add(bytes[off]); off++
            }
        }
        flush()
        // The last screen has no following tag 1, so it is stored here.
        cur?.let { screens[it] = list }
    }

    companion object {
        /**
         * sx(208) is 10; sy(10000) is 350 and sy(1000) is 35.
         */
        fun sx(v: Int) = (v / 20.8).roundToInt()
        fun sy(v: Int) = (v * 350.0 / 10000.0).roundToInt()

        val PALETTE = intArrayOf(
            0xFFAAAAAA.toInt(), 0xFF000000.toInt(), 0xFFFFFFFF.toInt(), 0xFF000000.toInt(),
            0xFFFF0000.toInt(), 0xFF000000.toInt(), 0xFFFFFF00.toInt(), 0xFF000000.toInt(),
            0xFF000055.toInt(), 0xFF55FF00.toInt(), 0xFFFFFFAA.toInt(), 0xFF000000.toInt(),
            0xFF005555.toInt(), 0xFFFFFFFF.toInt(), 0xFF0000AA.toInt(), 0xFF000000.toInt(),
        )

        fun color(i: Int): Int? = if (i in 0..15) PALETTE[i] else null
    }
}
