package com.zenrilor.messaging.common.utils;

import android.content.Context;

import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.database.DataSource;

/**
 * Decides whether a phone number belongs to a saved contact, checking the
 * persisted contact row first and the system address book as a fallback.
 */
public final class SavedContactResolver {

    /**
     * Outcome of a saved-contact check together with the resolved
     * {@link Contact}, which may be null.
     */
    public static final class Resolution {
        public final Contact contact;
        public final boolean saved;

        Resolution(Contact contact, boolean saved) {
            this.contact = contact;
            this.saved = saved;
        }
    }

    /**
     * Persisted row wins, then {@link DataSource#isContact} as a system address-book backstop.
     */
    public static Resolution check(String number, Context context) {
        if (number == null || number.isEmpty()) {
            return new Resolution(null, false);
        }
        // Called with flags true, true. Its result may be null, and check() handles that case.
        Contact contact = Contact.get(number, true, true);
        if (contact != null && contact.existsInDatabase()) {
            return new Resolution(contact, true);
        }

        boolean saved = lookupSays(number, context);
        // The refetch only happens when a cached object exists. If contact is null, the result
        // reports saved=true with a null contact.
        if (saved && contact != null) {
            // The address book knows this number but the cached contact does not:
            // drop the cached entry and fetch it again.
            contact.removeFromCache();
            contact = Contact.get(number, true, true);
        }
        return new Resolution(contact, saved);
    }

    /**
     * Runs the full check() including the address-book lookup, so the cost is the same as
     * isSaved(String, Context).
     */
    public static Contact resolve(String number, Context context) {
        return check(number, context).contact;
    }

    public static boolean isSaved(String number, Context context) {
        return check(number, context).saved;
    }

    /**
     * Variant for callers that already have a {@link Contact}. Checks
     * {@link Contact#existsInDatabase()} first and only falls back to the
     * system address book when the contact is not persisted.
     */
    public static boolean isSaved(Contact contact, Context context) {
        if (contact == null) {
            return false;
        }
        if (contact.existsInDatabase()) {
            return true;
        }
        return lookupSays(contact.getNumber(), context);
    }

    private static boolean lookupSays(String number, Context context) {
        // A null context or an empty number counts as "not saved" without making any lookup.
        if (number == null || number.isEmpty() || context == null) {
            return false;
        }
        try {
            String resolvedName = DataSource.INSTANCE.isContact(number, context);
            // Only a non-empty name counts as a match. Null or an empty string means the number is
            // not in the address book.
            return resolvedName != null && !resolvedName.isEmpty();
        } catch (Exception e) {
            return false;
        }
    }
}
