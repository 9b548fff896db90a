/*
 * Lists the actions that command can send; each variant picks its own endpoint and body fields,
 * and Recurring sends amount or period only with the matching action.
 */
package ru.dorvolia.android.data.profile

sealed interface CabinetCommand {
    data class Recurring(
        val id: Long,
        val action: RecurringAction,
        val amount: Long? = null,
        val period: String? = null,
    ) : CabinetCommand

    data class Mailing(
        val id: Long,
        val channel: String,
        val enabled: Boolean,
    ) : CabinetCommand

    data class Max(val action: MaxAction) : CabinetCommand
    data class Topics(val topics: List<String>) : CabinetCommand
}
