package com.jaltarel.zodiac.ui

/** Parameters dialog: choose the house system (Placidus or Koch). OK applies the
 *  choice and recomputes the current horoscope; Cancel just closes. */
class ParametersDialog(app: App) : Layer(app) {
    /**
     * Any name other than "Koch" maps to Placidus.
     */
    private var houses = if (app.main.houseSystemName == "Koch") 1 else 0   // 0=Placidus 1=Koch

    override fun draw(g: Gfx) {
        app.renderer.draw(g, 61, object : LsbContent {
            override fun radio(id: Int) = when (id) {
                // Radio group 593 always shows index 1.
                593 -> 1
                598 -> houses                  // house system
                else -> 0
            }
        })
    }

    override fun tap(x: Int, y: Int) {
        val h = app.renderer.hit(61, x, y) ?: return
        // A radio tap only changes the local choice. Nothing is applied until OK.
        if (h.radio?.radioId == 598) { houses = h.radioIndex; return }
        when (h.command) {
            // 599 and 601 both act as OK.
            599, 601 -> {                      // OK
                app.main.houseSystemName = if (houses == 1) "Koch" else "Placidus"
                // Does nothing when no horoscope is loaded.
                app.horoscope?.let { app.setHoroscope(it) }   // recompute with the new house system
                app.close(this)
            }
            600 -> app.close(this)             // Cancel
        }
    }
}
