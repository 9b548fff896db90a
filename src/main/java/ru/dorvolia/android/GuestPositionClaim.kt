/*
 * Passes one guest key to each store's claimGuest in turn, ending with account state.
 */
package ru.dorvolia.android

internal suspend fun DorvoliaApplication.claimGuestEverywhere(guest: String) {
    libraryStore.sync.claimGuest(guest)
    playbackStore.claimGuest(guest)
    readerStore.positions.claimGuest(guest)
    // Each PDF record this claim returns is also recorded in account state.
    pdfPositions.claimGuestPositions(guest).forEach { record -> accountState.recordPdf(record) }
    accountState.claimGuest(guest)
}
