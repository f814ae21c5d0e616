/*
 * Lets the user pick message recipients in a chip text field and then opens a conversation with
 * them. Typed text drives a contacts loader: the last comma-separated token becomes
 * `cursorFilter`, `setQueryFilter` restarts the loader, `onCreateLoader` builds a phone query from
 * it, and `onLoadFinished` hands the cursor to the members adapter. `onCreate` first reads member
 * rows from `MeiUserContentProvider` into a set for that adapter. `onViewCreated` wires the
 * watchers, theme listeners, loader and keyboard, and `onDestroyView` releases them in reverse.
 * The FAB commits pending text, turns the chips into normalized addresses through
 * `getRecipientAddresses` and starts `MessageListActivity`.
 */
package com.zenrilor.messaging.ui.contacts_list

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.telephony.PhoneNumberUtils
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import androidx.recyclerview.widget.LinearLayoutManager

import com.android.ex.chips.recipientchip.DrawableRecipientChip
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.snackbar.Snackbar
import com.zenrilor.MessagingApp
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.databinding.FragmentContactListBinding
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.DialogHelper
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.common.SafeCursorLoader
import com.zenrilor.messaging.common.utils.KeyboardUtils
import com.zenrilor.messaging.data.Contact
import com.zenrilor.messaging.data.ContactHelper
import com.zenrilor.messaging.database.MeiUserContentProvider
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.RecipientProvider
import com.zenrilor.messaging.ui.base.CAFragment
import com.zenrilor.messaging.ui.base.RecyclerCursorAdapter
import com.zenrilor.messaging.ui.createmessage.CreateMessageActivity
import com.zenrilor.messaging.ui.meimembers.MeiMembersAdapter
import com.zenrilor.messaging.ui.meimembers.MeiMembersViewHolder
import com.zenrilor.messaging.ui.messagelist.MessageListActivity
import com.zenrilor.messaging.ui.views.MAEmojiEditText
import com.zenrilor.messaging.utils.Permissions
import com.zenrilor.messaging.utils.Utils

import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

/**
 * Serves as loader callbacks for the phone cursor, as click listener for both the list rows and
 * the autocomplete dropdown, and as the `RecipientProvider` whose addresses the FAB sends.
 */
