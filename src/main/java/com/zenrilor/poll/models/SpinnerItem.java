/*
 * Both fields are final and set only by the constructor, so a row's title and starting selection
 * never change once it is created.
 */
package com.zenrilor.poll.models;

/**
 * One row of a filter's multi-select spinner: its title and whether it starts out selected.
 */
public class SpinnerItem {
    private final String title;
    private final boolean selected;

    public SpinnerItem(String title, boolean selected) {
        this.title = title;
        this.selected = selected;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }
}
