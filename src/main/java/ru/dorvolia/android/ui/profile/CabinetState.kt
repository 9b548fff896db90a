/*
 * The selected section (MAX by default) picks an entry from panels, and the remaining fields are
 * shared by every section.
 */
package ru.dorvolia.android.ui.profile

import ru.dorvolia.android.data.profile.CabinetSection

data class CabinetState(
    val owner: String? = null,
    val section: CabinetSection = CabinetSection.MAX,
    val panels: Map<CabinetSection, CabinetPanel> = emptyMap(),
    val commandBusy: Boolean = false,
    val notice: String? = null,
    val launchUrl: String? = null
)
