/*
 * Defines colour palettes as packed ARGB Ints, with two fixed instances, NIGHT and DAY, collected
 * in ALL. Wheel reaches the four-entry elements array through the sign index modulo 4. band()
 * replaces that colour's alpha byte with bandAlpha, so NIGHT's fire colour 0xFFFF6B5E becomes
 * 0x38FF6B5E.
 */
package com.jaltarel.zodiac.modern

/** A colour palette. */
class Theme(
    val name: String, val bg: Int, val surface: Int, val surface2: Int, val ink: Int, val sub: Int,
    val line: Int, val wheelBg: Int, val accent: Int, val onAccent: Int,
    val elements: IntArray,   // Fire, Earth, Air, Water
    val hard: Int, val soft: Int, val minor: Int,
    val bandAlpha: Int        // wheel sign-band alpha (dark 56, light 42)
) {
    /** Sign band colour: element colour at themed alpha (night ~0x38, day ~0x2A). */
    fun band(element: Int): Int = (elements[element] and 0xFFFFFF) or (bandAlpha shl 24)

    companion object {

        // The 0xFF... literals are above Int range, so toInt keeps their bits as a negative Int.
        val NIGHT = Theme("Night", 0xFF0B1026.toInt(), 0xFF151C3D.toInt(), 0xFF1F2850.toInt(), 0xFFEEF0FF.toInt(), 0xFF9AA3C7.toInt(), 0xFF6B76A8.toInt(),
            0xFF111833.toInt(), 0xFFFFD54A.toInt(), 0xFF1A1A1A.toInt(), intArrayOf(0xFFFF6B5E.toInt(), 0xFF6CCB72.toInt(), 0xFFF2D35B.toInt(), 0xFF5AA2F0.toInt()),
            0xFFFF5A5A.toInt(), 0xFF4DA3FF.toInt(), 0xFF3FD18B.toInt(), 56)

        // DAY uses the lower bandAlpha of 42, which makes its sign bands fainter than NIGHT's on
        // the light background.
        val DAY = Theme("Day", 0xFFF4F2EC.toInt(), 0xFFFFFFFF.toInt(), 0xFFE9E6DD.toInt(), 0xFF1B1F3B.toInt(), 0xFF5B607A.toInt(), 0xFF8A8FA8.toInt(),
            0xFFFFFFFF.toInt(), 0xFF000055.toInt(), 0xFFFFFFFF.toInt(), intArrayOf(0xFFD8473B.toInt(), 0xFF3E9A47.toInt(), 0xFFC49A00.toInt(), 0xFF2F72C4.toInt()),
            0xFFD93025.toInt(), 0xFF1A73E8.toInt(), 0xFF188038.toInt(), 42)

        val ALL = listOf(NIGHT, DAY)
    }
}
