package com.jaltarel.zodiac.ui

import com.jaltarel.zodiac.engine.Chart
import com.jaltarel.zodiac.engine.Engine
import com.jaltarel.zodiac.engine.Horoscope

/**
 * Main window: the main screen, a stack of dialog layers drawn over it,
 * and the launch splash shown until a chart takes its place.
 */
class App(
    val assets: Assets,
    val lsb: Lsb,
    val platform: Platform,
) {
    val renderer = LsbRenderer(lsb, assets)
    val main = MainScreen(assets, lsb)

    var horoscope: Horoscope? = null
        private set

    /** Open dialogs; the last one receives all input, all are drawn over the main screen. */
    val layers = ArrayList<Layer>()

    /** Whether the launch page is shown (drawn only while no dialog is open). */
    var splash = true

    /** Builds the chart of [h] in the main screen and ends the splash. */
    fun setHoroscope(h: Horoscope) {
        horoscope = h
        // Any chart shown before is replaced by one built from h.
        main.chart = Chart(h, if (main.houseSystemName == "Koch") Engine.KOCH else Engine.PLACIDUS)
        main.title = "Birth Horoscope"
        splash = false
    }

    fun open(l: Layer) { layers += l; platform.redraw() }
    fun close(l: Layer) {
        layers -= l
        // Closing any layer hides the keyboard, even when the layer below has a focused field.
        platform.showKeyboard(false); platform.redraw()
    }

    fun draw(g: Gfx) {
        val top = layers.lastOrNull()
        // Only the topmost layer decides whether the bars are hidden; lower layers have no say.
        main.draw(g,
            !(top?.hideTopBar ?: false),
            !(top?.hideLeftPanel ?: false))
        // The splash covers the main screen, and any open dialog suppresses it.
        if (splash && layers.isEmpty()) drawSplash(g)
        for (l in layers) l.draw(g)
    }

    /**
     * The launch page: three black ellipse rings, LSB page 68 and the
     * version texts.
     */
    private fun drawSplash(g: Gfx) {
        g.ellipse(418f, 187f, 217f, 158f, Pal.BLACK)
        g.ellipse(418f, 187f, 187f, 136f, Pal.BLACK)
        g.ellipse(418f, 187f, 179f, 130f, Pal.BLACK)

        renderer.draw(g, 68)
        main.widgets.text6(g, 526, 334, "V 1.66 12/03/92", Pal.BLACK)
        renderer.drawText(g, 396, 314,
            "Donnie Horoscope  v${platform.versionCode}", 0, Pal.BLACK, null)
    }

    fun tap(x: Int, y: Int) {
        val top = layers.lastOrNull()
        // An open layer takes every tap, so nothing below it is hit-tested.
        if (top != null) { top.tap(x, y); platform.redraw(); return }

        // Tapping the version line on the splash opens the settings.
        if (splash && x in 400..640 && y in 315..340) { open(SettingsDialog(this)); return }

        // Page 7 wins; page 34 is tried only when nothing on page 7 is hit.
        val item = renderer.hit(7, x, y) ?: renderer.hit(34, x, y)
        when (item?.command) {
            MainScreen.Cmd.SELECTION -> open(SelectionMenu(this))
            MainScreen.Cmd.END -> platform.switchSkin("night")
            // Ignored until a chart exists.
            MainScreen.Cmd.OVERVIEW -> if (main.chart != null) open(OverviewDialog(this))
            MainScreen.Cmd.LORDS -> open(InfoDialog(this, 41, mapOf(343 to null, 344 to 42)))
            MainScreen.Cmd.ASPECTS ->
                open(InfoDialog(this, 30, mapOf(182 to null)))
            MainScreen.Cmd.OFF -> main.tab = Tab.OFF
            MainScreen.Cmd.BIRTH -> main.tab = Tab.BIRTH
            MainScreen.Cmd.PROJ -> main.tab = Tab.PROJ
            MainScreen.Cmd.HOUSE -> main.tab = Tab.HOUSE
            MainScreen.Cmd.ASP -> main.tab = Tab.ASP
        }
        // Once false, splash stays false; a hit item ends it only when a chart exists, and a miss
        // leaves it unchanged.
        if (item != null) splash = splash && main.chart == null
        platform.redraw()
    }

    /** Focus and key queries go to the topmost layer. */
    fun focusRect(): IntArray? = layers.lastOrNull()?.focusRect()
    fun numericFocus(): Boolean = layers.lastOrNull()?.numericFocus() ?: false

    fun key(c: Char) { layers.lastOrNull()?.key(c); platform.redraw() }
    fun backspace() { layers.lastOrNull()?.backspace(); platform.redraw() }
    fun enter() { layers.lastOrNull()?.enter(); platform.redraw() }
    /**
     * False when no layer is open; otherwise the topmost layer handles it and true is returned.
     */
    fun back(): Boolean {
        val t = layers.lastOrNull() ?: return false
        t.back(); return true
    }
}
