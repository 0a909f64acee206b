/*
 * Supplies the engine's fixed numbers: scalar constants, scaled orbital element rows, and small
 * parallel lookup tables. They are all held in one internal singleton that Kotlin initialises
 * once, on first access. Many doubles are written as raw IEEE-754 bit patterns through
 * Double.fromBits or longBitsToDouble, so each value is pinned to an exact double rather than
 * depending on decimal parsing. Every property is a val, but that fixes only the reference. The
 * contents of the IntArray and DoubleArray tables can still be written by any code in the module,
 * and every reader shares those same array instances.
 */
package com.jaltarel.zodiac.engine

/**
 * Numeric constants and lookup tables used by the engine.
 */
internal object AstroConstants {
    // --- core trig constants -----------------------------------------------
    val TWO_PI = 6.283185307179586
    val PI = 3.141592653589793
    val RAD2DEG = Double.fromBits(4633260481423763832L)       // = 180/PI
    /**
     * These values have no decimal form in the code; changing one means writing a new long, since
     * fromBits reads it as the exact bit layout of the double.
     */
    val K2 = Double.fromBits(4554094015215611616L)
    val EPS0 = Double.fromBits(4601045268976178661L)
    val EPS1 = Double.fromBits(4552510939859780831L)
    val STATION = Double.fromBits(4550403917001891712L)
    val MOON_DIST = Double.fromBits(4567671222376388459L)
    val ARCMIN_PER_RAD = Double.fromBits(4659778100167651141L)  // arc minutes per radian
    val TIMEMIN_PER_RAD = Double.fromBits(4642267680664431075L) // minutes of time per radian
    val NODE_DIST = 50.0
    val POLAR = 0.9999
    /**
     * Equals JD_YEAR × 100 × 1440 (365.25 × 100 = 36525, and 36525 × 1440 = 52,596,000), so the
     * two stay consistent only if they are edited together.
     */
    val MIN_PER_CENTURY = 52596000.0
    val JD_YEAR = 365.25
    val JD_MONTH = Double.fromBits(4629306380116972641L)
    /**
     * Evaluates to exactly 0.5, since both operands and the quotient are exact in binary floating
     * point.
     */
    val HALF = 1.0 / 2.0
    val KOCH_DIV = 3.0
    val PLAC_DIV = 2.0
    val PLAC_EPS = Double.fromBits(4549666047238943329L)
    /**
     * Derived from PI when the object initialises, so HALF_PI is PI halved, about
     * 1.5707963267948966, and THREE_HALF_PI is that times 3.0, about 4.71238898038469.
     */
    val HALF_PI = PI * 0.5
    val THREE_HALF_PI = PI * 0.5 * 3.0
    val PI30 = Double.fromBits(4602891378046628709L)       // 30 degrees in radians
    val SID0 = Double.fromBits(4619197687965871580L)
    val SID_DAY = Double.fromBits(4589399312499672141L)
    val SID_RATE = Double.fromBits(4607194749247320662L)   // sidereal days per solar day

    // --- orbital element tables --------------------------------------------
    // Scaled integers; the first column of each row holds that row's scale.
    val ELEMENTS: Array<IntArray> = arrayOf(
        intArrayOf(10000000, 10000000, 3870990, 7233320, 15236920, 52025610, 95547470, 192181400, 301095700, 395390000),
        intArrayOf(100000000, 1673000, 20562400, 679700, 9335900, 4837400, 5412600, 4702600, 849200, 24942300),
        intArrayOf(100000000, -4200, 2000, -4800, 9200, -1600, -20500, 41800, -12700, 289900),
        intArrayOf(10000000, 0, 70039000, 33941000, 18500000, 13071000, 24885000, 7732000, 17745000, 171433000),
        intArrayOf(100000000, 0, 190000, 100000, -700000, -520000, -470000, 130000, -960000, -1610000),
        intArrayOf(1000000, 0, 47739000, 76230000, 49172000, 99949000, 113239000, 73784000, 131234000, 109631000),
        intArrayOf(100000000, 0, 118500000, 90000000, 77100000, 105800000, 82600000, 52400000, 110000000, 137400000),
        intArrayOf(1000000, 102080400, 76677500, 130867800, 335138600, 14011200, 91992400, 170496000, 44586200, 223271900),
        intArrayOf(10000000, 17192000, 15555000, 14080000, 18408000, 23966000, 5092000, 25750000, -205324000, 15826000),
        intArrayOf(1000000, 358000700, 318537100, 311505200, 169458700, 302336800, 65969300, 287812900, 150360500, 302370100),
        intArrayOf(10000, 359990498, 1494725150, 585178039, 191398585, 30336897, 12235080, 4272743, 2404552, 1451781)
    )

