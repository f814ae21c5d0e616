/*
 * Holds the media of one slide in insertion order and tells its observers about each addition.
 */
package com.zenrilor.messaging.model;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * One slide of an MMS slideshow: the media parts shown together, in order.
 */
public class SlideModel extends Model implements Iterable<MediaModel> {
    private final ArrayList<MediaModel> mMedia = new ArrayList<>();

    public void add(MediaModel media) {
        // Null media are dropped without notifying, so a null never becomes an entry.
        if (media != null) {
            mMedia.add(media);
            notifyModelChanged(true);
        }
    }

    public int size() {
        return mMedia.size();
    }

    public MediaModel get(int location) {
        return mMedia.get(location);
    }

    @Override
    public Iterator<MediaModel> iterator() {
        return mMedia.iterator();
    }
}
