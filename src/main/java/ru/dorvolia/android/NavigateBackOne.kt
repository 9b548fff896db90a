/*
 * Wraps the navigation's back call as a no-argument callback.
 */
package ru.dorvolia.android

import ru.dorvolia.android.ui.navigation.AppNavigation

private class NavigateBackOne(private val navigation: AppNavigation) : () -> Unit {
    override fun invoke() = navigation.back()
}
