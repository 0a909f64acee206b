/*
 * Shows a yes/no dialog by putting the given text into one slot of the rendered screen. Any tap
 * that hits an item closes the layer and then reports to done, with only two command ids counting
 * as yes.
 */
package com.jaltarel.zodiac.ui

/** Generic yes/no dialog whose body text comes from the host. */
class Confirm(
    app: App,
    val screen: Int,
    val textSlot: Int,
    val text: String,
    val done: (Boolean) -> Unit,
) : Layer(app) {

    override fun draw(g: Gfx) = app.renderer.draw(g, screen, object : LsbContent {
        override fun slot(slot: Int, item: Lsb.Item) = if (slot == textSlot) text else null
    })

    override fun tap(x: Int, y: Int) {
        val item = app.renderer.hit(screen, x, y) ?: return
        val yes = item.command == 686 || item.command == 689
        app.close(this)
        done(yes)
    }
}
