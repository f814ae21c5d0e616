package com.zenrilor.messaging.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The recipients of a thread: a list of contacts.
 */
public class ContactList extends ArrayList<Contact> {

    public ContactList() {
        super();
    }

    /** The contacts of numbers given as one comma separated text. */
    public static ContactList getByNumbers(String semiSepNumbers, boolean canBlock) {
        ContactList list = new ContactList();
        if (semiSepNumbers == null) return list;
        for (String number : semiSepNumbers.split("[,;]")) {
            if (!TextUtils.isEmpty(number.trim())) list.add(Contact.get(number.trim(), canBlock, false));
        }
        return list;
    }

    public static ContactList getByNumbers(Collection<String> numbers, boolean canBlock) {
        ContactList list = new ContactList();
        if (numbers == null) return list;
        for (String number : numbers) {
            if (!TextUtils.isEmpty(number)) list.add(Contact.get(number, canBlock, false));
        }
        return list;
    }

    /** The contacts of a thread's recipient ids (space separated canonical address ids). */
    public static ContactList getByIds(String spaceSepIds, boolean canBlock) {
        ContactList list = new ContactList();
        Context context = Contact.appContext();
        if (spaceSepIds == null || context == null) return list;
        for (String id : spaceSepIds.split(" ")) {
            if (TextUtils.isEmpty(id)) continue;
            try (Cursor c = context.getContentResolver().query(Uri.parse("content://mms-sms/canonical-address/" + id),
                    null, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    String number = c.getString(c.getColumnIndexOrThrow("address"));
                    if (!TextUtils.isEmpty(number)) list.add(Contact.get(number, canBlock, false));
                }
            } catch (Exception ignored) {
                // An id the store no longer has is left out.
            }
        }
        return list;
    }

    public String[] getNumbers() {
        String[] numbers = new String[size()];
        for (int i = 0; i < size(); i++) numbers[i] = get(i).getNumber();
        return numbers;
    }

    public String formatNames(String separator) {
        String[] names = new String[size()];
        for (int i = 0; i < size(); i++) names[i] = get(i).getName();
        return TextUtils.join(separator, names);
    }

    public String formatNumbers(String separator) {
        return TextUtils.join(separator, getNumbers());
    }
}
