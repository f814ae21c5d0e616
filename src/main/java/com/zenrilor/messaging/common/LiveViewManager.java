/*
 * Ties listeners to settings. init registers one listener on the default preferences that maps
 * each changed key back to its CAPreference. notifyChanged then fans the change out to every
 * listener registered for that preference. Listeners are grouped by preference and by owner in
 * weak maps, so an owner that is garbage-collected drops out with its listeners. Registration and
 * removal are synchronized on the class. notifyChanged runs listeners on the main thread, while
 * registerView runs a new one at once on the caller's thread.
 */
package com.zenrilor.messaging.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.zenrilor.messaging.enums.CAPreference;

import com.zenrilor.messaging.interfaces.LiveView;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps views in step with the settings: a view (or any owner) registers a listener for a
 * {@link CAPreference}; the listener runs once at once, and again each time the preference changes.
 */
public class LiveViewManager {

    /**
     * Maps preference to owner to that owner's listeners; the owner is held weakly as a
     * WeakHashMap key.
     */
    private static final Map<CAPreference, WeakHashMap<Object, List<LiveView>>> sViews =
            new EnumMap<>(CAPreference.class);
    /**
     * Reverse lookup from preference key to CAPreference, filled by init; before init, changes
     * reach no listener.
     */
    private static final Map<String, CAPreference> sByKey = new java.util.HashMap<>();
    private static SharedPreferences sPrefs;
    // Held here: shared preferences keep their listeners only weakly.
    private static SharedPreferences.OnSharedPreferenceChangeListener sPrefsListener;

    public static void init(Context context) {
        for (CAPreference preference : CAPreference.values()) {
            sByKey.put(preference.getKey(), preference);
        }
        // Drops the listener of an earlier init, so calling init again does not make every change
        // fire twice.
        if (sPrefs != null && sPrefsListener != null) {
            sPrefs.unregisterOnSharedPreferenceChangeListener(sPrefsListener);
        }
        sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        sPrefsListener = (prefs, key) -> {
            // A null key, sent when the file is cleared on newer Android versions, and keys
            // unknown to CAPreference are ignored.
            CAPreference preference = key == null ? null : sByKey.get(key);
            if (preference != null) notifyChanged(preference);
        };
        sPrefs.registerOnSharedPreferenceChangeListener(sPrefsListener);
    }

    public static synchronized void registerView(CAPreference preference, Object owner, LiveView listener) {
        WeakHashMap<Object, List<LiveView>> owners = sViews.get(preference);
        if (owners == null) {
            owners = new WeakHashMap<>();
            sViews.put(preference, owners);
        }
        List<LiveView> listeners = owners.get(owner);
        if (listeners == null) {
            listeners = new ArrayList<>();
            owners.put(owner, listeners);
        }
        // The same listener registered twice is kept twice and then runs twice per change.
        listeners.add(listener);
        // This first refresh runs at once on the caller's thread, so the view shows the current
        // value without waiting for a change.
        listener.refresh(preference.getKey());
    }

    public static synchronized void unRegisterView(CAPreference preference, Object owner) {
        WeakHashMap<Object, List<LiveView>> owners = sViews.get(preference);
        // Removes all of the owner's listeners for this preference only; its listeners for other
        // preferences stay.
        if (owners != null) owners.remove(owner);
    }

    /**
     * Drops the listeners of every owner of the named class; with {@code includeSubclasses} also
     * of owners whose class extends it.
     */
    public static synchronized void unRegisterAllViews(CAPreference preference, String className, boolean includeSubclasses) {
        WeakHashMap<Object, List<LiveView>> owners = sViews.get(preference);
        if (owners == null) return;
        // Walks a copy of the keys, since removing from the map while iterating its own key set
        // would throw.
        for (Object owner : new ArrayList<>(owners.keySet())) {
            if (owner == null) continue;
            // Without includeSubclasses the loop checks only the owner's own class and stops; with
            // it, the loop climbs the superclasses. Example: an owner of class C extending a.B is
            // matched by className "a.B" only when includeSubclasses is true.
            for (Class<?> c = owner.getClass(); c != null; c = includeSubclasses ? c.getSuperclass() : null) {
                if (c.getName().equals(className)) {
                    owners.remove(owner);
                    break;
                }
            }
        }
    }

    /** Runs the listeners of the preference, on the main thread. */
    public static void notifyChanged(CAPreference preference) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // When called off the main thread, it re-posts itself to the main looper and returns,
            // so the listeners run there.
            new Handler(Looper.getMainLooper()).post(() -> notifyChanged(preference));
            return;
        }
        // Listeners are copied under the lock and run outside it, so a refresh that registers or
        // removes views does not change the lists being walked.
        List<LiveView> listeners = new ArrayList<>();
        synchronized (LiveViewManager.class) {
            WeakHashMap<Object, List<LiveView>> owners = sViews.get(preference);
            if (owners == null) return;
            for (List<LiveView> l : owners.values()) listeners.addAll(l);
        }
        for (LiveView listener : listeners) {
            listener.refresh(preference.getKey());
        }
    }
}
