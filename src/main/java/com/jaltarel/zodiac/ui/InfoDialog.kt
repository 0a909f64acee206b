package com.jaltarel.zodiac.ui

class InfoDialog(
    app: App,
    var screen: Int,
    // button command -> screen to show; a command mapped to null closes the dialog
    private val buttons: Map<Int, Int?>,
) : Layer(app) {
    override val hideTopBar = false

    override fun draw(g: Gfx) = app.renderer.draw(g, screen)

    override fun tap(x: Int, y: Int) {
        val hit = app.renderer.hit(screen, x, y) ?: return
        // The fixed commands are matched first, so entries for 182 and 343 to 346 in buttons never
        // take effect; other unmapped commands are ignored.
        when (hit.command) {
            182, 343, 345 -> app.close(this)  // dismiss
            344 -> screen = 42
            346 -> screen = 41
            in buttons -> {
                val target = buttons[hit.command]
                if (target == null) app.close(this) else screen = target
            }
        }
    }
}
