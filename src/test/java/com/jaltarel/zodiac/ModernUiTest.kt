/*
 * Exercises the modern interface in the night skin under Robolectric with native graphics, driving
 * it through Host by button and field labels. Each test gets a fresh activity from the field
 * initialisers. cast fills the New page and presses Cast, after which the tests check the chart,
 * its saved file and the drawn wheel. Other tests move through Charts, More and back navigation,
 * and check that the page and chart survive recreation.
 */
package com.jaltarel.zodiac

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import com.jaltarel.zodiac.Host.click
import com.jaltarel.zodiac.Host.edit
import com.jaltarel.zodiac.engine.Horoscope
import com.jaltarel.zodiac.modern.Glyphs
import com.jaltarel.zodiac.modern.Texts
import com.jaltarel.zodiac.modern.Theme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h900dp-port-mdpi")
class ModernUiTest {
    /**
     * ctl is kept so pageAndChartKeptAcrossRecreate can recreate the same activity, and root is a
     * getter so it always follows ui.root.
     */
    private val ctl = Host.start("night")
    private val a = ctl.get()
    private val ui = Host.modern(a)
    private val root get() = ui.root

    /**
     * Fills every birth field on the New page and presses Cast. An invalid date leaves the page on
     * NEW with an error at the field instead of casting.
     */
    private fun cast(name: String = "Ana", date: String = "03/07/1990") {
        click(root, "New")
        edit(root, "Name").setText(name); edit(root, "Place").setText("Zagreb")
        edit(root, "Date").setText(date); edit(root, "Time").setText("14.05")
        edit(root, "Longitude").setText("015:58"); edit(root, "Latitude").setText("45:49")
        edit(root, "Time zone").setText("1")
        click(root, "Cast")
    }

    /**
     * Counts pixels of the night wheel background in the drawn root, sampling every third column
     * and row, so the count is about a ninth of the painted area. Before any cast it is 0.
     */
    private fun wheelPixels() = Host.draw(root).let { b ->
        (0 until b.height step 3).sumOf { y -> (0 until b.width step 3).count { x -> b.getPixel(x, y) == Theme.NIGHT.wheelBg } }
    }

    @Test fun emptyWheelThenACastChartAndItsWheel() {
        assertNull(ui.chart)
        assertEquals(0, wheelPixels())
        cast()
        assertEquals("CHART", ui.currentPage)
        assertEquals("Ana", ui.chart!!.h.name)
        // The cast must save the chart under its upper-cased name, with exactly the bytes of the
        // horoscope's .HOR form.
        assertTrue(a.readHoroscope("ANA.HOR")!!.contentEquals(ui.horoscope!!.toHor()))
        assertTrue(wheelPixels() > 100)
    }

    @Test fun aPlanetPairShowsItsAspectAlone() {
        cast()
        Host.draw(root)
        val c = ui.chart!!
        val w = ui.panel.wheel
        val view = Host.views(root).first { it.javaClass.name.startsWith(ModernUi::class.java.name) }
        // Takes the first pair with i greater than j among the first 11 planets whose aspect code
        // lies in 3..8, scanning i upward and j from 0.
        val (i, j) = (0 until 11).flatMap { i -> (0 until i).map { i to it } }.first { (i, j) -> c.aspects[i][j] in 3..8 }
        // Tapping a planet's drawn position highlights it. A tap on a second planet sets the
        // second highlight, and the info line then starts with the first planet's name and holds
        // the aspect's name and text.
        Host.tap(view, w.planetX[i], w.planetY[i])
        assertEquals(i, w.highlight)
        Host.tap(view, w.planetX[j], w.planetY[j])
        assertEquals(j, w.highlight2)
        val code = c.aspects[i][j]
        val info = Host.texts(root).first { it.startsWith(Glyphs.PLANET_NAMES[i]) }
        assertTrue(info, info.contains(Glyphs.ASPECT_NAMES[code]!!) && info.contains(Texts.ASPECTS.first { it.code == code }.text))
        // A tap at the corner, away from every planet, clears the highlight back to -1.
        Host.tap(view, 1f, 1f)
        assertEquals(-1, w.highlight)
    }

