/*
 * Shows favorite and save-for-later toggles for one fund campaign, tied to the currently signed-in
 * owner. Once auth is initialized, an effect reads both shelf memberships from the library store
 * and reads them again whenever the store's change stream emits this owner. Tapping a toggle
 * starts a coroutine that toggles the item on that shelf and writes the result into the matching
 * flag. A saving flag blocks overlapping saves and disables the actions until the coroutine ends.
 * Failures are reported through the app error reporter, and cancellation is rethrown.
 */
package ru.dorvolia.android.ui.fund

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.fund.FundCampaignDetail
import ru.dorvolia.android.data.library.LibraryItem
import ru.dorvolia.android.data.library.LibraryShelf
import ru.dorvolia.android.ui.components.SaveForLaterActions

@Composable
fun FundCampaignSaveActions(page: FundCampaignDetail) {
    val application = LocalContext.current.applicationContext as DorvoliaApplication
    val auth by application.auth.state.collectAsStateWithLifecycle()
    val owner = application.playbackStore.ownerKey(auth.ownerId)
    val campaignId = page.campaign.id.toString()
    // These flags are remembered per owner and campaign, so switching account or campaign resets
    // them to false until read() runs again.
    var favorite by remember(owner, campaignId) { mutableStateOf(false) }
    var later by remember(owner, campaignId) { mutableStateOf(false) }
    var saving by remember(owner, campaignId) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    suspend fun read() {
        try {
            favorite = application.libraryStore.contains(owner, LibraryShelf.FAVORITE_CAMPAIGNS, campaignId)
            later = application.libraryStore.contains(owner, LibraryShelf.LATER_CAMPAIGNS, campaignId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            application.errors.report("Не удалось прочитать сохранённые сборы фонда.")
        }
    }
    // Re-read saved state whenever the library changes for the current owner.
    LaunchedEffect(owner, campaignId, auth.initialized) {
        // Nothing is read before auth is initialized; because initialized is an effect key, the
        // effect restarts when it turns true.
        if (!auth.initialized) return@LaunchedEffect
        read()
        // collect suspends for as long as the effect is active, and emissions for other owners are
        // ignored.
        application.libraryStore.changes.collect { if (it == owner) read() }
    }
    fun save(shelf: LibraryShelf) {
        // A second tap while a save is in flight returns here without launching anything.
        if (saving || !auth.initialized) return
        saving = true
        scope.launch {
            try {
                // Skip if the signed-in owner changed since this composition.
                if (application.playbackStore.ownerKey(application.auth.state.value.ownerId) != owner) return@launch
                // toggle's return value is the new membership; the description falls back from
                // supportUsage to subtitle, and the image falls back from imageUrl to the first
                // gallery entry, or null when the gallery is empty.
                val now = application.libraryStore.toggle(owner, LibraryItem(shelf, campaignId, page.campaign.title, page.supportUsage ?: page.campaign.subtitle, page.campaign.imageUrl ?: page.gallery.firstOrNull(), kind = "campaign", sourceUrl = page.campaign.webUrl ?: "https://charity.example/fond/blago/$campaignId/"))
                if (shelf == LibraryShelf.FAVORITE_CAMPAIGNS) favorite = now else later = now
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                application.errors.report("Не удалось сохранить историю помощи.")
            } finally {
                // This runs on the early owner-mismatch return and on failure too, so the buttons
                // are always re-enabled.
                saving = false
            }
        }
    }
    // enabled uses the same two conditions that save checks.
    SaveForLaterActions(favorite, later, { save(LibraryShelf.FAVORITE_CAMPAIGNS) }, { save(LibraryShelf.LATER_CAMPAIGNS) }, enabled = auth.initialized && !saving)
}
