package ru.dorvolia.android.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val supportFund: @Composable RowScope.() -> Unit = { Text("Поддержать фонд") }

private val sum: @Composable RowScope.() -> Unit = { Text("Сумма") }

private val period: @Composable RowScope.() -> Unit = { Text("Период") }

/**
 * Lacks the RowScope receiver of its neighbours, so it fits plain slots rather than button
 * content.
 */
private val priceRange: @Composable () -> Unit = { Text("От 1 до 999 999 ₽") }

private val back: @Composable RowScope.() -> Unit = { Text("Назад") }
