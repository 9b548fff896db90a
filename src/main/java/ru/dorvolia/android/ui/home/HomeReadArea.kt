/*
 * Five fixed values, each naming one area of home content.
 */
package ru.dorvolia.android.ui.home

enum class HomeReadArea {
    BLOCKS,
    FEED,
    SLIDES,
    FUND,
    TOPICS
}
