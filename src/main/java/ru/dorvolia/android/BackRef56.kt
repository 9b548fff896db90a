/*
 * Holds an AppNavigation and, when invoked as a no-argument function, calls its back().
 */
package ru.dorvolia.android

import ru.dorvolia.android.ui.navigation.AppNavigation

internal class BackRef56(
    private val navigation: AppNavigation,
) : () -> Unit {
    override fun invoke(): Unit {
                      navigation.back()
                    }
  }
