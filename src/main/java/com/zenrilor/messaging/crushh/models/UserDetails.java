/*
 * Collects mood entries in arrival order and keeps only the labels mood and mood_journal. A
 * mood_journal entry is not stored: its notes are copied onto the preceding mood entry. Bulk adds
 * are rejected so that every element goes through this folding. getJournals then turns each entry
 * with non-empty notes into a JournalRecord. A finished flag is simply stored and returned.
 */
package com.zenrilor.messaging.crushh.models;

import java.util.ArrayList;
import java.util.Collection;

public class UserDetails extends ArrayList<UserDetail> {

    private boolean finished = false;

    public UserDetails() {
        super();
    }

    @Override
    public boolean add(UserDetail e) {
        // Entries with any other label are dropped, and false tells the caller nothing was added.
        if (!e.getLabel().equals("mood") && !e.getLabel().equals("mood_journal")) {
            return false;
        }
        // A journal that arrives on an empty list falls through to the plain add and is stored as
        // its own element.
        if (e.getLabel().equals("mood_journal") && size() > 0) {
            if (get(size() - 1) == null) {
                return false;
            }
            get(size() - 1).setNotes(e.getNotes());
            return true;
        }
        return super.add(e);
    }

    @Override
    public void add(int index, UserDetail element) {
        if (!element.getLabel().equals("mood") && !element.getLabel().equals("mood_journal")) {
            return;
        }
        // A positional insert has no preceding entry to merge a journal into, so it is refused
        // outright.
        if (element.getLabel().equals("mood_journal")) {
            throw new IllegalArgumentException("mood_journal cannot be added outside of serial");
        }
        super.add(index, element);
    }

    @Override
    public boolean addAll(Collection<? extends UserDetail> c) {
        // Both bulk adds throw, so an element can only enter through the single-element adds that
        // apply the label rules.
        throw new IllegalArgumentException("Please add one by one");
    }

    @Override
    public boolean addAll(int index, Collection<? extends UserDetail> c) {
        throw new IllegalArgumentException("Please add one by one");
    }

    public ArrayList<JournalRecord> getJournals() {
        ArrayList<JournalRecord> rv = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            UserDetail elem = get(i);
            if (elem.hasJournal()) {
                // Each record takes the entry's timestamp, notes and mood value, so a mood
                // carrying merged journal notes yields exactly one record.
                rv.add(new JournalRecord(elem.getTs(), elem.getNotes(), elem.getMoodValue()));
            }
        }
        return rv;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

}
