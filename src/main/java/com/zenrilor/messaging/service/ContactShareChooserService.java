/*
 * Builds direct-share targets for the system chooser. It reads favourite contacts ordered by
 * last-contacted time, then turns each kept row into a Contact. For each contact it resolves a
 * conversation thread, a circular avatar icon and a score. Every target opens MessageListActivity
 * with that thread id.
 */
package com.zenrilor.messaging.service;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.service.chooser.ChooserTarget;
import android.service.chooser.ChooserTargetService;
import android.util.Log;

import androidx.core.content.res.ResourcesCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.zenrilor.R;
import com.zenrilor.messaging.common.utils.ImageUtils;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.data.ContactHelper;
import com.zenrilor.messaging.data.ContactList;
import com.zenrilor.messaging.ui.messagelist.MessageListActivity;
import com.zenrilor.messaging.utils.Utils;

import java.util.Objects;

import java.util.ArrayList;
import java.util.List;

public class ContactShareChooserService extends ChooserTargetService {

    private static String TAG = "ContactShareChooserService";
    /**
     * Recreated empty at the start of each onGetChooserTargets call.
     */
    private ContactList contactList;
    /**
     * Assigned and closed within each call.
     */
    private Cursor mCursor;
    @Override
    public List<ChooserTarget> onGetChooserTargets(
            ComponentName targetActivityName, IntentFilter matchedFilter) {
        // Targets always open MessageListActivity in this package, whatever activity or filter the
        // chooser matched.
        ComponentName componentName = new ComponentName(getPackageName(),
                Objects.<String>requireNonNull(MessageListActivity.class.getCanonicalName()));
        Log.d(TAG, "onGetChooserTargets started");

        List<ChooserTarget> targets = new ArrayList<>();
        contactList = new ContactList();
        try {
            mCursor = getApplicationContext().getContentResolver().query(
                    ContactHelper.CONTACTS_URI,
                    ContactHelper.Favorites.PROJECTION,
                    ContactHelper.Favorites.SELECTION,
                    null,
                    ContactsContract.Contacts.LAST_TIME_CONTACTED);
            // For empty results, mCursor could be null
            if (mCursor == null || !mCursor.moveToFirst()) {
                if (mCursor != null) {
                    mCursor.close();
                }
            } else {
                do {
                    // Only rows whose fourth projected column is positive are kept. Column 0 is
                    // passed to getPhoneNumber, and that number looks up the Contact.
                    if (mCursor.getInt(3) > 0) {
                        String number = ContactHelper.getPhoneNumber(getApplicationContext(), mCursor.getString(0));
                        String photoUri = mCursor.getString(4);
                        Contact contact = Contact.get(number, true, true);
                        contactList.add(contact);
                    }
                } while (mCursor.moveToNext());
                mCursor.close();
            }
        } catch (java.lang.IllegalArgumentException e) {
            // Only IllegalArgumentException from the query is caught; contacts added before it are
            // still turned into targets.
            e.printStackTrace();
        }
        for (int i = 0; i<contactList.size(); i++) {
            Contact contact = contactList.get(i);
            Bundle extras = new Bundle();
            // Creates a thread for the number when none exists, so the target always carries a
            // conversation id.
            extras.putLong("conversation_id", Utils.getOrCreateThreadId(this, contact.getNumber()));
            Drawable drawable;
            // On API 24 and above the placeholder comes from ResourcesCompat; on lower levels it
            // is built with VectorDrawableCompat. Either way it is passed to getAvatar.
            if (Build.VERSION.SDK_INT > 23) {
                drawable = contact.getAvatar(getApplicationContext(), ResourcesCompat.getDrawable(getApplicationContext().getResources(),
                        R.drawable.ic_contact_picture_holo_light, getApplicationContext().getTheme()));
            } else {
                drawable = contact.getAvatar(getApplicationContext(), VectorDrawableCompat.create(getApplicationContext().getResources(),
                        R.drawable.ic_contact_picture_holo_light, getApplicationContext().getTheme()));
            }
            // The circle radius is half the drawable's intrinsic height. The score is
            // (index+1)*0.01/size + 0.99: with 4 contacts the first gets 0.9925 and the last 1.0.
            // Scores therefore fall in (0.99, 1.0], and rise toward the most recently contacted
            // row.
            ChooserTarget target = new ChooserTarget(
                    contact.getName(),
                    Icon.createWithBitmap(ImageUtils.getCircleBitmap(ImageUtils.drawableToBitmap(drawable),
                            drawable.getIntrinsicHeight() / 2)),

                    (float) (contactList.indexOf(contact) + 1) * 0.01f / (float) contactList.size() + .99f,
                    componentName,
                    extras);
            targets.add(target);
        }
        return targets;
    }
}
