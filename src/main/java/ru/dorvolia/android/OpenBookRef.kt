/*
 * Binds the navigation and the external-download callback to openBook, so callers pass only a
 * BookOpenTarget; downloadPublicBook is passed on without being called here.
 */
package ru.dorvolia.android

import ru.dorvolia.android.data.work.BookOpenTarget
import ru.dorvolia.android.ui.navigation.AppNavigation

internal class OpenBookRef(
    private val navigation: AppNavigation,
    private val downloadPublicBook: (BookOpenTarget.External) -> Unit,
) : (BookOpenTarget) -> Unit {
    override fun invoke(target: BookOpenTarget): Unit {
              openBook(navigation, downloadPublicBook, target)
            }
  }
