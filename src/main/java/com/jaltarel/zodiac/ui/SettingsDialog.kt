/*
 * Draws a cream popup over a blue shadow and runs an action when one of its three buttons is
 * tapped. Draw and tap read the same button list with a fixed height of 20, so positions stay in
 * step; tap runs only the first button whose box, edges included, holds the point, and ignores
 * taps elsewhere.
 */
package com.jaltarel.zodiac.ui

/** Settings popup: title, version, a download page button, the skin switch
 *  and OK. */
class SettingsDialog(app: App) : Layer(app) {
    override val hideTopBar = false

    private val x0 = 120
    private val y0 = 70
    private val w = 400
    private val h = 200

    private data class Btn(val x: Int, val y: Int, val w: Int, val label: String, val action: () -> Unit)

    private val buttons: List<Btn> = listOf(
        Btn(x0 + 60, y0 + 84, 280, "DOWNLOAD PAGE") { app.platform.checkForUpdate() },
        // Skin switch
        Btn(x0 + 60, y0 + 116, 280, "MODERN LOOK") { app.platform.switchSkin("modern") },
        Btn(x0 + 130, y0 + 164, 140, "O K") { app.close(this) }
    )

    override fun draw(g: Gfx) {
        val r = app.renderer
        // Drawn first and offset 5 right and 4 up, so the cream panel covers all but a blue strip
        // along the top and right edges.
        g.fill(x0 + 5, y0 - 4, w, h, Pal.BLUE)
        g.fill(x0, y0, w, h, Pal.CREAM)
        g.rect(x0, y0, w, h, Pal.BLACK)
        g.fill(x0 + 90, y0 + 10, 220, 16, Pal.BLACK)
        r.drawText(g, x0 + 140, y0 + 11, "S E T T I N G S", 0, Pal.CREAM, null)
        r.drawText(g, x0 + 20, y0 + 36, "Zodiac Chart", 0, Pal.BLACK, null)
        r.drawText(g, x0 + 260, y0 + 36, "Version ${app.platform.versionCode}", 0, Pal.BLACK, null)
        g.fill(x0 + 10, y0 + 56, w - 20, 1, Pal.BLACK)
        r.drawText(g, x0 + 20, y0 + 64, "Newest app and manual: download page", 2, Pal.BLACK, null)
        g.fill(x0 + 10, y0 + 150, w - 20, 1, Pal.BLACK)
        for (b in buttons) app.main.widgets.button(g, b.x, b.y, b.w, 20, b.label)
    }

    override fun tap(x: Int, y: Int) {
        buttons.firstOrNull { x in it.x..(it.x + it.w) && y in it.y..(it.y + 20) }?.action?.invoke()
    }

    /** Enter closes the popup. */
    override fun enter() = app.close(this)
}
