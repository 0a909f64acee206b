/*
 * Edits the birth data on LSB page 4, starting from a copy of the app's horoscope or from a
 * default one. Field texts live in a FieldSet keyed by slot, and radio choices are kept as 0-based
 * indexes. collect turns both back into a Horoscope with trimmed text and 1-based direction
 * values, and load does the reverse. Taps either focus a field, pick a radio option or run a page
 * command. Enter walks through the field order and acts as OK on the last field; OK needs a date
 * and a time before it closes the layer and passes the result to the app.
 */
package com.jaltarel.zodiac.ui

import com.jaltarel.zodiac.engine.Horoscope
import com.jaltarel.zodiac.modern.Atlas
import kotlin.math.abs

/**
 * Birth data form on LSB page 4: text fields, direction/DST radios,
 * location pick, current time, save, load, cancel and OK.
 */
class BirthForm(app: App) : Layer(app) {

    override val hideLeftPanel = true

    /**
     * With no current horoscope, every direction and DST radio starts on its first option and the
     * time zone text is "1".
     */
    private val h: Horoscope = app.horoscope?.copy() ?: Horoscope(
        lonDir = 1, latDir = 1, tzDir = 1, tz = "1", dst = 1,
    )
    private val f = FieldSet(mutableMapOf(
        66 to h.name, 61 to h.place, 59 to h.date, 58 to h.time,
        57 to h.lon, 56 to h.lat, 52 to h.elevation, 49 to h.tz,
    ))
    /**
     * Enter moves through the slots in this order: name, place, date, time, longitude, latitude,
     * elevation, time zone.
     */
    private val order = listOf(66, 61, 59, 58, 57, 56, 52, 49)

    /** The field lengths from the LSB itself. */
    private val maxLen = app.lsb.all(4).filter { it.kind == Lsb.Kind.FIELD }
        .associate { it.slot to it.maxLen }

    /** The selected option of each radio group (0-based). */
    private val radios = mutableMapOf(
        55 to h.lonDir - 1, 54 to h.latDir - 1,
        50 to h.tzDir - 1, 48 to h.dst - 1,
    )

    init {
        f.focus(66, 0)
        app.platform.showKeyboard(true)
    }

    override fun draw(g: Gfx) {
        app.renderer.draw(g, 4, object : LsbContent {
            override fun field(slot: Int, item: Lsb.Item) = f.values[slot]
            override fun cursor(slot: Int) = if (slot == f.active) f.cursor else -1
            override fun radio(radioId: Int) = radios[radioId] ?: -1
        })
    }

    /**
     * Name and place keep their leading spaces, while the other fields are fully trimmed. Radio
     * indexes become 1-based, so option 1 in group 50 gives tzDir 2. The !! calls rely on every
     * slot key staying in f.values and radios.
     */
    private fun collect(): Horoscope = h.copy(
        name = f.values[66]!!.trimEnd(), place = f.values[61]!!.trimEnd(),
        date = f.values[59]!!.trim(), time = f.values[58]!!.trim(),
        lon = f.values[57]!!.trim(), lat = f.values[56]!!.trim(),
        elevation = f.values[52]!!.trim(), tz = f.values[49]!!.trim(),
        lonDir = radios[55]!! + 1, latDir = radios[54]!! + 1,
        tzDir = radios[50]!! + 1, dst = radios[48]!! + 1,
    )

    /**
     * Overwrites every field and radio from x, mirroring collect, then puts the cursor back at the
     * start of the name.
     */
    private fun load(x: Horoscope) {
        f.values[66] = x.name; f.values[61] = x.place
        f.values[59] = x.date; f.values[58] = x.time
        f.values[57] = x.lon; f.values[56] = x.lat
        f.values[52] = x.elevation; f.values[49] = x.tz
        radios[55] = x.lonDir - 1; radios[54] = x.latDir - 1
        radios[50] = x.tzDir - 1; radios[48] = x.dst - 1
        f.focus(66, 0)
    }

