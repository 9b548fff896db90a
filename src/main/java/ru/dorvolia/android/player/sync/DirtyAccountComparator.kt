/*
 * Orders account values by ascending updatedAt, so the smallest timestamp sorts first.
 */
package ru.dorvolia.android.player.sync

import java.util.Comparator

import ru.dorvolia.android.data.sync.AccountValue

internal object DirtyAccountComparator : Comparator<AccountValue> {
    override fun compare(a: AccountValue, b: AccountValue): Int = compareValues(a.updatedAt, b.updatedAt)
}
