package com.jaltarel.zodiac.ui

/** 1-bpp icon, MSB-first, rows padded to the byte. */
class Icon(val w: Int, val h: Int, private val rows: ByteArray) {
    /**
     * Bytes per row, rounded up: w = 10 gives 2.
     */
    private val bpr = (w + 7) / 8
    /**
     * x = 0 reads the high bit.
     */
    fun px(x: Int, y: Int): Boolean = (rows[y * bpr + x / 8].toInt() shr (7 - x % 8)) and 1 == 1
}