    @Test fun aBirthInputErrorIsShownAtItsField() {
        cast(date = "02/31/1990")
        assertEquals("NEW", ui.currentPage)
        // February 1990 has 28 days, so the error is shown on the Date field and no chart is made.
        assertEquals("Day must be 1 to 28", edit(root, "Date").error.toString())
        assertNull(ui.chart)
    }

    /**
     * Runs under an Arabic locale qualifier, yet the date filled by Now must still be in
     * two-digit/two-digit/four-digit ASCII form and equal to a.now().first.
     */
    @Test @Config(qualifiers = "+ar") fun nowAndMapOnNew() {
        click(root, "New")
        click(root, "Now")
        val date = edit(root, "Date").text.toString()
        assertEquals(a.now().first, date)
        assertTrue(date, Regex("[0-9]{2}/[0-9]{2}/[0-9]{4}").matches(date))
        click(root, "Map")
        // The picker is added to the window's decor view, not to root.
        assertNotNull(Host.views(a.window.decorView).firstOrNull { it is MapPicker })
        Host.pickCity(a, "Paris", "Paris, France"); click(Host.picker(a)!!, "Use")
        assertEquals("002:20", edit(root, "Longitude").text.toString())
        click(root, "Cast")
        assertEquals(date, ui.chart!!.h.date)
    }

    @Test fun chartsOpenSearchDeleteShareSaveAndImport() {
        cast("Ana"); cast("Bob", "05/06/1985")
        click(root, "Charts")
        // Typing bo keeps only the BOB entry, so the filter matches a lower-case query against
        // upper-case names.
        edit(root, "Search").setText("bo"); Host.idle()
        assertEquals(listOf("BOB"), Host.texts(root).filter { it == "ANA" || it == "BOB" })
        Host.views(root).first { it is android.widget.TextView && it.text == "BOB" }.performClick(); Host.idle()
        assertEquals("Bob", ui.chart!!.h.name)
        click(root, "Charts")
        (Host.views(root).filterIsInstance<android.widget.CheckBox>()).forEach { it.isChecked = true }
        click(root, "Share")
        val chooser = shadowOf(a).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/zip", send.type)
        val zip = com.jaltarel.zodiac.engine.ChartZip.read(a.contentResolver.openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM)!!)!!)
        assertEquals(listOf("ANA.HOR", "BOB.HOR"), zip.charts.map { it.first })
        click(root, "Save .zip")
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(a).nextStartedActivity.action)
        click(root, "Import")
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(a).nextStartedActivity.action)
        // Delete asks for confirmation, and only after the dialog's positive button does the
        // stored list shrink to BOB.HOR.
        Host.button(root, "Delete").performClick(); Host.idle()
        Host.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Host.idle()
        assertEquals(listOf("BOB.HOR"), a.listHoroscopes())
    }

    @Test fun moreLookHousesAndTexts() {
        cast()
        click(root, "More")
        click(root, "Koch")
        // Koch is house system 1 in the chart.
        assertEquals(1, ui.chart!!.houseSystem)
        click(root, "Aspects")
        assertTrue(Host.message().contains(Texts.ASPECTS[0].text))
        click(root, "Lords")
        assertTrue(Host.message().contains(Texts.LORDS[3].second))
        click(root, "Day")
        // The Day button stores day as the skin setting.
        assertEquals("day", a.setting(MainActivity.KEY_SKIN))
    }

    /**
     * On MORE with no chart cast, the first back returns to CHART and reports it as handled. A
     * second back returns false, leaving the exit to the activity.
     */
    @Test fun backGoesToChartThenAsks() {
        click(root, "More")
        assertTrue(ui.back())
        assertEquals("CHART", ui.currentPage)
        assertFalse(ui.back())
    }

    @Test fun pageAndChartKeptAcrossRecreate() {
        cast()
        click(root, "More"); click(root, "Koch")
        // Recreation builds a new activity, whose ModernUi must come back on MORE with Koch and
        // the saved horoscope.
        val c = ctl.recreate().get().also { Host.idle() }
        val m = Host.modern(c)
        assertEquals("MORE", m.currentPage)
        assertEquals("Koch", m.houseSystem)
        assertEquals(Horoscope.fromHor(a.readHoroscope("ANA.HOR")!!), m.horoscope)
    }
}
