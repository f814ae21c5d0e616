package com.zenrilor.messaging.ui.autopilot

/**
 * Singular callback pro AutopilotSheetFragment, ktery refreshne knowledge list po dokonceni akce.
 */
class RefreshFaqKnowledgeCallback(private val fragment: AutopilotSheetFragment) : (Boolean) -> Unit {

    /**
     * The ok flag is ignored; the list refreshes after both success and failure, but only while
     * the fragment still has a view.
     */
    override fun invoke(ok: Boolean) {
        if (fragment.view != null) {
            fragment.refreshFaqKnowledge()
        }
    }
}