class ContactListFragment : CAFragment(R.layout.fragment_contact_list), LoaderManager.LoaderCallbacks<Cursor>,
    RecyclerCursorAdapter.ItemClickListener<Contact>, AdapterView.OnItemClickListener,
    RecipientProvider {
    /**
     * Nullable because `onDestroyView` drops it and `onViewCreated` rebuilds it from
     * `meiRecipients`.
     */
    private var meiMembersAdapter: MeiMembersAdapter? = null
    /**
     * Formatted values collected in `onCreate`, kept so a recreated view can build an adapter from
     * the same set.
     */
    private var meiRecipients: HashSet<String> = HashSet()
    private var mLayoutManager: LinearLayoutManager? = null
    /**
     * When nonzero, the next load scrolls to this row, clamped to the cursor size, and then resets
     * it to 0.
     */
    private var mPosition = 0

    private var _binding: FragmentContactListBinding? = null
    /**
     * Valid only between `onViewCreated` and `onDestroyView`; reading it outside that window
     * throws.
     */
    private val binding get() = _binding!!
    private var permissions: Permissions? = null
    /**
     * Cached reference to `binding.threadName`, used by both `onItemClick` methods, which return
     * early if it is null.
     */
    private var threadName: MAEmojiEditText? = null

    /**
     * Each call replaces the filter and restarts the loader. Before `onViewCreated` sets
     * `permissions`, or without contacts permission, only the filter is stored.
     */
    fun setQueryFilter(filter: String) {
        cursorFilter = filter
        initLoaderManager()
    }

    /**
     * An empty string selects the unfiltered `Phone.CONTENT_URI` in `onCreateLoader`.
     */
    private var cursorFilter: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fill a temporary set with numbers from the Mei users
        val recipients: HashSet<String> = HashSet()
        // The loop below reads columns by index: 1 is `userID` and 2 is `name`, so this order must
        // stay.
        val projection = arrayOf(
            "_id",
            "userID",
            "name"
        )
        // Rows with `userID` -1 are excluded through `cursorSelection` and sorted by name. A null
        // cursor leaves the set empty.
        val cursor = requireContext().contentResolver.query(
            MeiUserContentProvider.CONTENT_URI, projection, cursorSelection, null, "name ASC"
        )

        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Repeats the -1 check and skips null names. The `name` column is passed through
                // `Utils.getFormattedPhoneNumber`, and duplicates collapse in the HashSet.
                if (cursor.getLong(1) != -1L && cursor.getString(2) != null) {
                    recipients.add(Utils.getFormattedPhoneNumber(cursor.getString(2), mContext))
                }
            } while (cursor.moveToNext())
        }
        // Closed once iteration ends, so no cursor stays open past `onCreate`.
        cursor?.close()

        // Initialise adapter list
        meiRecipients = recipients
        // Built here so the adapter exists before any view. `onViewCreated` only rebuilds it when
        // `onDestroyView` has released it.
        meiMembersAdapter = MeiMembersAdapter(mContext, recipients)
        meiMembersAdapter!!.setItemClickListener(this)

        // Set up RecyclerView
        mLayoutManager = LinearLayoutManager(mContext)
        setHasOptionsMenu(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _binding = FragmentContactListBinding.bind(view)
        // Shadows the property so the listeners below keep using this view's binding instance.
        val binding = this.binding
        // The adapter and layout manager are released with the view, so a recreated view builds
        // them again.
        if (meiMembersAdapter == null) {
            meiMembersAdapter = MeiMembersAdapter(mContext, meiRecipients)
            meiMembersAdapter!!.setItemClickListener(this)
        }
        if (mLayoutManager == null) mLayoutManager = LinearLayoutManager(mContext)
        threadName = binding.threadName
        binding.composeMembers.setOnItemClickListener(this)
        // Recomputes the loader filter on every edit, turns a typed phone number followed by a
        // space into a chip, and updates thread-name visibility.
        binding.composeMembers.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(filter: CharSequence, start: Int, before: Int, count: Int) {
                // Only the segment after the last comma matters. For "Ann, Bo" the split gives
                // ["Ann", " Bo"], and " Bo" becomes the filter "Bo".
                val filters = binding.composeMembers.getText().toString().split(",").toTypedArray()
                var latest = filters[filters.size - 1]
                // Text ending in a comma leaves an empty token, which clears the filter and lists
                // all phones.
                if (latest.isEmpty()) {
                    setQueryFilter("")
                } else {
                    // Only one leading space is removed, so "  Bo" filters on " Bo".
                    if (latest.startsWith(" ")) {
                        latest = latest.substring(1)
                        setQueryFilter(latest)
                    } else {
                        setQueryFilter(latest)
                    }
                }
                // For "555123 x", the first word "555123" passes `isGlobalPhoneNumber` and is
                // submitted through `addRecipient` as a chip.
                if (latest.contains(" ")) {
                    if (latest.split(" ").toTypedArray().isNotEmpty()) {
                        val firstWord = latest.split(" ").toTypedArray()[0]
                        if (PhoneNumberUtils.isGlobalPhoneNumber(firstWord)) {
                            binding.composeMembers.clearComposingText()
                            addRecipient(firstWord)
                        }
                    }
                }

                // Show Mei Thread appbar thread name input row if recipients > 1
                if (binding.composeMembers.getRecipients().size > 1) {
                    // The thread name only applies to group messages, so it is visible only with
                    // two or more chips.
                    binding.threadName.setVisibility(View.VISIBLE)
                } else {
                    binding.threadName.setVisibility(View.GONE)
                }
            }

            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        })

        // Initialize the permissions request
        permissions = Permissions(WeakReference<Activity?>(getActivity()))
        // Both branches attach the same layout manager and adapter. Only the granted branch starts
        // the loader and may show the consent dialog.
        if (permissions!!.hasPermissionsToReadContacts()) {
            binding.emptyStateIcon.setColorFilter(resources.getColor(R.color.theme_light_text_primary))

            // Set up RecyclerView
            binding.contactsRecyclerView.setHasFixedSize(true)
            binding.contactsRecyclerView.setLayoutManager(mLayoutManager)
            binding.contactsRecyclerView.setAdapter(meiMembersAdapter)
            initLoaderManager()

            /**
             * Show the dialog asking for user consent to sync contacts
             */
            if (CAPreferences.getBoolean(CAPreference.SHOW_CONTACTS_SYNC_CONSENT)
                && CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)
                && !CAPreferences.getBoolean(CAPreference.DONT_SHOW_AGAIN_CONTACTS_SYNC_CONSENT)
            ) {
                // Shown only when the consent flag is set, the user is logged in, and "don't show
                // again" was not chosen.
                mContext?.let { DialogHelper.showContactSyncConsent(it) }
            }
        } else {
            binding.emptyStateIcon.setColorFilter(resources.getColor(R.color.theme_light_text_primary))
            // Without permission the loader never runs, so the empty state explains why the list
            // is blank.
            binding.emptyStateText.text = getString(R.string.read_contacts_permission)

            // Set up RecyclerView
            binding.contactsRecyclerView.setHasFixedSize(true)
            binding.contactsRecyclerView.setLayoutManager(mLayoutManager)
            binding.contactsRecyclerView.setAdapter(meiMembersAdapter)
            binding.emptyState.setVisibility(View.VISIBLE)
        }

        // Live color switching
        LiveViewManager.registerView(
            CAPreference.THEME, this
        ) { key: String? ->
            binding.fab.setBackground(
                ThemeManager.getPressedColorRippleDrawable()
            )
        }

        // Live background update
        LiveViewManager.registerView(
            CAPreference.BACKGROUND, this
        ) { key: String? ->
            binding.root.setBackgroundColor(ThemeManager.getBackgroundColor())
            // Both live listeners are registered against this fragment and removed in
            // `onDestroyView`. They act through the captured binding.
            binding.emptyStateIcon.setColorFilter(ThemeManager.getTextOnBackgroundPrimary())
        }

        // Handle FAB
        binding.fab.setOnClickListener(View.OnClickListener { v: View? ->
            if (permissions?.hasPermissionsToReadSMS() == false) {
                // Without SMS read permission, the FAB only offers the permission snackbar and
                // stops.
                askGrantSMSPermissions()
                return@OnClickListener
            }

            /**
             * Force update recipient
             */
            binding.composeMembers.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0))
            // Sending both a down and an up event completes one Enter press, so pending typed text
            // can be committed as a chip before the count below.
            binding.composeMembers.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0))
            // With no chips at all, the user is asked to select a contact and nothing is launched.
            if (binding.composeMembers.getRecipients().size == 0) {
                Toast.makeText(mContext, getString(R.string.select_one_contact), Toast.LENGTH_SHORT).show()
                return@OnClickListener
            } else {
                // The first non-empty address launches the conversation with the whole array. If
                // every entry is null or empty, the loop falls through to the invalid-recipients
                // toast.
                for (recipientName in recipientAddresses) {
                    if (recipientName != null && recipientName.length > 0) {
                        val intent = Intent(mContext, MessageListActivity::class.java)
                        intent.putExtra("addresses", recipientAddresses)
                        // `thread_name` is sent only for more than one address, a visible field
                        // and non-empty text.
                        if (recipientAddresses.size > 1) {
                            if (binding.threadName.getVisibility() == View.VISIBLE) {
                                if (binding.threadName.getText().toString().length > 0) {
                                    intent.putExtra(
                                        "thread_name", binding.threadName.getText()
                                            .toString()
                                    )
                                }
                            }
                        }
                        // `from_legacy` is true while the database is not marked as synced.
                        intent.putExtra(
                            "from_legacy",
                            !CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)
                        )
                        startActivity(intent)
                        // Finishing the host and passing 0, 0 to `overridePendingTransition`
                        // replaces this screen without a transition animation.
                        mContext?.finish()
                        mContext?.overridePendingTransition(0, 0)
                        return@OnClickListener
                    }
                }
            }
            Toast.makeText(mContext, getString(R.string.recipients_are_invalid), Toast.LENGTH_SHORT).show()
        })


        // Show keyboard
        Handler(Looper.getMainLooper()).postDelayed({
            // Posted 1000 ms later; the runnable captures this view's binding.
            KeyboardUtils.showAndFocus(
                mContext,
                binding.composeMembers
            )
        }, 1000)
        // Deferred until the chip field is laid out. The listener removes itself, so intent
        // recipients are added only once per view.
        binding.composeMembers.getViewTreeObserver().addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Only the first layout event is needed
                binding.composeMembers.getViewTreeObserver().removeOnGlobalLayoutListener(this)
                addIntentRecipients()

                // Show Mei Thread appbar thread name input row if recipients > 1
                if (binding.composeMembers.getRecipients().size > 1) {
                    binding.threadName.setVisibility(View.VISIBLE);
                } else {
                    binding.threadName.setVisibility(View.GONE);
                }
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Remove update listener
        try {
            // Each visible `MeiMembersViewHolder` is cast to `Contact.UpdateListener` and
            // unregistered. Any exception, including a failed cast, is swallowed so teardown
            // continues.
            for (i in 0 until binding.contactsRecyclerView.getChildCount()) {
                val nextChild = binding.contactsRecyclerView.getChildAt(i)
                val holder = binding.contactsRecyclerView.getChildViewHolder(nextChild)
                if (holder is MeiMembersViewHolder) {
                    Contact.removeListener(holder as Contact.UpdateListener)
                }
            }
        } catch (ignored: Exception) {
        }

        // Remove live color switching
        LiveViewManager.unRegisterView(CAPreference.THEME, this);

        // Remove live background update
        LiveViewManager.unRegisterView(CAPreference.BACKGROUND, this);
        // The layout manager and adapter are released together; `onViewCreated` recreates both
        // when they are null.
        mLayoutManager = null
        if (meiMembersAdapter != null) {
            meiMembersAdapter!!.setItemClickListener(null)
        }
        meiMembersAdapter = null
        // Detached before `_binding` is cleared, because `binding` throws once it is null.
        binding.contactsRecyclerView.setAdapter(null)
        _binding = null
    }

    /**
     * `restartLoader` discards any loader with this id and calls `onCreateLoader` again, so each
     * filter change starts a fresh query.
     */
    private fun initLoaderManager() {
        if (permissions != null) {
            if (permissions!!.hasPermissionsToReadContacts()) {
                LoaderManager.getInstance(this)
                    .restartLoader<Cursor>(CONTACTS_LOADER_ID, null, this)
            }
        }
    }

    // Contacts loader
    override fun onCreateLoader(id: Int, bundle: Bundle?): Loader<Cursor> {
        // One row per phone number, so a contact with two numbers yields two rows.
        val projectionPhone = arrayOf(
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER
        )
        if (id == CONTACTS_LOADER_ID) {
            // The filter is URI-encoded and appended as a path segment, so "Bo" queries
            // `CONTENT_FILTER_URI` with "/Bo" appended.
            val baseUri =
                if (cursorFilter.isEmpty()) ContactsContract.CommonDataKinds.Phone.CONTENT_URI else Uri.withAppendedPath(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
                    Uri.encode(cursorFilter)
                )
            return SafeCursorLoader(
                requireContext(), baseUri,
                projectionPhone, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC"
            )
        }
        // Any other id gets a loader built from the context alone.
        return SafeCursorLoader(requireContext())
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        if (loader.id == CONTACTS_LOADER_ID) {
            if (meiMembersAdapter != null) {
                // Swaps in the new cursor whenever the adapter exists.
                meiMembersAdapter?.changeCursor(data)
                if (mPosition != 0) {
                    // Clamped to the last row: with `mPosition` 10 and 4 rows it scrolls to 3; a
                    // null cursor gives 0.
                    binding.contactsRecyclerView.scrollToPosition(
                        Math.min(mPosition, data?.count?.minus(1) ?: 0)
                    )
                    mPosition = 0 // Only need to align the first time it loads
                }
            }

            // Show no contacts state if contacts < 1
            if (data == null || data.count <= 0) {
                // An empty result switches the empty-state text from the permission message to the
                // no-contacts hint and reattaches the list.
                binding.emptyStateIcon.setColorFilter(resources.getColor(R.color.theme_light_text_primary))
                binding.emptyStateText.text = getString(R.string.hint_no_contacts)
                binding.contactsRecyclerView.setHasFixedSize(true)
                binding.contactsRecyclerView.setLayoutManager(mLayoutManager)
                binding.contactsRecyclerView.setAdapter(meiMembersAdapter)
            }
            // Visible for a null cursor or zero rows, hidden otherwise.
            binding.emptyState.setVisibility(
                if (data != null && data.count > 0) View.GONE else View.VISIBLE
            )
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        if (null == meiMembersAdapter) return
        // Drops the adapter's cursor so no row reads from a reset loader; nothing happens once the
        // adapter is released.
        if (loader.id == CONTACTS_LOADER_ID) meiMembersAdapter!!.changeCursor(null)
    }

    /**
     * In multi-select mode a tap toggles selection by recipient id. Otherwise it adds the contact
     * as a chip.
     */
    override fun onItemClick(contact: Contact?, view: View?) {
        if (meiMembersAdapter != null && meiMembersAdapter!!.isInMultiSelectMode()) {
            contact?.getRecipientId()
                ?.let { meiMembersAdapter!!.toggleSelection(it, contact) }
        } else {
            binding.composeMembers.clearComposingText()
            // Photo URI for the chip; it is null when `mContext` is null.
            val mAvatarUri = mContext?.let { ContactHelper.getPhotoUri(it, contact?.uri) }

            // Avoid duplicates in the recipient list
            val recipientChips: Array<DrawableRecipientChip> = binding.composeMembers.getRecipients()

            // Item already in list
            var inList = false
            for (recipient in recipientChips) {
                // Exact string equality, so the same number stored in two formats, such as "+1
                // 555" and "555", can still give two chips.
                if (recipient.getEntry().getDestination() == contact?.number) inList = true
            }
            if (!inList) binding.composeMembers.submitItem(contact?.name, contact?.number, mAvatarUri)
        }

        // Show Mei Thread appbar thread name input row if recipients > 1
        if (binding.composeMembers.getRecipients().size > 1) {
            // Returns before touching visibility if the field was never cached.
            if (threadName == null) return;
            threadName!!.setVisibility(View.VISIBLE);
        } else {
            if (threadName == null) return;
            threadName!!.setVisibility(View.GONE);
        }
    }

    override fun onItemLongClick(contact: Contact?, view: View?) {}

    /**
     * Called when an AutoCompleteTextView item is clicked
     */
    override fun onItemClick(
        parent: AdapterView<*>?,
        view: View,
        position: Int,
        id: Long
    ) {
        // Ignores positions outside the dropdown adapter's range.
        if (position < 0 || position >= binding.composeMembers.getAdapter().getCount()) return
        val destination = binding.composeMembers.getAdapter().getItem(position).destination

        // Look for the destination among the Mei members
        var i = 0
        // Counts the adapter's rows, or 0 without an adapter, which sends every pick to the invite
        // branch.
        val c = if (meiMembersAdapter != null) meiMembersAdapter!!.getItemCount() else 0
        while (i < c) {
            val userNumber = meiMembersAdapter?.getItem(i)?.number

            // `PhoneNumberUtils.compare` matches loosely across formats. On a match the click is
            // forwarded to the chip field, which makes the chip, and `break` leaves `i` below `c`.
            if (PhoneNumberUtils.compare(destination, userNumber)) {
                binding.composeMembers.onItemClick(parent, view, position, id)
                break
            }
            i++
        }
        // Not a Mei user, show invite
        if (i == c) {
            // Reached when the loop ran to the end with no match, including when `c` is 0. An
            // invite dialog is offered instead of a chip.
            var inviteDialog: AlertDialog? = null
            val inviteContactMeiUserBuilder = mContext?.let { AlertDialog.Builder(it) }
            inviteContactMeiUserBuilder?.setTitle(mContext?.getString(R.string.invite_contact_mei))
            inviteContactMeiUserBuilder?.setMessage(mContext?.getString(R.string.invite_contact_mei_info))
            // Null listeners are placeholders; the show listener installs the real handlers so
            // button clicks run custom code.
            inviteContactMeiUserBuilder?.setPositiveButton(R.string.invite, null)
            inviteContactMeiUserBuilder?.setNegativeButton(R.string.action_back, null)
            inviteDialog = inviteContactMeiUserBuilder?.create()
            // Not cancelable, so only its buttons close it.
            inviteDialog?.setCancelable(false)
            inviteDialog?.setOnShowListener { newDialog ->
                val okButton = inviteDialog!!.getButton(DialogInterface.BUTTON_POSITIVE)
                okButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.white_pure))
                okButton.setOnClickListener {
                    // Opens the composer with the referral text as `sms_body` and the picked
                    // destination as `sms_recipient`.
                    val sendSMSIntent = Intent(mContext, CreateMessageActivity::class.java)
                    sendSMSIntent.putExtra(
                        "sms_body",
                        getString(R.string.refer_friend_prefilled)
                    )
                    sendSMSIntent.putExtra("sms_recipient", destination)
                    startActivity(sendSMSIntent)
                    newDialog.dismiss()
                }
                val neutralButton = inviteDialog!!.getButton(DialogInterface.BUTTON_NEGATIVE)
                neutralButton.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.grey_light_mega_ultra
                    )
                )
                neutralButton.setOnClickListener { newDialog.dismiss() }
            }
            // Shown only if a context exists, the host is not finishing, and the dialog is not
            // already visible.
            if (mContext != null) {
                if (!mContext!!.isFinishing) {
                    if (inviteDialog != null) {
                        if (!inviteDialog.isShowing) {
                            inviteDialog.show()
                        }
                    }
                }
            }
        }

        // Show Mei Thread appbar thread name input row if recipients > 1
        if (binding.composeMembers.getRecipients().size > 1) {
            if (threadName == null) return;
            threadName!!.setVisibility(View.VISIBLE);
        } else {
            if (threadName == null) return;
            threadName!!.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the addresses of the selected recipients without separators
     */
    override fun getRecipientAddresses(): Array<String?> {
        // One slot per chip, in chip order. The FAB passes this array as the `addresses` extra.
        val selectedRecipients: Array<DrawableRecipientChip> = binding.composeMembers.getRecipients()
        val recipients = arrayOfNulls<String>(selectedRecipients.size)
        var i = 0
        val c = selectedRecipients.size
        while (i < c) {
            val recipient = selectedRecipients[i].entry.destination
            // A global-looking number is formatted with the device country code and then stripped
            // of separators. Other text is only stripped, so "555-0100" becomes "5550100".
            if (PhoneNumberUtils.isGlobalPhoneNumber(recipient)) {
                recipients[i] = PhoneNumberUtils.stripSeparators(
                    com.zenrilor.messaging.utils.PhoneNumberUtils.formatNumber(
                        recipient,
                        MessagingApp.getApplication().getDeviceCountryCode()
                    )
                )
            } else {
                recipients[i] = PhoneNumberUtils.stripSeparators(recipient)
            }
            i++
        }
        return recipients
    }

    fun addIntentRecipients() {
        // Reads the `recipients` array that `newInstance` stores; without it, nothing is added.
        val intentRecipients = arguments?.getStringArray("recipients")
        if (intentRecipients != null) for (recipient in intentRecipients) addRecipient(recipient)
    }

    fun addRecipient(address: String) {
        // Looks up the contact by the separator-free address, but the chip keeps the address as
        // given for its destination.
        val contact = Contact.get(PhoneNumberUtils.stripSeparators(address), false, true)
        val mAvatarUri = mContext?.let { ContactHelper.getPhotoUri(it, contact.uri) }
        binding.composeMembers.submitItem(contact.name, address, mAvatarUri)
    }

    /**
     * Allow for background switching
     */
    override fun bindBackground() {
        // Without a view there is nothing to style.
        if (view == null) return
        val backgroundUri = ThemeManager.getBackgroundUri()
        val requestOptions = RequestOptions().diskCacheStrategy(
            DiskCacheStrategy.NONE
        )
        // A null or `Uri.EMPTY` background means a plain theme color on the root. Otherwise Glide
        // loads the image without disk caching.
        if (backgroundUri == null || backgroundUri === Uri.EMPTY) {
            if (requireView() != null) {
                requireView().background = null
                requireView().setBackgroundColor(ThemeManager.getBackgroundColor())
            }
        } else {
            Glide.with(requireContext()).asBitmap().load(backgroundUri).apply(requestOptions)
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        // Skips results that arrive after the UI is gone.
                        if (!isUiAlive) return
                        val bitmapDrawable: Drawable = BitmapDrawable(requireContext().getResources(), resource)
                        // 65 on Drawable's 0–255 alpha scale keeps the image faint behind the
                        // list.
                        bitmapDrawable.alpha = 65
                        try {
                            binding.contactsRecyclerView.setBackground(bitmapDrawable)
                        } catch (e: NullPointerException) {
                            e.printStackTrace()
                        }
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {}
                    // On failure the root falls back to the plain theme color.
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        if (!isUiAlive) return
                        if (view != null) {
                            requireView().background = null
                        }
                        if (view != null) {
                            requireView().setBackgroundColor(ThemeManager.getBackgroundColor())
                        }
                        super.onLoadFailed(errorDrawable)
                    }
                })
        }
    }

    private fun askGrantSMSPermissions() {
        // Stays for five seconds; its action asks for permissions through
        // `requestLoginPermission`.
        Snackbar.make(
            binding.fab,
            R.string.read_sms_permission,
            TimeUnit.SECONDS.toMillis(5).toInt()
        )
            .setAction(
                requireContext().getString(R.string.mGrantPermissions)
            ) { v: View? -> permissions?.requestLoginPermission(mContext) }
            .show()
    }

    companion object {
        val TAG: String = ContactListFragment::class.java.simpleName
        private const val CONTACTS_LOADER_ID = 2
        /**
         * Packs the list type and any preset recipients into the arguments. The recipients are
         * later chipped by `addIntentRecipients`.
         */
        fun newInstance(typeContactList: Int, recipients: Array<String?>?): ContactListFragment {
            val bundle = Bundle()
            bundle.putInt("fragment_type", typeContactList)
            if (recipients != null) bundle.putStringArray("recipients", recipients)
            val contactListFragment = ContactListFragment()
            contactListFragment.setArguments(bundle)
            return contactListFragment
        }

        /**
         * Same member filter that `onCreate` uses to skip rows whose `userID` is -1.
         */
        val cursorSelection: String
            get() = "userID != -1"

        val CREATE_MESSAGE = 1
    }

}
