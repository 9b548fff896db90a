package ru.dorvolia.android.ui.reading

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

import ru.dorvolia.android.data.reading.ReaderAnnotation

// One annotation card per saved entry; editing is offered only when onEdit is given.
internal fun LazyListScope.savedEntryItems(
    items: List<ReaderAnnotation>,
    key: (ReaderAnnotation) -> Any,
    onSelect: (ReaderAnnotation) -> Unit,
    onRemove: (ReaderAnnotation) -> Unit,
    colors: ReaderNotesColors,
    onEdit: ((ReaderAnnotation) -> Unit)?,
) {
    // Keys must be unique across items, because Compose rejects duplicate keys in one list.
    items(items, key = key) { entry ->
        ReaderAnnotationCard(entry, { onSelect(entry) }, { onRemove(entry) }, colors, onEdit?.let { edit -> { edit(entry) } })
    }
}
