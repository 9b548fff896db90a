/*
 * Exercises AppNavigation's back stack: the depth cap that keeps home at the bottom, tab switching
 * that rebuilds a tab's stack while keeping its root id, and the StateSaver round trip. The saver
 * test also checks that restored id numbering continues past the saved ids, and that input it
 * cannot make sense of falls back to a home-only stack.
 */
package ru.dorvolia.android.ui.navigation

import androidx.compose.runtime.saveable.SaverScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class AppNavigationTest {
    @Test
    fun stackKeepsItsRootAndAtMostTwelveEntries() {
        val navigation = AppNavigation()
        // Fifteen opens on top of the home root exceed the cap. The oldest opened entries are
        // dropped, never the root.
        repeat(15) { navigation.open("work", "$it") }
        assertEquals(AppNavigation.MAX_DEPTH, navigation.entries.size)
        assertEquals("home", navigation.entries.first().page)
        assertEquals("14", navigation.current.argument)
        // Opening "work" with no argument while work "14" is on top leaves the current argument as
        // it was.
        navigation.open("work")
        assertEquals("14", navigation.current.argument)
    }

    @Test
    fun backLeavesATabForHomeAndTabRootsKeepTheirIds() {
        val navigation = AppNavigation()
        navigation.selectTab("fund")
        val fundRoot = navigation.current.id
        navigation.open("fund", "7")
        navigation.selectTab("media")
        navigation.selectTab("fund")
        // After the round trip through media, the fund stack holds only its original root entry
        // with the same id; the opened "7" entry is gone.
        assertEquals(listOf(fundRoot), navigation.entries.map { it.id })
        // The stack holds one entry, yet back still goes to home, and home then has nowhere
        // further to go.
        navigation.back()
        assertEquals("home", navigation.current.page)
        assertFalse(navigation.canGoBack)
    }

    @Test
    fun savedStackIsRestoredAndBrokenStateStartsAtHome() {
        val navigation = AppNavigation()
        navigation.selectTab("fund")
        navigation.open("fund", "3")
        // A SaverScope whose check accepts every value, so save never rejects a field.
        val saved = with(AppNavigation.StateSaver) { SaverScope { true }.save(navigation) }!!
        val restored = AppNavigation.StateSaver.restore(saved)!!
        assertEquals(navigation.entries, restored.entries)
        restored.open("work", "1")
        // The next id is one past the highest restored id, so new entries never reuse a saved id.
        assertEquals(navigation.entries.maxOf { it.id } + 1, restored.current.id)

        // For a list it cannot turn into a valid stack, restore still returns a stack rather than
        // null, holding only home.
        val broken = AppNavigation.StateSaver.restore(arrayListOf("5", "3", "0", "home", ""))!!
        assertEquals(listOf("home"), broken.entries.map { it.page })
    }
}
