/*
 * Keeps the last written state in memory and returns that same instance on read.
 */
package ru.dorvolia.analytics

class MemoryDiagnosticJournal : DiagnosticJournal {
    private var state = DiagnosticState()
    override fun read(): DiagnosticState = state
    override fun write(state: DiagnosticState) { this.state = state }
}
