package com.zenrilor.messaging.ui.autopilot

/** Singular callback pro Resolve editor - po ulozeni refreshne FAQ escalations list. */
class ResolveEditorSaveCallback(private val fragment: AutopilotSheetFragment) : (Boolean) -> Unit {

    /**
     * Refreshes escalations, not knowledge, regardless of ok, and only while the fragment's view
     * exists.
     */
    override fun invoke(ok: Boolean) {
        if (fragment.view != null) {
            fragment.refreshFaqEscalations()
        }
    }
}
