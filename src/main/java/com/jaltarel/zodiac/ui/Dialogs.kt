package com.jaltarel.zodiac.ui

/** Screen coordinates of a LSB field (slot). */
fun fieldRect(app: App, screen: Int, slot: Int): IntArray? =
    app.lsb.all(screen).firstOrNull { it.kind == Lsb.Kind.FIELD && it.slot == slot }
        ?.let { intArrayOf(it.x1, it.y1 - 2, it.x1 + it.maxLen * 8, it.y1 + 16) }
