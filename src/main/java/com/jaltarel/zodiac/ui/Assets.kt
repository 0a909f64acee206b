/*
 * Holds the five bitmap fonts and named icons used by drawing code.
 */
package com.jaltarel.zodiac.ui

class Assets(
    val f14: BitmapFont,
    val f8: BitmapFont,
    val z8: BitmapFont,
    val s6: BitmapFont,
    val b14: BitmapFont,
    val icons: Map<String, Icon>,
)
