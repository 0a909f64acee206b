package com.jaltarel.zodiac

import android.app.Activity
import android.app.AppOpsManager
import android.app.AlertDialog
import android.content.ClipData
import android.content.Intent
import android.os.Environment
import android.provider.Settings
import com.jaltarel.zodiac.Host.click
import com.jaltarel.zodiac.engine.ChartZip
import com.jaltarel.zodiac.engine.Horoscope
import com.jaltarel.zodiac.stubs.Documents
import com.jaltarel.zodiac.ui.Tab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var ctl: ActivityController<MainActivity>
    private val a get() = ctl.get()
    private fun hor(name: String, date: String = "03/07/1990") = Horoscope(name, "", date, "14.05").toHor()
    private fun file(name: String, bytes: ByteArray) = File(tmp.root, name).apply { writeBytes(bytes) }
    private fun zip(vararg charts: Pair<String, ByteArray>) =
        java.io.ByteArrayOutputStream().also { ChartZip.write(it, charts.toList()) }.toByteArray()
    private fun summary() = Host.message().also { assertEquals("Charts imported", shadowOf(Host.dialog()).title) }
    private fun pick(vararg files: File) {
        Documents.install()
        click(Host.modern(a).root, "Charts"); click(Host.modern(a).root, "Import")
        val req = shadowOf(a).nextStartedActivityForResult
        val clip = ClipData.newRawUri("", Documents.uri(files[0])).apply { files.drop(1).forEach { addItem(ClipData.Item(Documents.uri(it))) } }
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        Host.idle()
    }

    @Test fun chartsOpenedSharedAndPickedAreAddedAndRefusalsListed() {
        Documents.install()
        ctl = Host.start("night", Documents.view(file("ana.hor", hor("Ana"))))
        assertEquals("Imported 1, skipped 0.", summary())
        ctl.newIntent(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Documents.uri(file("pack.zip", zip("BOB.HOR" to hor("Bob")))))); Host.idle()
        assertEquals("Imported 1, skipped 0.", summary())
        val damaged = zip("CY.HOR" to hor("Cy")).also { for (i in 40..46) it[i] = 0x7F }
        pick(file("ana.hor", hor("Ana")), file("notes.txt", hor("X")), file("BIG.HOR", ByteArray(20000) { 65 }),
            File(tmp.root, "gone.hor"), file("bad.zip", damaged), file("dee.hor", hor("Dee")))
        val s = summary()
        assertTrue(s, s.startsWith("Imported 1, skipped 5.") && s.contains("1 already in your charts (identical)"))
        assertTrue(s, s.contains("notes.txt: not a .HOR or .zip file") && s.contains("BIG.HOR: not a readable chart") &&
            s.contains("could not read a file (FileNotFoundException)") && s.contains("bad.zip: damaged archive"))
        assertEquals(listOf("ANA.HOR", "BOB.HOR", "DEE.HOR"), a.listHoroscopes())
    }

    @Test fun aNameClashWithADifferentChart() {
        ctl = Host.start("night")
        a.writeHoroscope("ANA.HOR", hor("Ana"))
        val other = file("ana.hor", hor("Ana", "04/08/1991"))
        for ((button, expect) in listOf(AlertDialog.BUTTON_NEUTRAL to "Imported 1 (1 under a new name), skipped 0.",
                AlertDialog.BUTTON_NEGATIVE to "Imported 0, skipped 1.", AlertDialog.BUTTON_POSITIVE to "Imported 1 (1 replaced), skipped 0.")) {
            a.writeHoroscope("ANA.HOR", hor("Ana"))
            pick(other)
            assertEquals("1 chart(s) have the same name", shadowOf(Host.dialog()).title)
            Host.dialog().getButton(button).performClick(); Host.idle()
            assertTrue(summary().startsWith(expect))
        }
        assertTrue(a.readHoroscope("ANA.HOR")!!.contentEquals(other.readBytes()))
        assertTrue(a.readHoroscope("ANA1.HOR")!!.contentEquals(other.readBytes()))
    }

    @Test fun theChartFolder() {
        val ctx = RuntimeEnvironment.getApplication()
        fun access(mode: Int) = shadowOf(ctx.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, ctx.applicationInfo.uid, ctx.packageName, mode)
        access(AppOpsManager.MODE_IGNORED)
        ctl = Host.start("night", asked = false)
        assertEquals("Chart folder", shadowOf(Host.dialog()).title)
        Host.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Host.idle()
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(a).nextStartedActivity.action)
        val asked = Host.dialog()
        ctl.recreate(); Host.idle()
        assertTrue(Host.dialog() === asked)                    // asked once only
        a.writeHoroscope("A.HOR", hor("A")); a.writeHoroscope("B.HOR", hor("B")); a.writeHoroscope("C.HOR", hor("C"))
        val docs = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), MainActivity.CHART_FOLDER)
        docs.mkdirs(); File(docs, "A.HOR").writeBytes(hor("A")); File(docs, "B.HOR").writeBytes(hor("B", "01/01/2000"))
        click(Host.modern(a).root, "Charts")
        access(AppOpsManager.MODE_ALLOWED)
        ctl.pause().resume(); Host.idle()
        assertEquals("Moved 3 chart(s) to Documents/${MainActivity.CHART_FOLDER}", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("A.HOR", "B.HOR", "B1.HOR", "C.HOR"), a.listHoroscopes())
        assertTrue(File(docs, "B1.HOR").readBytes().contentEquals(hor("B")))
        assertTrue(Host.texts(Host.modern(a).root).contains("B1"))
    }

    @Test fun theSessionIsKeptAcrossSkinSwitches() {
        ctl = Host.start("classic")
        val app = Host.app(a)
        app.main.houseSystemName = "Koch"
        app.setHoroscope(Horoscope.fromHor(hor("Ana")))
        Host.press(app, 34, 233)
        Host.press(app, 7, 107)                               // END: the modern night skin
        val m = Host.modern(a)
        assertEquals(listOf("Ana", "Koch", "night"), listOf(m.horoscope!!.name, m.houseSystem, a.setting(MainActivity.KEY_SKIN)))
        click(m.root, "More"); click(m.root, "Classic")
        val back = Host.app(a)
        assertEquals(listOf("Ana", "Koch", Tab.HOUSE), listOf(back.horoscope!!.name, back.main.houseSystemName, back.main.tab))
        back.platform.switchSkin("day"); Host.idle()
        assertEquals("MORE", Host.modern(a).currentPage)
    }

    @Test fun back() {
        ctl = Host.start("classic")
        a.onBackPressed(); Host.idle()
        assertEquals("night", a.setting(MainActivity.KEY_SKIN))
        a.onBackPressed(); Host.idle()
        assertEquals("End Star Dial?", Host.message())
        Host.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Host.idle()
        assertTrue(a.isFinishing)
        assertFalse(Host.dialog().isShowing && !a.isFinishing)
    }
}
