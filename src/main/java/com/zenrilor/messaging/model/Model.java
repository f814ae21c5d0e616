/*
 * Keeps a model's observers and calls each one's onModelChanged when a subclass reports a change.
 */
package com.zenrilor.messaging.model;

import java.util.ArrayList;

/**
 * Base of the MMS models: keeps the observers (presenters) that are told when the model changes.
 */
public class Model {
    protected final ArrayList<IModelChangedObserver> mModelChangedObservers = new ArrayList<>();

    public void registerModelChangedObserver(IModelChangedObserver observer) {
        // Registering the same observer twice adds it only once, as judged by equals.
        if (!mModelChangedObservers.contains(observer)) {
            mModelChangedObservers.add(observer);
        }
    }

    public void unregisterModelChangedObserver(IModelChangedObserver observer) {
        mModelChangedObservers.remove(observer);
    }

    protected void notifyModelChanged(boolean isBound) {
        // Iterates over a copy, so an observer may unregister itself during the callback without
        // breaking the loop.
        for (IModelChangedObserver observer : new ArrayList<>(mModelChangedObservers)) {
            observer.onModelChanged(this, isBound);
        }
    }
}
