package com.jaltarel.zodiac.ui

/**
 * One window of the app.
 */
abstract class Layer(val app: App) {
    abstract fun draw(g: Gfx)
    abstract fun tap(x: Int, y: Int)

    /**
     * Layers hide the top bar unless they override this; InfoDialog keeps it visible.
     */
    open val hideTopBar = true
    open val hideLeftPanel = false
    /** Closes this layer by default. */
    open fun back() = app.close(this)

    /** Text entry — no-ops by default; a dialog with fields overrides them. */
    open fun key(c: Char) {}
    /**
     * The base layer ignores these text-entry calls.
     */
    open fun backspace() {}
    open fun enter() {}
    open fun numericFocus(): Boolean = false

    /** Rect of the focused field item, or null when no field is focused. */
    open fun focusRect(): IntArray? = null
}
