package com.jaltarel.zodiac

import android.content.Intent
import android.graphics.Insets
import android.text.InputType
import android.view.KeyEvent
import android.view.WindowInsets
import android.view.inputmethod.EditorInfo
import com.jaltarel.zodiac.Host.press
import com.jaltarel.zodiac.engine.Engine
import com.jaltarel.zodiac.engine.Horoscope
import com.jaltarel.zodiac.ui.BirthForm
import com.jaltarel.zodiac.ui.FileDialog
import com.jaltarel.zodiac.ui.InfoDialog
import com.jaltarel.zodiac.ui.MessageBox
import com.jaltarel.zodiac.ui.OverviewDialog
import com.jaltarel.zodiac.ui.ParametersDialog
import com.jaltarel.zodiac.ui.SelectionMenu
import com.jaltarel.zodiac.ui.SettingsDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ClassicTest {
    private val ctl = Host.start("classic")
    private val a = ctl.get()
    private val app = Host.app(a)
    private val ana = Horoscope("Ana", "Zagreb", "03/07/1990", "14.05", 1, "015:58", 1, "45:49", "120", 1, "1", 1)
    private fun screen() = ScreenText(app).toString()
    private fun type(s: String) { for (c in s) app.key(c) }
    private fun top() = app.layers.lastOrNull()

    @Test fun theSplashAndItsVersionLineOpenTheSettings() {
        assertTrue(screen(), screen().contains("ZODIAC CHART"))
        app.tap(500, 325)
        assertTrue(top() is SettingsDialog)
        assertTrue(screen().contains("S E T T I N G S"))
    }

    @Test fun theTopBar() {
        press(app, 7, 228)
        assertTrue(app.layers.isEmpty())             // no overview without a chart
        press(app, 7, 109); assertTrue(top() is SelectionMenu); app.back()
        app.setHoroscope(ana)
        assertTrue(screen().contains("START"))
        press(app, 7, 228); assertTrue(top() is OverviewDialog)
        assertTrue(screen().contains("Ana") && screen().contains("Zagreb") && screen().contains("Knowledge"))
        press(app, 43, 395)
        press(app, 7, 229); assertTrue(screen().contains("Linkage"))
        press(app, 30, 182); assertTrue(app.layers.isEmpty())
        press(app, 7, 230); assertTrue(screen().contains("Lord of the Year"))
        press(app, 41, 344); assertTrue(screen().contains("Lord of the Hour"))
        press(app, 42, 346); assertEquals(41, (top() as InfoDialog).screen)
        press(app, 41, 343); assertTrue(app.layers.isEmpty())
        press(app, 7, 107)
        assertEquals("night", a.setting(MainActivity.KEY_SKIN))
    }

    @Test @Config(qualifiers = "+ar") fun theTabStrip() {
        app.setHoroscope(ana)
        val c = app.main.chart!!
        press(app, 34, 235)
        assertTrue(screen().contains(Engine.formatAngle(c.bodies[Engine.SUN].lon).first))
        assertTrue(screen(), Regex("[0-9]{2}:[0-9]{2}[ns]").containsMatchIn(screen()))
        press(app, 34, 233)
        assertTrue(screen().contains(Engine.formatAngle(c.cusps[5]).first))
        press(app, 34, 232)
        assertTrue(screen().contains("Sun") && !screen().contains(Engine.formatAngle(c.cusps[5]).first))
        press(app, 34, 236)
        assertTrue(screen().contains("No table shown."))
    }

    @Test fun theBirthForm() {
        press(app, 7, 109); press(app, 8, 122)
        assertTrue(top() is BirthForm)
        press(app, 4, 65)
        assertTrue(top() is MessageBox && screen().contains("Please enter date and time !"))
        app.tap(1, 1)
        type("Ana"); app.enter(); type("Zagreb"); app.enter(); app.backspace()
        press(app, 4, 60)
        val radio = app.lsb.all(4).first { it.kind == com.jaltarel.zodiac.ui.Lsb.Kind.RADIO && it.radioId == 55 }
        val west = radio.children.first { it.radioIndex == 1 }
        app.tap(west.x1 + 2, west.y1 + 2)
        press(app, 4, 62); press(app, 65, 682)          // save under the proposed name
        assertTrue(a.listHoroscopes().contains("ANA.HOR"))
        press(app, 4, 64); assertTrue(app.layers.isEmpty())
        assertEquals(null, app.horoscope)
        press(app, 7, 109); press(app, 8, 122)
        press(app, 4, 63); press(app, 65, 677); press(app, 65, 682)   // load ANA.HOR
        press(app, 4, 65)
        val h = app.horoscope!!
        assertEquals(listOf("Ana", "Zagreb", a.now().first, 2), listOf(h.name, h.place, h.date, h.lonDir))
        assertFalse(app.splash)
    }

    @Test fun theSelectionMenu() {
        press(app, 7, 109)
        val m = top() as SelectionMenu
        press(app, 8, 110); assertEquals(" Week ", listOf("5 Min.", " Hour ", " Day  ", " Week ", "Month ", " Year ")[m.stepIndex])
        press(app, 8, 111); press(app, 8, 111); assertEquals(1, m.stepIndex)
        val back = app.lsb.all(8).first { it.radio?.radioId == 113 && it.radioIndex == 1 }
        app.tap(back.x1 + 2, back.y1 + 2); assertEquals(1, m.forward)
        assertTrue(screen().contains("SETTINGS") && screen().contains("Step") && !screen().contains("(unused) (unused)"))
        press(app, 8, 115); assertTrue(top() is ParametersDialog); app.back()
        press(app, 7, 109); press(app, 8, 118); assertTrue(top() is SettingsDialog); app.back()
        press(app, 7, 109); press(app, 8, 114); assertTrue(app.layers.isEmpty())
    }

    @Test fun kochRecastsTheChart() {
        app.setHoroscope(ana)
        val placidus = app.main.chart!!.cusps[1]
        press(app, 7, 109); press(app, 8, 115)
        val koch = app.lsb.all(61).first { it.radio?.radioId == 598 && it.radioIndex == 1 }
        app.tap(koch.x1 + 2, koch.y1 + 2); press(app, 61, 599)
        assertEquals("Koch", app.main.houseSystemName)
        assertEquals(1, app.main.chart!!.houseSystem)
        assertTrue(placidus != app.main.chart!!.cusps[1])
    }

    @Test fun theFileDialog() {
        for (i in 1..12) a.writeHoroscope("C%02d.HOR".format(i), ana.copy(name = "C$i").toHor())
        press(app, 7, 109); press(app, 8, 122); press(app, 4, 63)
        assertTrue(top() is FileDialog)
        assertTrue(screen(), screen().contains("C01.HOR") && !screen().contains("C12.HOR"))
        press(app, 65, 655); assertTrue(screen().contains("C02.HOR") && screen().contains("C11.HOR") && !screen().contains("C01.HOR"))
        press(app, 65, 654); assertTrue(screen().contains("C12.HOR"))
        press(app, 65, 659); press(app, 65, 682)            // the last row, C12, loads
        press(app, 4, 62); press(app, 65, 682)              // saving over C12 asks first
        assertTrue(screen().contains("Overwrite this file?"))
        press(app, 66, 686); assertTrue(top() is BirthForm)
        press(app, 4, 63); press(app, 65, 677); press(app, 65, 681)
        assertTrue(screen().lines().any { it.contains("C01.HOR") } && screen().contains("Delete this file?"))
        press(app, 67, 689)
        assertFalse(a.listHoroscopes().contains("C01.HOR"))
        val import = app.lsb.all(65).first { it.radio?.radioId == 646 && it.radioIndex == 0 }
        app.tap(import.x1 + 2, import.y1 + 2)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(a).nextStartedActivityForResult.intent.action)
    }

    @Test fun theSettings() {
        app.tap(500, 325)
        app.tap(200, 160)                                   // DOWNLOAD PAGE
        assertEquals(MainActivity.DOWNLOAD_PAGE, shadowOf(a).nextStartedActivity.dataString)
        app.tap(320, 240)                                   // O K
        assertTrue(app.layers.isEmpty())
        app.tap(500, 325); app.tap(200, 192)                // MODERN LOOK
        assertEquals("night", a.setting(MainActivity.KEY_SKIN))
    }

    @Test fun backClosesTheTopLayer() {
        press(app, 7, 109); press(app, 8, 122)
        a.onBackPressed(); Host.idle()
        assertTrue(app.layers.isEmpty())
        assertEquals("classic", a.setting(MainActivity.KEY_SKIN))
    }

    @Test fun theScreenViewScalesDrawsTapsAndKeepsTheFieldInSight() {
        val v = Host.views(a.window.decorView).first { it is ScreenView } as ScreenView
        val sx = v.width / 640f; val sy = v.height / 350f
        assertEquals(0xFFFFFFAA.toInt(), Host.draw(v).getPixel((300 * sx).toInt(), (10 * sy).toInt()))
        Host.tap(v, 30 * sx, 8 * sy)                        // SELECTION
        assertTrue(top() is SelectionMenu)
        press(app, 8, 122)
        val ic = v.onCreateInputConnection(EditorInfo())
        ic.commitText("Bob", 1); ic.deleteSurroundingText(1, 0)
        assertTrue(screen().contains("Bo"))
        repeat(2) { v.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)) }
        assertEquals(InputType.TYPE_CLASS_PHONE, EditorInfo().also { v.onCreateInputConnection(it) }.inputType)
        v.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1))
        assertTrue(screen().contains("1"))
        repeat(4) { app.enter() }                          // elevation, low on the screen
        v.dispatchApplyWindowInsets(WindowInsets.Builder().setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, v.height / 2)).build())
        assertTrue(v.translationY < 0)
        app.close(top()!!)
        assertEquals(0f, v.translationY)
    }
}
