/*
 * Five tab values, with OFF as the first constant.
 */
package com.jaltarel.zodiac.ui

enum class Tab {
    OFF,

    BIRTH,

    PROJ,

    HOUSE,

    ASP
}
