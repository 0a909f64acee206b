package com.jaltarel.zodiac.ui

/** Popup menu on screen 8: time step, direction, input boxes and the
 *  parameters and settings dialogs. */
class SelectionMenu(app: App) : Layer(app) {
    /** Selected index of the direction radio group (113). */
    var forward = 0
    /**
     * Of the boxes 115..122, only these keep their inner texts visible.
     */
    private val active = setOf(
        122, 121,
        120, 115
    )
    private val settingsCmd = 118
    /**
     * Every label is six characters long, so the slot 112 text keeps one width.
     */
    private val steps = listOf("5 Min.", " Hour ", " Day  ", " Week ", "Month ", " Year ")
    var stepIndex = 2 // default: Day

    override fun draw(g: Gfx) {
        drawMenu(g)
        // Label the settings box.
        val box = app.lsb.all(8)
            .firstOrNull { it.kind == Lsb.Kind.BOX && it.command == settingsCmd }
        // The label sits 17 px right of and 5 px below the box corner. It is drawn only if screen
        // 8 has that box.
        box?.let { app.renderer.drawText(g, it.x1 + 17, it.y1 + 5, "SETTINGS", 2, Pal.BLACK, null) }
    }

    private fun drawMenu(g: Gfx) {
        app.renderer.draw(g, 8, object : LsbContent {
            override fun radio(radioId: Int) = when (radioId) {
                113 -> forward
                else -> -1
            }

            override fun slot(slot: Int, item: Lsb.Item) =
                if (slot == 112) steps[stepIndex] else null

            /** Texts inside the boxes 115..122 are shown only for the
             *  active boxes. */
            override fun hidden(item: Lsb.Item): Boolean {
                if (item.kind != Lsb.Kind.TEXT) return false
                val box = item.parent ?: return false
                // Texts in boxes outside 115..122 are never hidden.
                if (box.command !in 115..122)
                    return false
                return box.command !in active
            }
        })
    }

    override fun tap(x: Int, y: Int) {
        val item = app.renderer.hit(8, x, y)
        // A tap outside the menu closes it.
        if (item == null) {
            app.close(this)
            return
        }
        when {
            // Any radio item sets forward, whatever its group, and runs no command.
            item.radio != null -> forward = item.radioIndex
            else -> when (item.command) {
                // The menu closes before the next layer opens.
                122 -> {
                    app.close(this)
                    app.open(BirthForm(app))
                }

                // stepIndex stays within 0..5.
                111 -> if (stepIndex > 0) stepIndex--
                110 -> if (stepIndex < steps.size - 1) stepIndex++
                114 -> app.close(this)
                115 -> {
                    app.close(this)
                    app.open(ParametersDialog(app))
                }
                settingsCmd -> {
                    app.close(this)
                    app.open(SettingsDialog(app))
                }
            }
        }
    }
}