    override fun tap(x: Int, y: Int) {
        val item = app.renderer.hit(4, x, y) ?: return
        if (item.kind == Lsb.Kind.FIELD) {
            val s = f.values[item.slot] ?: ""
            // The cursor column is the tap offset at 8 pixels per character, clamped to the text
            // end and to maxLen-1. For example, a tap 30 px right of x1 gives 3 on "Anna" and 2 on
            // "Jo".
            f.focus(item.slot, ((x - item.x1) / 8).coerceIn(0, s.length.coerceAtMost(item.maxLen - 1)))
            app.platform.showKeyboard(true)
            return
        }
        val radio = item.radio
        if (radio != null) {
            radios[radio.radioId] = item.radioIndex
            return
        }
        when (item.command) {
            47, 51, 53 -> { // pick a location; fills place, coordinates and time zone
                val date = f.values[59]!!; val time = f.values[58]!!
                // The callback sets place only when one is returned, in ASCII and cut to the field
                // length (or 20). It then replaces coordinates, time zone and all four radios and
                // redraws.
                app.platform.pickLocation(date, time) { p ->
                    p.place?.let { f.values[61] = Atlas.ascii(it).take(maxLen[61] ?: 20) }
                    f.values[57] = p.lonText; f.values[56] = p.latText; f.values[49] = p.tzText
                    radios[55] = p.lonDir - 1; radios[54] = p.latDir - 1
                    radios[50] = p.tzDir - 1; radios[48] = p.dst - 1
                    app.platform.redraw()
                }
            }
            60 -> { // current date, time and time zone
                val (d, t, tzs) = app.platform.now()
                f.values[59] = d; f.values[58] = t
                // Only the size of the offset goes into the text; its sign picks the time zone
                // radio, so -5 gives "5" and option 1.
                f.values[49] = abs(tzs).toString()
                radios[50] = if (tzs < 0) 1 else 0
            }
            62 -> { // save
                val name = f.values[66]!!
                // The callback returns whether the write succeeded, and a failure also opens an
                // error box.
                app.open(FileDialog(app, true, name) { file ->
                    val ok = app.platform.writeHoroscope(file, collect().toHor())
                    if (!ok) app.open(MessageBox(app, "Error during save !"))
                    ok
                })
            }
            63 -> { // load
                // A missing file shows a message and returns false; otherwise the decoded
                // horoscope refills the form.
                app.open(FileDialog(app, false) { file ->
                    val bytes = app.platform.readHoroscope(file)
                        ?: run { app.open(MessageBox(app, "File not found !")); return@FileDialog false }
                    load(Horoscope.fromHor(bytes))
                    true
                })
            }
            64 -> app.close(this)
            65 -> ok()
        }
    }

    /** Date and time must be filled in; otherwise a message is shown. */
    private fun ok() {
        val r = collect()
        if (r.date.isBlank() || r.time.isBlank())
            app.open(MessageBox(app, "Please enter date and time !"))
        else {
            // The layer closes first, then setHoroscope builds the main chart and ends the splash.
            app.close(this)
            app.setHoroscope(r)
        }
    }

    override fun focusRect() = fieldRect(app, 4, f.active)

    /**
     * Every slot except name (66) and place (61) asks for numeric input.
     */
    override fun numericFocus() = f.active in setOf(59, 58, 57, 56, 52, 49)

    /**
     * Keys are dropped on a slot with no FIELD item on page 4, because it has no maxLen entry.
     */
    override fun key(c: Char) { maxLen[f.active]?.let { f.type(c, it) } }
    override fun backspace() { f.backspace() }
    override fun enter() { next() }

    /**
     * On the time zone field, the last in order, Enter runs ok(). On a slot not in order, indexOf
     * gives -1, so focus moves to the name.
     */
    private fun next() {
        val i = order.indexOf(f.active)
        if (i < order.size - 1) f.focus(order[i + 1], 0) else ok()
    }
}
