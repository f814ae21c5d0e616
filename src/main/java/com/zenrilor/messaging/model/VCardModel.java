/*
 * Parses a contact card from its bytes once, in the constructor, and answers display and insert
 * queries from the parsed card. Only the first card in the data is kept. When the data is null or
 * parsing fails the card is null, and every method then returns an empty string or null instead of
 * throwing.
 */
package com.zenrilor.messaging.model;

import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;

import java.nio.charset.Charset;
import java.util.ArrayList;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.Email;
import ezvcard.property.Telephone;

/**
 * A contact card (vCard) sent in a message: the person's name, first number or address, and an
 * intent that adds the card to the phone's contacts.
 */
public class VCardModel extends MediaModel {

    private final VCard mVCard;

    /**
     * @param charset the MIBenum of the data's charset (106 is UTF-8)
     * @param region  the slide region the card is laid out in, if any
     */
    public VCardModel(Context context, String contentType, String src, int charset, byte[] data, Object region) {
        super(context, TAG_VCARD, contentType, src, data);
        VCard card = null;
        if (data != null) {
            // The bytes are decoded with the charset that charsetOf picks for the MIBenum before
            // Ezvcard parses the text.
            String text = new String(data, charsetOf(charset));
            try {
                card = Ezvcard.parse(text).first();
            } catch (Exception e) {
                card = null;
            }
        }
        mVCard = card;
    }

    private static Charset charsetOf(int mibEnum) {
        // Only MIBenums 3, 4 and 1015 map to other charsets; every other value, 106 and unknown
        // ones alike, falls back to UTF-8.
        switch (mibEnum) {
            case 3: return Charset.forName("US-ASCII");
            case 4: return Charset.forName("ISO-8859-1");
            case 1015: return Charset.forName("UTF-16");
            default: return Charset.forName("UTF-8");
        }
    }

    /** The card's name, or "" when it has none. */
    public String getFullName() {
        if (mVCard == null) return "";
        // The formatted name takes precedence. Otherwise given and family names are joined with a
        // space and trimmed, so a card with given name Ana and no family name gives Ana, with no
        // trailing space.
        if (mVCard.getFormattedName() != null && mVCard.getFormattedName().getValue() != null) {
            return mVCard.getFormattedName().getValue();
        }
        if (mVCard.getStructuredName() != null) {
            String given = mVCard.getStructuredName().getGiven();
            String family = mVCard.getStructuredName().getFamily();
            return ((given != null ? given : "") + " " + (family != null ? family : "")).trim();
        }
        return "";
    }

    /** The card's first number, else its first email address, else "". */
    public String getContactDetail() {
        if (mVCard == null) return "";
        // Numbers are checked before emails, so a card with both gives its first non-null number.
        for (Telephone telephone : mVCard.getTelephoneNumbers()) {
            if (telephone.getText() != null) return telephone.getText();
        }
        for (Email email : mVCard.getEmails()) {
            if (email.getValue() != null) return email.getValue();
        }
        return "";
    }

    /** Opens the phone's new-contact screen filled with the card; null when there is no card. */
    public Intent getInsertIntent() {
        if (mVCard == null) return null;
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, getFullName());
        ArrayList<String> numbers = new ArrayList<>();
        for (Telephone telephone : mVCard.getTelephoneNumbers()) {
            if (telephone.getText() != null) numbers.add(telephone.getText());
        }
        // Only the first two non-null numbers go in, as primary and secondary phone; any further
        // numbers are left out of the intent.
        if (!numbers.isEmpty()) intent.putExtra(ContactsContract.Intents.Insert.PHONE, numbers.get(0));
        if (numbers.size() > 1) intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, numbers.get(1));
        // Only the first email is passed on.
        if (!mVCard.getEmails().isEmpty()) {
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, mVCard.getEmails().get(0).getValue());
        }
        return intent;
    }
}
