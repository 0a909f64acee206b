package com.jaltarel.zodiac.ui

import com.jaltarel.zodiac.modern.Atlas

/** Just the seams the app needs beyond draw+input. No Android types here. */
interface Platform {
    /** Persistent key-value setting; null when unset. */
    fun setting(key: String): String?
    fun setSetting(key: String, value: String)
    /** Persistence for serialized horoscopes. */
    fun readHoroscope(name: String): ByteArray?
    fun writeHoroscope(name: String, data: ByteArray): Boolean
    fun deleteHoroscope(name: String): Boolean
    /**
     * The names listed here are the keys used by readHoroscope, writeHoroscope and
     * deleteHoroscope.
     */
    fun listHoroscopes(): List<String>
    /** Imports horoscopes; `done` runs afterwards. */
    fun importHoroscopes(done: () -> Unit)
    /**
     * Non-null by signature, so implementations must return a string even when there is no
     * clipboard text.
     */
    fun clipboard(): String
    fun now(): Triple<String, String, Int>
    /** Lets the user pick a place for the given date and time; `done` receives
     *  the pick. Does nothing by default. */
    fun pickLocation(date: String, time: String,
                     done: (Atlas.Picked) -> Unit) {}
    /** Redraws the current frame. */
    fun redraw()
    /** Shows or hides the soft keyboard. */
    fun showKeyboard(show: Boolean)
    /** Switches to the named skin. Does nothing by default. */
    fun switchSkin(skin: String) {}
    /** Checks for a newer release. */
    fun checkForUpdate()
    /** The installed version code. */
    val versionCode: Int
    /** Exits the app. */
    fun exit()
}
