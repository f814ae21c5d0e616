/*
 * Shows the cached relationship graph state full screen with its journal list, or closes at once
 * when nothing is cached.
 */
package com.zenrilor.messaging.ui.activities;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrilor.R;
import com.zenrilor.messaging.crushh.views.HistoryView;
import com.zenrilor.messaging.ui.base.CACompatActivity;

/**
 * The relationship graphs full screen: a tap on the inline HistoryView caches its state and opens
 * this screen, whose own HistoryView takes the cached state over (touch, zoom and the journal list
 * work only here).
 */
public class ChartActivity extends CACompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chart);
        setTitle(R.string.relationship_graphs);
        showBackButton(true);
        // The cache is single-use: without it (e.g. after the process was recreated) there is
        // nothing to show.
        if (!HistoryView.hasCachedData()) {
            // The return after finish keeps the view lookups below from running on a screen that
            // is closing.
            finish();
            return;
        }
        HistoryView historyView = findViewById(R.id.history_view);
        historyView.useCachedData();
        RecyclerView journal = findViewById(R.id.journal_list);
        historyView.bindRecyclerView(journal);
    }
}
