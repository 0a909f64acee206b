/*
 * Holds fixed reference texts for display: six aspect records, each with a numeric code, an angle
 * in degrees, a mode label, a keyword and a description, plus four titled explanations of the
 * planetary lords. Nothing here is computed, so callers read fields or list positions directly.
 * Wheel draws aspect lines only for codes 4 to 8 and dashes code 7, so the 0-degree code 3 entry
 * never gets a line on the wheel.
 */
package com.jaltarel.zodiac.modern

/** Static texts: aspect descriptions and the planetary lords. */
internal object Texts {
    /**
     * Mode takes one of three values here: variable, harmonic or disharmonic. Angle is a whole
     * number of degrees from 0 to 180.
     */
    class Aspect(val code: Int, val angle: Int, val mode: String, val keyword: String, val text: String)

    /**
     * Entries run in ascending code with no gaps, so a code maps to index code minus 3. For
     * example, code 5 gives index 2, the 90-degree Trial aspect.
     */
    val ASPECTS = listOf(
        Aspect(3, 0, "variable", "Linkage", "The properties of these planets combine. A concentration of forces."),
        Aspect(4, 60, "harmonic", "Support", "Tendency toward a balancing of forces. Seed for a harmonic solution."),
        Aspect(5, 90, "disharmonic", "Trial", "Reciprocal obstruction leads to tension. Hopelessness demands conscious thought."),
        Aspect(6, 120, "harmonic", "Accordance", "A harmonic dissolution of tension with an equalization of forces."),
        Aspect(7, 150, "variable", "Invitation", "Challenge to resolve backlog or recoup missed opportunities and return to activity."),
        Aspect(8, 180, "disharmonic", "Tension", "Conflict and destruction of the existing order forces a new solution."))

    /**
     * Each pair is title to body, ordered year, month, day, hour. The bodies contain newline
     * characters and an en dash, so whatever displays them must keep the line breaks.
     */
    val LORDS: List<Pair<String, String>> = listOf(
        "Lord of the Year" to "The Lords of the Year change at the equinox in March (Sun 0 degr. Aries) in the fixed chaldean order: Sun, Venus, Mercury, Moon, Saturn, Jupiter, and Mars.\nThe properties of the Lord of the Year at birth shape the character.\nAt the return to rulership (in 7 years) he often causes a change in the situation of life depending on his aspects and position (Domicile, Exile etc.). Therefore often called Ruler of Fate.",
        "Lord of the Month" to "The Lord of the Month always changes at new moon (or Neomenia?). The following Month always belongs to the Lord of the Hour of the 'New Moon'.\nThe Lord of the Month shapes the current month with his aspects and forces within the auspices set by the Lord of the Year.\nIf the Lord of the Month rules at the time of birth, his influence is enhanced.\nAlso note his position here (Domicile etc.)!",
        "Lord of the Day" to "The Lords of the Day relieve one another at sunrise in the following order:\nSunday \u2013 Sun\nMonday \u2013 Moon\nTuesday \u2013 Mars\nWednesday \u2013 Mercury\nThursday \u2013 Jupiter\nFriday \u2013 Venus\nSaturday \u2013 Saturn\nThe Lord of the Day rules as is his wont within the limits set by the Lord of the Month and of the Year as well as his own aspects.",
        "Lord of the Hour" to "The time between sunrise and sundown is divided into 12 hours of equal length. The first hour belongs to the Lord of the Day, while the subsequent hours follow in chaldean order: Sun, Venus, Mercury, Moon, Saturn, Jupiter, Mars.\nThe Lord of the Hour influences the momentary mood, dependent on his position in the Transit and Birth horoscope. The Lord ruling at the time of birth, however, imposes the predominant influence.")
}