    // --- moon / atan / koch / plac tables ----------------------------------
    val MOON: DoubleArray = doubleArrayOf(
        java.lang.Double.longBitsToDouble(4617000228393887200L),
        java.lang.Double.longBitsToDouble(4665843403268644091L),
        java.lang.Double.longBitsToDouble(-4687027142037885108L),
        java.lang.Double.longBitsToDouble(4617212193519164127L),
        java.lang.Double.longBitsToDouble(4584305608057801696L),
        java.lang.Double.longBitsToDouble(4530753797958171718L),
        java.lang.Double.longBitsToDouble(4616779142094507962L),
        java.lang.Double.longBitsToDouble(-4593424323729856048L),
        java.lang.Double.longBitsToDouble(4540490765103882859L),
        java.lang.Double.longBitsToDouble(4618255812818440679L),
        java.lang.Double.longBitsToDouble(4634697867478956476L),
        java.lang.Double.longBitsToDouble(-4672622019753176893L),
        java.lang.Double.longBitsToDouble(4618578241942643773L),
        java.lang.Double.longBitsToDouble(4665266734296326157L),
        java.lang.Double.longBitsToDouble(-4685596224587827386L),
        java.lang.Double.longBitsToDouble(4592573453393741426L),
        java.lang.Double.longBitsToDouble(-4641305870445051479L),
        java.lang.Double.longBitsToDouble(4577776924894842403L),
        java.lang.Double.longBitsToDouble(4570743106116821130L),
        java.lang.Double.longBitsToDouble(-4653746834972753843L),
        java.lang.Double.longBitsToDouble(-4656624320490835767L),
        java.lang.Double.longBitsToDouble(-4660989300007664095L),
        java.lang.Double.longBitsToDouble(-4661123448498315587L),
        java.lang.Double.longBitsToDouble(4561724727816965135L),
        java.lang.Double.longBitsToDouble(-4662854645615083120L),
        java.lang.Double.longBitsToDouble(4559757216356339907L),
        java.lang.Double.longBitsToDouble(-4664643292399985156L),
        java.lang.Double.longBitsToDouble(-4665314034940864655L),
        java.lang.Double.longBitsToDouble(-4669817634559011778L),
        java.lang.Double.longBitsToDouble(-4671191102347391357L),
        java.lang.Double.longBitsToDouble(4551286611119545119L),
        java.lang.Double.longBitsToDouble(4583191895972414647L),
        java.lang.Double.longBitsToDouble(-4655177752415432866L),
        java.lang.Double.longBitsToDouble(-4656284477600505342L),
        java.lang.Double.longBitsToDouble(4566875157447813950L),
        java.lang.Double.longBitsToDouble(-4659223011303768693L),
        java.lang.Double.longBitsToDouble(4591113854913024345L),
        java.lang.Double.longBitsToDouble(4572295438345727914L),
        java.lang.Double.longBitsToDouble(4572233954194808735L),
        java.lang.Double.longBitsToDouble(4569122144113977056L),
        java.lang.Double.longBitsToDouble(4562037740766590577L),
        java.lang.Double.longBitsToDouble(4560606823139444112L),
        java.lang.Double.longBitsToDouble(4558371015038780664L),
        java.lang.Double.longBitsToDouble(4554180428988224909L),
        java.lang.Double.longBitsToDouble(4550034557845303825L),
        java.lang.Double.longBitsToDouble(4549855694525416323L),
        java.lang.Double.longBitsToDouble(4549497964196292503L)
    )
    /**
     * Has 66 entries, so valid indices run from 0 to 65; the first 65 rise strictly from 0 to
     * 785398163, and the final entry lies outside that run.
     */
    val ATAN: IntArray = intArrayOf(
        0, 15623729, 31239833, 46840713, 62418810, 77966634, 93476781, 108941957, 124354995, 139708874,
        154996742, 170211925, 185347950, 200398554, 215357700, 230219587, 244978663, 259629629, 274167451,
        288587362, 302884868, 317055753, 331096077, 345002177, 358770670, 372398447, 385882670, 399220770,
        412410442, 425449637, 438336560, 451069656, 463647609, 476069330, 488333951, 500440813, 512389460,
        524179629, 535811238, 547284381, 558599316, 569756454, 580756354, 591599710, 602287346, 612820202,
        623199330, 633425883, 643501109, 653426341, 663202993, 672832548, 682316555, 691656622, 700854408,
        709911619, 718830000, 727611333, 736257429, 744770126, 753151281, 761402770, 769526481, 777524311,
        785398163, 1115684864
    )
    /**
     * Matched position by position with KOCH_OFF, KOCH_FLAG, KOCH_I1 and KOCH_I2, so one index
     * from 0 to 3 picks a related entry from each; all five arrays must keep the same length and
     * order.
     */
    val KOCH_K = doubleArrayOf(
        java.lang.Double.longBitsToDouble(4607182418800017408L),
        java.lang.Double.longBitsToDouble(4611686018427387904L),
        java.lang.Double.longBitsToDouble(-4611686018427387904L),
        java.lang.Double.longBitsToDouble(-4616189618054758400L)
    )
    val KOCH_OFF = doubleArrayOf(
        java.lang.Double.longBitsToDouble(4616189618054758400L),
        java.lang.Double.longBitsToDouble(4617315517961601024L),
        java.lang.Double.longBitsToDouble(4619567317775286272L),
        java.lang.Double.longBitsToDouble(4620693217682128896L)
    )
    /**
     * Splits the four slots into two halves: slots 0 and 1 hold 0, and slots 2 and 3 hold 1.
     */
    val KOCH_FLAG = intArrayOf(0, 0, 1, 1)
    /**
     * Each KOCH_I2 entry is the matching KOCH_I1 entry plus 6 (1→7, 2→8, 4→10, 5→11), so every
     * pair lies six apart and all indices fall within 0 to 11.
     */
    val KOCH_I1 = intArrayOf(1, 2, 4, 5)
    val KOCH_I2 = intArrayOf(7, 8, 10, 11)
    /**
     * Symmetric: entries 0 and 3 share one bit pattern and entries 1 and 2 share another, so
     * reversing the slot order leaves the table unchanged.
     */
    val PLAC_K = doubleArrayOf(
        java.lang.Double.longBitsToDouble(4618441417868443648L),
        java.lang.Double.longBitsToDouble(4613937818241073152L),
        java.lang.Double.longBitsToDouble(4613937818241073152L),
        java.lang.Double.longBitsToDouble(4618441417868443648L)
    )
    /**
     * Reuses bit patterns from the Koch tables: entries 0 and 1 match KOCH_K[0] and KOCH_K[1], and
     * entries 2 and 3 match KOCH_OFF[0] and KOCH_OFF[1].
     */
    val PLAC_OFF = doubleArrayOf(
        java.lang.Double.longBitsToDouble(4607182418800017408L),
        java.lang.Double.longBitsToDouble(4611686018427387904L),
        java.lang.Double.longBitsToDouble(4616189618054758400L),
        java.lang.Double.longBitsToDouble(4617315517961601024L)
    )
    /**
     * Uses the same 0, 0, 1, 1 split as KOCH_FLAG, so the two groups treat their slots alike.
     */
    val PLAC_FLAG = intArrayOf(0, 0, 1, 1)
    /**
     * As with the Koch indices, each PLAC_I2 entry is six past its PLAC_I1 entry, wrapping at 12:
     * (10 + 6) mod 12 = 4 and (11 + 6) mod 12 = 5, while 1 and 2 map straight to 7 and 8.
     */
    val PLAC_I1 = intArrayOf(10, 11, 1, 2)
    val PLAC_I2 = intArrayOf(4, 5, 7, 8)

    // --- aspect / point tables ---------------------------------------------
    val ASPECT_BIN = intArrayOf(3, 0, 0, 0, 0, 0, 4, 0, 0, 5, 0, 0, 6, 0, 0, 7, 0, 0, 8, 0, 0, 7, 0, 0, 6, 0, 0, 5, 0, 0, 4, 0, 0, 0, 0, 0)
    /**
     * Six index pairs whose largest value is 6, so any array they index needs at least seven
     * entries; (1, 2) and (2, 1) both appear as separate entries.
     */
    val POINT_PAIRS = arrayOf(intArrayOf(0, 1), intArrayOf(6, 4), intArrayOf(0, 3), intArrayOf(2, 1), intArrayOf(1, 2), intArrayOf(3, 2))
}
