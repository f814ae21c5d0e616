package com.zenrilor.messaging.ui.autopilot

/** Singular callback pro QA editor - po ulozeni refreshne FAQ knowledge list. */
class QaEditorSaveCallback(private val fragment: AutopilotSheetFragment) : (Boolean) -> Unit {

    /**
     * Refreshes regardless of ok, and is skipped once the fragment's view is gone.
     */
    override fun invoke(ok: Boolean) {
        if (fragment.view != null) {
            fragment.refreshFaqKnowledge()
        }
    }
}
