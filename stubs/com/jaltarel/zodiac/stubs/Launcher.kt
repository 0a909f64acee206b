/*
 * The start: stands in for the device that would host the app. It runs MainActivity under
 * Robolectric in the skin given (-Dskin=night|day|classic), optionally opens a chart file in it
 * (-Dchart=PATH, a .HOR or a .zip, sent as a file manager's ACTION_VIEW), and writes what the
 * screen shows to target/screen.png.  Run:  mvn test -Dtest=Launcher -Dskin=classic
 */
package com.jaltarel.zodiac.stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import com.jaltarel.zodiac.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    private fun step(s: String) = println("[start] $s")

    @Test fun start() {
        val skin = System.getProperty("skin") ?: "night"
        val classic = skin == "classic"
        RuntimeEnvironment.setQualifiers(if (classic) "w1280dp-h700dp-land-mdpi" else "w480dp-h900dp-port-mdpi")
        step("external storage: " + ShadowEnvironment.addExternalDir("emulated"))
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("settings", 0).edit().putString(MainActivity.KEY_SKIN, skin).commit()
        step("skin: $skin")
        Documents.install()
        val intent = System.getProperty("chart")?.takeIf { it.isNotEmpty() }?.let {
            step("opening $it as a file manager does (ACTION_VIEW)")
            Documents.view(File(it).absoluteFile)
        } ?: Intent(app, MainActivity::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        step("MainActivity started")
        org.robolectric.shadows.ShadowDialog.getLatestDialog()?.let { d ->
            step("dialog shown: " + (d as? android.app.AlertDialog)?.findViewById<android.widget.TextView>(android.R.id.message)?.text)
        }
        val root: View = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File("target/screen.png")
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        step("screen (${bmp.width}x${bmp.height}) written to ${out.absolutePath}")
    }
}
