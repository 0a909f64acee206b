/*
 * Named colours, each fully opaque in ARGB form, passed to the UI's fill, rect and text drawing
 * calls.
 */
package com.jaltarel.zodiac.ui

/** ARGB colours used by the UI. */
object Pal {
    /**
     * toInt keeps the bits, so opaque colours become negative Ints.
     */
    const val BLACK = 0xFF000000.toInt()
    const val WHITE = 0xFFFFFFFF.toInt()
    const val NAVY = 0xFF000055.toInt()
    const val BLUE = 0xFF0000AA.toInt()
    const val GRAY = 0xFFAAAAAA.toInt()
    const val DARKRED = 0xFFAA0000.toInt()
    const val GREEN = 0xFF55FF00.toInt()
    const val TEAL = 0xFF005555.toInt()
    const val YELLOW = 0xFFFFFF00.toInt()
    const val CREAM = 0xFFFFFFAA.toInt()
    const val RED = 0xFFFF5555.toInt()
}
