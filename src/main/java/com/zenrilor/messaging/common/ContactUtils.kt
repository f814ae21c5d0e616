/*
 * queryContacts reads every phone number sorted by display name and keys each one by
 * SmsMmsUtils.createIdMatcher, so only the first number with a given matcher is kept. It then
 * looks up those numbers in the app's table and copies the stored id and colour across.
 * queryContactGroups walks the non-deleted groups, collects their members' contact ids and takes
 * one primary number per member. The two mapping functions match a thread's numbers or names to
 * contacts and keep the thread's order.
 */
package com.zenrilor.messaging.common

import android.content.Context
import android.provider.ContactsContract
import android.util.Log
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.database.model.Contact

/**
 * Reads the phone's contacts and contact groups for the app's contact table, and matches stored
 * contacts to the numbers and names of a thread.
 */
object ContactUtils {
    private const val TAG = "ContactUtils"

    /** A group of the phone's contacts: its title and its members' numbers. */
    data class ContactGroup(val id: Long, val title: String, val numbers: List<String>) {
        /** The group as one contact whose number is its members' numbers, comma separated. */
        fun toContact(): Contact = Contact().apply {
            // The whole comma-joined list is one phoneNumber, and its matcher is built from that
            // string.
            phoneNumber = numbers.joinToString(",")
            idMatcher = SmsMmsUtils.createIdMatcher(phoneNumber!!)
            name = title
        }
    }

    /**
     * The phone's contacts, one per number; a number already in the app's table keeps its row id
     * and colour there.
     */
    @JvmStatic
    fun queryContacts(context: Context, db: DataSource): List<Contact> {
        // Insertion order keeps the name order of the query, and the key drops repeated numbers.
        val contacts = LinkedHashMap<String, Contact>()
        try {
            context.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME),
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC"
            )?.use { c ->
                while (c.moveToNext()) {
                    // Rows without a number are skipped.
                    val number = c.getString(0) ?: continue
                    val matcher = SmsMmsUtils.createIdMatcher(number)
                    // An empty matcher is skipped, and a later row with the same matcher is
                    // dropped, so a shared number keeps the first name in sort order.
                    if (matcher.isEmpty() || contacts.containsKey(matcher)) continue
                    contacts[matcher] = Contact().apply {
                        phoneNumber = number
                        idMatcher = matcher
                        name = c.getString(1) ?: number
                    }
                }
            }
        } catch (e: RuntimeException) {
            // A failed read is logged, and the contacts read up to that point are still used.
            Log.w(TAG, "contacts could not be read", e)
        }
        if (contacts.isNotEmpty()) {
            // One lookup with every number comma-joined; returned rows are matched back by
            // idMatcher, and contacts with no stored row keep their new values.
            for (stored in db.getContacts(context, contacts.values.joinToString(",") { it.phoneNumber!! })) {
                contacts[stored.idMatcher]?.let {
                    it.id = stored.id
                    it.color = stored.color
                }
            }
        }
        return contacts.values.toList()
    }

    /** The phone's contact groups that have members with numbers. */
    @JvmStatic
    fun queryContactGroups(context: Context): List<ContactGroup> {
        val groups = ArrayList<ContactGroup>()
        try {
            context.contentResolver.query(
                ContactsContract.Groups.CONTENT_URI,
                arrayOf(ContactsContract.Groups._ID, ContactsContract.Groups.TITLE),
                ContactsContract.Groups.DELETED + " = 0", null, null
            )?.use { c ->
                while (c.moveToNext()) {
                    val id = c.getLong(0)
                    // groupNumbers queries once per group and once per member, and a failure
                    // inside it is caught below, keeping the groups already added.
                    val numbers = groupNumbers(context, id)
                    // Groups whose members have no numbers are dropped.
                    if (numbers.isNotEmpty()) groups.add(ContactGroup(id, c.getString(1) ?: "", numbers))
                }
            }
        } catch (e: RuntimeException) {
            Log.w(TAG, "contact groups could not be read", e)
        }
        return groups
    }

    private fun groupNumbers(context: Context, groupId: Long): List<String> {
        val contactIds = ArrayList<String>()
        context.contentResolver.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID),
            ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + " = ?",
            arrayOf(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, groupId.toString()), null
        )?.use { c -> while (c.moveToNext()) contactIds.add(c.getLong(0).toString()) }
        val numbers = ArrayList<String>()
        for (contactId in contactIds) {
            context.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", arrayOf(contactId),
                ContactsContract.CommonDataKinds.Phone.IS_PRIMARY + " DESC"
            )?.use { c -> if (c.moveToFirst()) c.getString(0)?.let { numbers.add(it) } }
        }
        return numbers
    }

    /**
     * Each number of the comma separated participants with its stored contact; a number that has
     * none gets a contact named after the phone's contacts, or after the number itself.
     */
    @JvmStatic
    fun getMessageFromMapping(participants: String, contacts: List<Contact>, db: DataSource, context: Context): Map<String, Contact> {
        val byMatcher = contacts.associateBy { it.idMatcher }
        val map = LinkedHashMap<String, Contact>()
        // Splits on commas, trims, and drops empty parts; "a, ,b" gives two numbers.
        for (number in participants.split(",").map { it.trim() }.filter { it.isNotEmpty() }) {
            val matcher = SmsMmsUtils.createIdMatcher(number)
            // Matching by matcher finds the stored contact even when the number is formatted
            // differently; the map key stays the number as written in participants.
            map[number] = byMatcher[matcher] ?: Contact().apply {
                phoneNumber = number
                idMatcher = matcher
                // When the lookup gives no name, the number itself becomes the name.
                name = db.isContact(number, context) ?: number
            }
        }
        return map
    }

    /** Each name of a thread title ("Ann, Bob") with the stored contact of that name, where there is one. */
    @JvmStatic
    fun getMessageFromMappingByTitle(title: String, contacts: List<Contact>): Map<String, Contact> {
        // With two contacts of the same name, associateBy keeps the later one.
        val byName = contacts.associateBy { it.name }
        val map = LinkedHashMap<String, Contact>()
        // Splits only on ", " exactly; names with no contact are left out, so the map can have
        // fewer entries than the title has names.
        for (name in title.split(", ").map { it.trim() }.filter { it.isNotEmpty() }) {
            byName[name]?.let { map[name] = it }
        }
        return map
    }
}
