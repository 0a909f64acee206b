/*
 * Runs a modal save-or-load screen with a scrolling list of ten visible horoscope names, one
 * editable name field in slot 680, and command taps for scrolling, selecting, cancelling and
 * deleting. Typed keys and list picks edit the field. Select turns the field into a .HOR name and
 * passes it to onFile, whose result decides whether the dialog closes. Saving over a listed name
 * and deleting a file both go through a Confirm layer first.
 */
package com.jaltarel.zodiac.ui

/** Dialog for saving or loading a horoscope file (.HOR). */
class FileDialog(app: App, val save: Boolean, initial: String = "", val onFile: (String) -> Boolean) : Layer(app) {
    override val hideTopBar = true
    private var files = app.platform.listHoroscopes()
    private var first = 0

    /**
     * The initial name is uppercased, stripped to letters and digits and cut to eight characters,
     * e.g. "my chart 1" becomes "MYCHART1".
     */
    private val fieldSet = FieldSet(mutableMapOf(680 to initial.uppercase().filter { it.isLetterOrDigit() }.take(8)))

    init {
        // In save mode the first keystroke replaces the prefilled name instead of editing it.
        fieldSet.focus(680); fieldSet.replaceOnType = save
        if (save) app.platform.showKeyboard(true)
    }

    private val listSlots = (0..9).map { 678 - 2 * it }   // 678,676,...,660
    private val listBoxes = (0..9).map { 677 - 2 * it }   // 677,675,...,659

    override fun draw(g: Gfx) = app.renderer.draw(g, 65, object : LsbContent {
        override fun slot(slot: Int, item: Lsb.Item): String? = when (slot) {
            645 -> if (save) "Save Horoscope" else "Load Horoscope"
            679 -> "C:*.HOR"
            in listSlots -> files.getOrNull(first + listSlots.indexOf(slot))?.let { "%-12s".format(it) }
            else -> null
        }
        override fun field(slot: Int, item: Lsb.Item) = fieldSet.values[slot]
        override fun cursor(slot: Int) = if (slot == fieldSet.active) fieldSet.cursor else -1
        override fun radio(radioId: Int) = if (radioId == 646) 2 else -1
    })

    /**
     * Clamps the top index so a full page stays visible, e.g. 23 files allow 0..13, and fewer than
     * ten pin it at 0.
     */
    private fun scroll(d: Int) { first = (first + d).coerceIn(0, maxOf(0, files.size - 10)) }

    override fun tap(x: Int, y: Int) {
        val item = app.renderer.hit(65, x, y) ?: return
        when {
            item.kind == Lsb.Kind.FIELD -> { fieldSet.focus(item.slot); app.platform.showKeyboard(true) }
            item.radio != null -> if (item.radioIndex == 0) app.platform.importHoroscopes { files = app.platform.listHoroscopes(); app.platform.redraw() }
            // A picked list entry fills the field without its .HOR suffix and moves the cursor to
            // the end.
            item.command in listBoxes -> files.getOrNull(first + listBoxes.indexOf(item.command))?.let {
                fieldSet.values[680] = it.removeSuffix(".HOR"); fieldSet.cursor = fieldSet.values.getValue(680).length
            }
            item.command == 658 -> scroll(-10); item.command == 657 -> scroll(-5); item.command == 656 -> scroll(-1)
            item.command == 654 -> scroll(10);  item.command == 653 -> scroll(5);  item.command == 655 -> scroll(1)
            item.command == 682 -> select()
            item.command == 683 -> app.close(this)
            // After a confirmed delete the list is reloaded and scroll(0) re-clamps the top index
            // to the shorter list.
            item.command == 681 -> fileName()?.let { name ->
                app.open(Confirm(app, 67, 687, name) { yes ->
                    if (yes) { app.platform.deleteHoroscope(name); files = app.platform.listHoroscopes(); scroll(0) }
                })
            }
        }
    }

    private fun fileName(): String? {
        val name = fieldSet.values.getValue(680).trim().uppercase()
        if (name.isEmpty()) return null
        return if (name.endsWith(".HOR")) name else "$name.HOR"
    }

    private fun select() {
        val name = fileName() ?: return
        if (save && name in files) {
            app.open(Confirm(app, 66, 684, name) { yes ->
                if (yes && onFile(name)) app.close(this)
            })
        } else if (onFile(name)) app.close(this)
    }

    override fun focusRect() = fieldRect(app, 65, fieldSet.active)
    override fun key(c: Char) { if (c.isLetterOrDigit() || c == '_' || c == '-') fieldSet.type(c.uppercaseChar(), 8) }
    override fun backspace() { fieldSet.backspace() }
    override fun enter() { select() }
}
