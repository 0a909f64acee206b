package com.jaltarel.zodiac

import android.content.Intent
import android.os.Looper
import com.jaltarel.zodiac.ui.App
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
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
}
