/*
 * Four recurring-donation actions, each with a fixed lowercase wire string.
 */
package ru.dorvolia.android.data.profile

enum class RecurringAction(val wire: String) {
    CANCEL("cancel"), REACTIVATE("reactivate"), AMOUNT("amount"), PERIOD("period")
}
