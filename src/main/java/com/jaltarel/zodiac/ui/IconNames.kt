/*
 * Holds two fixed lists of icon names, eleven under PLANET and twelve under SIGN, so each list
 * position maps to one name.
 */
package com.jaltarel.zodiac.ui

object IconNames {
    val PLANET = listOf("sonne", "mond", "merkur", "venus", "mars", "jupiter", "saturn", "uranus", "neptun", "pluto", "knoten")
    val SIGN = listOf("widder", "stier", "zwilling", "krebs", "loewe", "jungfrau", "waage",
                      "skorpion", "schuetze", "steinbock", "wassermann", "fische")
}
