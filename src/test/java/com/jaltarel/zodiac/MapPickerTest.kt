/*
 * Drives the map location picker under Robolectric through the Host helpers. Each test starts the
 * activity and opens the picker, either with pickLocation or with the New page's Map button. It
 * then searches for a city or taps the map, and checks what the picker holds or what Use, Cancel
 * and Back leave in the form. A pick made with Use reaches the test through the callback that open
 * captures, read back through the returned closure.
 */
package com.jaltarel.zodiac

import com.jaltarel.zodiac.Host.click
import com.jaltarel.zodiac.Host.edit
import com.jaltarel.zodiac.engine.Horoscope
import com.jaltarel.zodiac.modern.Atlas
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h900dp-port-mdpi")
class MapPickerTest {
    /**
     * Starts in the night skin, which opens the modern pages rather than the classic screen.
     */
    private fun modern() = Host.start("night").get()

    /**
     * Opens the picker for the given date at noon and returns a reader of the latest pick. The
     * closure reads the captured var, so it also sees a pick delivered after open returns.
     * Host.idle lets the picker appear before the caller looks for it.
     */
    private fun open(a: MainActivity, date: String = "07/01/1990"): () -> Atlas.Picked? {
        var got: Atlas.Picked? = null
        a.pickLocation(date, "12.00") { got = it }
        Host.idle()
        return { got }
    }

    @Test fun aSearchAndItsPickAndASearchThatFindsNothing() {
        val a = modern(); open(a)
        Host.pickCity(a, "paris", "Paris, France")
        assertEquals("Paris, France", Host.picker(a)!!.picked!!.place)
        Host.pickCity(a, "kobenhavn", "København, Denmark")
        assertEquals("København, Denmark", Host.picker(a)!!.picked!!.place)
        // A query that matches no city must leave the picker showing its empty-result text.
        edit(Host.picker(a)!!, "Search").setText("Xyzzyq"); Host.idle()
        assertTrue(Host.texts(Host.picker(a)!!).contains("No city found"))
    }

    @Test fun tapsOnTheMapNearACityAndFarFromAny() {
        val a = modern(); open(a)
        Host.pickCity(a, "Paris", "Paris, France")
        val p = Host.picker(a)!!
        val map = Host.views(p).first { it.javaClass.simpleName == "MapView" }
        // Tapping the map's centre right after picking a city lands on that city, so the pick
        // keeps its name and a latitude within 0.1 of 48.87.
        Host.tap(map, map.width / 2f, map.height / 2f)
        assertEquals("Paris, France", p.picked!!.place)
        assertEquals(48.87, p.picked!!.lat, 0.1)
        // A point 150 pixels lower is far from any city, so the pick loses its place name and its
        // latitude falls south. The zone is still derived from the point, read from between the
        // parentheses of the zone text.
        Host.tap(map, map.width / 2f, map.height / 2f + 150)
        assertNull(p.picked!!.place)
        assertTrue(p.picked!!.lat < 47.0)
        assertEquals("Europe/Paris", p.picked!!.zone.text.substringAfter("(").removeSuffix(")"))
    }

    @Test fun theZoneForSummerAndWinterAndNotAWholeHour() {
        val a = modern()
        // Each pair is a date and its expected dst value: a July date gives 2 and a January date
        // gives 1, while the zone text stays 1 for both.
        for ((date, dst) in listOf("07/01/1990" to 2, "01/15/1990" to 1)) {
            val got = open(a, date)
            Host.pickCity(a, "Paris", "Paris, France")
            click(Host.picker(a)!!, "Use")
            assertEquals(dst, got()!!.dst)
            assertEquals("1", got()!!.tzText)
        }
        // A zone whose offset is not a whole hour must be flagged in the picker's texts.
        open(a)
        Host.pickCity(a, "Mumbai", "Mumbai, India")
        assertTrue(Host.texts(Host.picker(a)!!).any { it.contains("Not a whole hour: -30 min from UT+6") })
    }

    @Test fun useFillsTheModernNewPage() {
        val a = modern(); val root = Host.modern(a).root
        click(root, "New"); click(root, "Map")
        Host.pickCity(a, "Paris", "Paris, France")
        click(Host.picker(a)!!, "Use")
        assertNull(Host.picker(a))
        assertEquals("Paris, France", edit(root, "Place").text.toString())
        // Coordinates are written as degrees:minutes, with three degree digits for longitude and
        // two for latitude.
        assertEquals("002:20", edit(root, "Longitude").text.toString())
        assertEquals("48:52", edit(root, "Latitude").text.toString())
    }

    @Test fun useFillsTheClassicBirthForm() {
        val a = Host.start("classic").get(); val app = Host.app(a)
        app.setHoroscope(Horoscope("Ana", "Zagreb", "07/03/1990", "14.05", 1, "015:58", 1, "45:49", "", 1, "1", 1))
        // These presses bring up the picker from the classic birth form, since pickCity finds the
        // picker right after them.
        Host.press(app, 7, 109); Host.press(app, 8, 122); Host.press(app, 4, 53)
        Host.pickCity(a, "Paris", "Paris, France")
        click(Host.picker(a)!!, "Use")
        Host.press(app, 4, 65)
        val h = app.horoscope!!
        // The picked place, coordinates and zone text replace the values set above, and dst is 2
        // because the date is in July.
        assertEquals(listOf("Paris, France", "002:20", "48:52", "1", 2), listOf(h.place, h.lon, h.lat, h.tz, h.dst))
    }

    @Test fun cancelAndBackLeaveTheFormAsItWas() {
        val a = modern(); val root = Host.modern(a).root
        click(root, "New"); edit(root, "Place").setText("Zagreb"); click(root, "Map")
        Host.pickCity(a, "Paris", "Paris, France")
        // Cancel here and the back key below both close the picker without touching the form, so
        // the typed place and the NEW page survive.
        click(Host.picker(a)!!, "Cancel")
        assertNull(Host.picker(a))
        click(root, "Map")
        Host.pickCity(a, "Paris", "Paris, France")
        a.onBackPressed(); Host.idle()
        assertNull(Host.picker(a))
        assertEquals("Zagreb", edit(root, "Place").text.toString())
        assertEquals("NEW", Host.modern(a).currentPage)
    }
}
