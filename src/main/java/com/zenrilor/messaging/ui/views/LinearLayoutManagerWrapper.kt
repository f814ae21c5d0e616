/*
 * Lays out a vertical list but catches the IndexOutOfBoundsException that RecyclerView throws when
 * the adapter's items no longer match the positions it holds. The exception is logged as a warning
 * and that layout pass is skipped.
 */
package com.zenrilor.messaging.ui.views

import android.content.Context
import android.util.Log
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A vertical LinearLayoutManager for lists whose rows are replaced while a layout is under way: the
 * inconsistency RecyclerView reports then is logged and the layout is done again on the next pass.
 */
class LinearLayoutManagerWrapper(context: Context) : LinearLayoutManager(context) {

    /**
     * Predictive animations add a pre-layout pass over the old positions; turning them off leaves
     * only the single guarded pass.
     */
    override fun supportsPredictiveItemAnimations(): Boolean = false

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            Log.w(TAG, "Inconsistent list during layout", e)
        }
    }

    companion object {
        private const val TAG = "LinearLayoutManagerWrapper"
    }
}
