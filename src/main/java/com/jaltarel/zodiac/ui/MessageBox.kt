package com.jaltarel.zodiac.ui

/**
 * A modal alert: a centred line of text and one OK button. A tap anywhere or
 * Enter closes it.
 */
class MessageBox(app: App, val text: String) : Layer(app) {
    override val hideTopBar = false
    override fun draw(g: Gfx) {
        // Width is at least 160, and x centres the box on x 320. For 10 characters, w is 160 and x
        // is 240.
        val w = maxOf(text.length * 8 + 40, 160); val x = 320 - w / 2; val y = 140; val h = 76
        g.fill(x + 5, y - 4, w, h, Pal.BLUE)                            // drop shadow
        g.fill(x, y, w, h, Lsb.color(12)!!)
        g.rect(x, y, w, h, Pal.BLACK)
        // Centres 8 px glyphs around x 320.
        app.renderer.drawText(g, 320 - text.length * 4, y + 16, text, 0, Pal.WHITE, null)
        app.main.widgets.button(g, 280, 186, 80, 19, "O K")
    }
    /**
     * Any tap closes the box, not just one on the button.
     */
    override fun tap(x: Int, y: Int) = app.close(this)
    override fun enter() = app.close(this)
}
