package com.jaltarel.zodiac.ui

/** Icon archive: a 38-byte header, then entries of a zero-padded name at
 *  bytes 20..35, a 16-bit little-endian length at 36, width and height
 *  bytes at 38 and 39 and the icon data up to 38 + length. The next entry
 *  starts right after that data. */
object Rsi {
    fun parse(d: ByteArray): Map<String, Icon> {
        val le16 = { off: Int -> (d[off].toInt() and 0xff) or ((d[off + 1].toInt() and 0xff) shl 8) }
        val icons = LinkedHashMap<String, Icon>()
        var off = 38
        // Each entry needs 40 bytes, up to its width and height. len counts those two bytes, so
        // len 10 gives 8 data bytes and moves off by 48.
        while (off + 40 <= d.size) {
            var end = off + 20
            while (end < off + 36 && d[end] != 0.toByte()) end++
            val name = String(d, off + 20, end - (off + 20), Charsets.ISO_8859_1)
            val len = le16(off + 36)
            // An empty name or a len under 2 ends the parsing.
            if (name.isEmpty() || len < 2) break
            val w = d[off + 38].toInt() and 0xff; val h = d[off + 39].toInt() and 0xff
            icons[name] = Icon(w, h, d.copyOfRange(off + 40, off + 38 + len))
            off += 38 + len
        }
        return icons
    }
}
