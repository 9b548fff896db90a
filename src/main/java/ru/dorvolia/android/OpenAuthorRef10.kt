/*
 * Adapts openAuthor to a (Long, String) function value by binding the captured AppNavigation as
 * its first argument.
 */
package ru.dorvolia.android

import ru.dorvolia.android.ui.navigation.AppNavigation

internal class OpenAuthorRef10(
    private val navigation: AppNavigation,
) : (Long, String) -> Unit {
    override fun invoke(authorId: Long, authorName: String): Unit {
      openAuthor(navigation, authorId, authorName)
    }
  }
