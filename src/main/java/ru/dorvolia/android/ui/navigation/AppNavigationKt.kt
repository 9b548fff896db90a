@file:JvmName("AppNavigationKt")

package ru.dorvolia.android.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable

/**
 * If the saved state is unreadable, navigation restarts on the home tab.
 */
@Composable
fun rememberAppNavigation(): AppNavigation =
    rememberSaveable(saver = AppNavigation.StateSaver) { AppNavigation() }
