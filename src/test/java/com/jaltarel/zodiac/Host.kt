package com.jaltarel.zodiac

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.jaltarel.zodiac.ui.App
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment

/** Test helpers: MainActivity started as the launcher does, and its skins' state. */
object Host {
    fun start(skin: String?, intent: Intent? = null, asked: Boolean = true): ActivityController<MainActivity> {
        ShadowEnvironment.addExternalDir("emulated")
        val ctx = RuntimeEnvironment.getApplication()
        ctx.getSharedPreferences("settings", 0).edit().apply {
            if (skin != null) putString(MainActivity.KEY_SKIN, skin)
            if (asked) putString("storage.asked", "1")
        }.commit()
        val c = if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
                else Robolectric.buildActivity(MainActivity::class.java, intent)
        return c.setup().also { idle() }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun <T> field(a: MainActivity, name: String): T? =
        MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(a) as T?

    fun app(a: MainActivity): App = field<App>(a, "app")!!
    fun modern(a: MainActivity): ModernUi = field<ModernUi>(a, "modern")!!

    fun views(v: View): Sequence<View> = sequence {
        yield(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(views(v.getChildAt(i)))
    }

    fun button(root: View, text: String) =
        views(root).filterIsInstance<Button>().first { it.text.toString() == text }

    fun click(root: View, text: String) { button(root, text).performClick(); idle() }

    fun edit(root: View, hint: String) =
        views(root).filterIsInstance<EditText>().first { it.hint.toString().startsWith(hint) }

    fun texts(root: View) = views(root).filterIsInstance<TextView>().map { it.text.toString() }.toList()

    /** Draws the view as it stands on screen (native graphics). */
    fun draw(v: View): Bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        .also { v.draw(Canvas(it)) }

    fun tap(v: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog
    fun message(d: AlertDialog = dialog()) = d.findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** Taps the classic screen's box with the given command. */
    fun press(app: App, screen: Int, command: Int) {
        val b = app.lsb.all(screen).first { it.kind == com.jaltarel.zodiac.ui.Lsb.Kind.BOX && it.command == command }
        app.tap((b.x1 + b.x2) / 2, (b.y1 + b.y2) / 2); idle()
    }

    fun picker(a: MainActivity) = views(a.window.decorView).firstOrNull { it is MapPicker } as MapPicker?

    /** Searches the open picker and taps the result. */
    fun pickCity(a: MainActivity, query: String, label: String) {
        val p = picker(a)!!
        edit(p, "Search").setText(query); idle()
        views(p).first { it is TextView && it.text == label }.performClick(); idle()
    }
}
