/*
 * Starts the activity in each skin: classic shows its splash, while night and day open the modern
 * CHART page with the status bar in the skin's background colour.
 */
package com.jaltarel.zodiac

import com.jaltarel.zodiac.modern.Theme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test fun startsInEachSkin() {
        val classic = Host.start("classic").get()
        assertTrue(Host.app(classic).splash)
        for ((skin, bg) in listOf("night" to Theme.NIGHT.bg, "day" to Theme.DAY.bg)) {
            val a = Host.start(skin).get()
            assertEquals(bg, a.window.statusBarColor)
            assertEquals("CHART", Host.modern(a).currentPage)
        }
    }
}
