package com.jaltarel.zodiac.ui

/**
 * Runtime contents of an LSB screen. Everything defaults to empty.
 */
interface LsbContent {
    /**
     * By default the resource's own icon is shown, nothing is selected or hidden, and slots and
     * fields get no text.
     */
    fun icon(item: Lsb.Item): String? = item.icon
    fun slot(slot: Int, item: Lsb.Item): String? = null
    fun field(slot: Int, item: Lsb.Item): String? = null
    /** Caret position within [field]; -1 by default. */
    fun cursor(slot: Int): Int = -1
    fun selected(box: Lsb.Item): Boolean = false
    /** Chosen index for a radio-group id; -1 by default. */
    fun radio(radioId: Int): Int = -1
    fun hidden(item: Lsb.Item): Boolean = false
}
