/*
 * Storage contract for buffer state; write may throw, while read declares no exceptions.
 */
package ru.dorvolia.analytics

import java.io.IOException
import org.json.JSONException

interface DiagnosticJournal {
    fun read(): DiagnosticState

    @Throws(IOException::class, JSONException::class)
    fun write(state: DiagnosticState)
}
