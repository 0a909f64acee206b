/*
 * Keeps edit state for several text fields keyed by slot: focus picks the active slot and cursor,
 * then type and backspace edit that slot's string in place.
 */
package com.jaltarel.zodiac.ui

/** Shared multi-field text editing for the modal dialogs. */
open class FieldSet(val values: MutableMap<Int, String>) {
    var active: Int = -1
    var cursor: Int = 0
    var replaceOnType = false

    fun focus(slot: Int, pos: Int = values[slot]?.length ?: 0) {
        active = slot; cursor = pos; replaceOnType = false
    }

    fun type(c: Char, maxLen: Int) {
        if (replaceOnType && active in values) { values[active] = ""; cursor = 0; replaceOnType = false }
        val s = values[active] ?: return
        if (cursor >= maxLen) return
        // Overwrites the character at the cursor rather than inserting, e.g. "AB" with cursor 0
        // and 'X' gives "XB".
        values[active] = (s.take(cursor) + c + s.drop(cursor + 1)).take(maxLen)
        cursor++
    }

    fun backspace() {
        if (replaceOnType && active in values) { values[active] = ""; cursor = 0; replaceOnType = false; return }
        val s = values[active] ?: return
        if (cursor == 0) return
        cursor--
        values[active] = s.take(cursor) + s.drop(cursor + 1)
    }
}
