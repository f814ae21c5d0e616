/*
 * Shows a grid of media in one of three modes, chosen once in onCreate: media messages from all
 * conversations (up to 200), media of one conversation, or files in a directory listed through
 * GalleryViewModel when the conversation lookup returns null. Taps either toggle a selection or
 * open the item in FullscreenViewer or an external app chooser, and a drag start enters select
 * mode. The selectIsActive flag drives the menu title, the back button and the delete prompt, and
 * each change to it is followed by invalidateOptionsMenu so onCreateOptionsMenu rebuilds the
 * toolbar. Deleting removes messages through DataSource and posts sticky update events carrying
 * the conversation id.
 */
package com.zenrilor.messaging.ui.gallery

import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import com.afollestad.dragselectrecyclerview.DragSelectRecyclerView
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.messaging.common.ImageUtils
import com.zenrilor.messaging.crushh.events.UpdateConversationListEvent
import com.zenrilor.messaging.crushh.events.UpdateMessageListEvent
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.database.MimeType
import com.zenrilor.messaging.ui.activities.FullscreenViewer
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.dialog.CADialog
import com.zenrilor.messaging.utils.Console
import com.zenrilor.messaging.utils.getDirectory
import com.zenrilor.messaging.utils.getFilesFromGallery
import java.io.File
import org.greenrobot.eventbus.EventBus

/**
 * MediaGridAdapter is built with this activity as its MediaSelectedListener, so tap and drag
 * callbacks from the grid arrive in onSelected and onStartDrag.
 */
class GalleryActivity : CACompatActivity(), MediaSelectedListener {
    private var recyclerView: DragSelectRecyclerView? = null
    private var adapter: MediaGridAdapter? = null
    /**
     * Set only in the directory-files mode, while adapter is set only in the two message modes, so
     * after onCreate exactly one of them is non-null and the menu handlers use null-safe calls to
     * act on whichever mode is live.
     */
    private var pAdapter: GalleryAdapter? = null
    private var mToolbar: Toolbar? = null
    private var selectIsActive: Boolean = false
    private var conversationTitle = "Gallery"
    /**
     * Stays -1 when no conversation id extra was supplied, and is passed unchanged in the update
     * events posted after a deletion.
     */
    private var mConversationId: Long = -1

    companion object {
        val EXTRA_CONVERSATION_ID = "conversation_id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery)

        recyclerView = findViewById<View>(R.id.recycler_view) as DragSelectRecyclerView
        mToolbar = findViewById(R.id.toolbar)

        setSupportActionBar(mToolbar)

        // A missing extra gives -1, which selects the all-media branch below.
        var conversationId = intent.getLongExtra(EXTRA_CONVERSATION_ID, -1)
        mConversationId = conversationId

        if (conversationId == -1L) {
            // The lazy value is read right below, so the query still runs during onCreate.
            val messages = lazy { DataSource.getAllMediaMessagesList(this, 200) }
            conversationTitle = getString(R.string.gallery)
            title = conversationTitle

            adapter = MediaGridAdapter(messages.value, this)

            recyclerView?.apply {
                layoutManager = GridLayoutManager(
                        this@GalleryActivity, this@GalleryActivity.resources.getInteger(R.integer.images_column_count))
                adapter = this@GalleryActivity.adapter!!
            }
        }
        else {
            val conversation = lazy { DataSource.getConversation(this, conversationId) }
            // Depends on conversation.value and is read only inside the non-null branch, so its !!
            // is never reached when the conversation lookup returns null.
            val messages = lazy { DataSource.getMediaMessages(this, conversation.value!!.id) }

            if (conversation.value != null) {
                // Kept separately from the activity title because onCreateOptionsMenu rebuilds the
                // title from it whenever select mode ends.
                conversationTitle = conversation.value!!.title.toString()
                title = String.format(getString(R.string.conversation_gallery), conversation.value!!.title)

                adapter = MediaGridAdapter(messages.value, this)
                conversationId = conversation.value!!.id

                recyclerView?.apply {
                    layoutManager = GridLayoutManager(
                            this@GalleryActivity, this@GalleryActivity.resources.getInteger(R.integer.images_column_count))
                    adapter = this@GalleryActivity.adapter!!
                }
            }
            else {
                // A conversation id was given but no conversation was found, so the screen falls
                // back to listing files from the directory named by the "gallery_dir" extra.
                val viewModel = ViewModelProvider(this).get(GalleryViewModel::class.java)
                val listOfFiles =
                        viewModel.listOfFiles
                val galleryDir = intent.getStringExtra(
                        "gallery_dir") ?: ""
                val dir = getDirectory(galleryDir).absolutePath
                // The file list is stored in the view model's listOfFiles, and the GalleryAdapter
                // is built from that same holder.
                listOfFiles.value =
                        getFilesFromGallery(dir)
                val galleryViewModel = viewModel
                val adapter =
                        GalleryAdapter(
                                this, galleryViewModel.listOfFiles)
                recyclerView!!.setHasFixedSize(true)
                title = "Gallery"
                // This mode uses a fixed four columns, while the message modes read
                // images_column_count from resources.
                val layoutManager = GridLayoutManager(applicationContext, 4)
                recyclerView!!.layoutManager = layoutManager
                recyclerView!!.adapter = adapter
                pAdapter = adapter
            }
        }

        this.showBackButton(true)
        this.showTokenBalance(false, false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            // In file mode pAdapter shares its own selection when its selectMode is on;
            // shareSelected then reads the selection from adapter, which is null in that mode, so
            // no second share intent is built there.
            R.id.gallery_share -> {
                pAdapter?.let {
                    if (it.selectMode)
                        it.shareSelected(this)
                }
                shareSelected()
            }
            R.id.gallery_delete -> {
                // The delete prompt for messages appears only in select mode, and nothing is
                // deleted until the positive button runs deleteSelected.
                if (selectIsActive) {
                    CADialog().setContext(this).setMessage(
                            String.format("Do you want to delete these media messages?", adapter?.messages?.filter { s->s.selected }?.size.toString()))
                            .setPositiveButton(R.string.confirm) {
                                deleteSelected()
                            }
                            .setNegativeButton(R.string.no) {
                            }.show()
                }
                // File-mode counterpart: deletion goes through pAdapter and only while its own
                // selectMode is on.
                pAdapter?.let {
                    if (it.selectMode) {
                        CADialog().setContext(this).setMessage("Do you want to delete these files?")
                                .setPositiveButton(R.string.confirm) {
                                    pAdapter!!.deleteSelected()
                                }
                                .setNegativeButton(R.string.no) {
                                }.show()
                    }
                }
            }
        }
        // Every item, including share and delete, still reaches the superclass handler.
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The menu items are inflated only while selecting; otherwise the menu stays empty and the
        // title returns to the gallery title. With three selected messages,
        // title_conversations_selected is filled with "3".
        val title =
            if (selectIsActive) {
                menuInflater.inflate(R.menu.gallery_menu, menu)
                getString(
                    R.string.title_conversations_selected,
                    adapter?.messages?.filter { it.selected }?.size.toString()
                )
            } else {
                String.format(getString(R.string.conversation_gallery), conversationTitle)
            }

        this.title = title
        // pAdapter is handed the menu on every rebuild.
        pAdapter?.setPMenu(menu)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Icons are tinted each time the menu is prepared, so items inflated on a rebuild also get
        // the theme's text-on-primary color.
        colorMenuIcons(menu, ThemeManager.getTextOnColorPrimary())
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Applies an SRC_ATOP tint to the toolbar navigation icon and to each menu item that has an
     * icon; items without icons are skipped, and a null menu tints only the navigation icon.
     */
    override fun colorMenuIcons(menu: Menu?, color: Int) {
        mToolbar?.navigationIcon?.let { navIcon ->
            navIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            mToolbar?.navigationIcon = navIcon
        }

        menu?.let {
            val size = it.size()
            for (i in 0 until size) {
                val item = it.getItem(i)
                item.icon?.let { icon ->
                    icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
                    item.icon = icon
                }
            }
        }
    }

    override fun onBackPressed() {
        // While selecting, Back clears the selection and stays on the screen instead of closing
        // it.
        if (selectIsActive) {
            destroyActionMode()
        } else {
            super.onBackPressed()
        }
    }

    override fun onRestart() {
        super.onRestart()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onSelected(messageList: List<MediaMessage>, selectedPosition: Int) {
        // In select mode a tap flips the selection at that position; if no item is selected
        // afterwards, select mode ends. For example, tapping the only selected item clears it and
        // triggers activateSelectMode(false).
        if (selectIsActive) {
            adapter?.let { a ->
                a.setSelected(selectedPosition, !messageList[selectedPosition].selected)
            }

            if (messageList.none { it.selected }) {
                this.activateSelectMode(false)
            }

            this.invalidateOptionsMenu()
        } else {
            val uri = Uri.parse(messageList[selectedPosition].message.data)
            val mimeType = messageList[selectedPosition].message.mimeType
            // Outside select mode the MIME prefix picks the target: image/ and video/ open
            // FullscreenViewer with the data and type, while audio/, vCard, a null MIME type and
            // any other type go to openWithExternalApp.
            when {
                uri != null && mimeType != null && mimeType.startsWith("image/") -> {
                    val intent =
                            Intent(this@GalleryActivity, FullscreenViewer::class.java).apply {
                                setDataAndType(
                                    Uri.parse(messageList[selectedPosition].message.data),
                                    messageList[selectedPosition].message.mimeType
                                )
                            }
                    startActivity(intent)
                }
                uri != null && mimeType != null && mimeType.startsWith("audio/") -> {
                    openWithExternalApp(uri)
                }
                uri != null && mimeType != null && mimeType.startsWith("video/") -> {
                    val intent =
                            Intent(this@GalleryActivity, FullscreenViewer::class.java).apply {
                                setDataAndType(
                                    Uri.parse(messageList[selectedPosition].message.data),
                                    messageList[selectedPosition].message.mimeType
                                )
                            }
                    startActivity(intent)
                }
                uri != null && mimeType != null && MimeType.isVcard(mimeType) -> {
                    openWithExternalApp(uri)
                }
                else -> {
                    openWithExternalApp(uri)
                }
            }
        }
    }

    /**
     * Shows error_file_not_found when the uri is null or its file conversion yields null or
     * Uri.EMPTY, and no_activity_found when no app resolves the ACTION_VIEW intent.
     */
    private fun openWithExternalApp(uri: Uri?) {
        // file:// URIs are converted to content URIs so other apps can read them
        var newUri = uri
        if (uri != null && uri.scheme == "file") {
            val path = uri.path
            newUri = if (path != null) {
                ImageUtils.createContentUri(this@GalleryActivity, File(path))
            } else {
                null
            }
            if (newUri == Uri.EMPTY) {
                newUri = null
            }
        }

        newUri?.let {
            val myIntent =
                    Intent(Intent.ACTION_VIEW, newUri).also { intent ->
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
            val chooser = Intent.createChooser(myIntent, "Select an App")
            // The plain view intent is resolved rather than the chooser, so the toast appears when
            // no app can view the item.
            if (myIntent.resolveActivity(this@GalleryActivity.packageManager) != null) {
                startActivity(chooser)
            } else {
                Console.toastThemed(getString(R.string.no_activity_found), true, 1)
            }
        } ?: run {
            Console.toastThemed(getString(R.string.error_file_not_found), true, 1)
        }
    }

    /**
     * A drag start turns on select mode and starts drag selection from the dragged index.
     */
    override fun onStartDrag(index: Int) {
        activateSelectMode(true)
        recyclerView?.setDragSelectActive(true, index)
    }

    /**
     * Clears every message's selected flag and redraws the grid; pAdapter's selection is not
     * touched here.
     */
    fun destroyActionMode() {
        adapter?.messages?.forEach { message ->
            message.selected = false
        }
        adapter?.notifyDataSetChanged()
        selectIsActive = false
        this.invalidateOptionsMenu()
    }

    private fun deleteSelected() {
        // Each selected message is deleted by id before the adapter list is replaced with only the
        // unselected ones.
        adapter?.messages?.filter { it.selected }?.forEach { message ->
            DataSource.deleteMessage(this, message.message.id)
        }

        adapter?.messages?.let { messages ->
            adapter?.messages = messages.toList().filterNot { it.selected }
            adapter?.notifyDataSetChanged()
        }

        selectIsActive = false
        // The events are sticky, so subscribers that register after this point still receive them.
        EventBus.getDefault().postSticky(UpdateMessageListEvent(mConversationId))
        EventBus.getDefault().postSticky(UpdateConversationListEvent(mConversationId, null))
    }

    /**
     * The selection is collected in adapter order, keeping each item's URI and MIME type at the
     * same index in the two lists.
     */
    fun shareSelected() {
        val mimeTypes = mutableListOf<String?>()
        val files = adapter?.messages?.filter { it.selected }
        val uris = arrayListOf<Uri>()
        files?.forEach { mediaMsg ->
            // file:// URIs are converted to content URIs so other apps can read them
            val uri = Uri.parse(mediaMsg.message.data)
            val path = uri.path
            uris.add(if (uri.scheme == "file" && path != null) {
                // If createContentUri returns null, the original uri is shared instead.
                ImageUtils.createContentUri(this@GalleryActivity, File(path)) ?: uri
            } else {
                uri
            })
            mimeTypes.add(mediaMsg.message.mimeType)
        }

        // With no selected items nothing is sent.
        if (uris.size > 0) {
            val intent = Intent()
            if (uris.size > 1) {
                with(intent) {
                    action = Intent.ACTION_SEND_MULTIPLE
                    // Two or more items use ACTION_SEND_MULTIPLE with one type computed by
                    // combineMimeTypes from every item's type; a single item uses ACTION_SEND with
                    // its own type.
                    type = combineMimeTypes(mimeTypes.toList() as List<String>)
                    putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            } else {
                with(intent) {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_STREAM, uris[0])
                    type = mimeTypes[0]
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            }
            // The selection is cleared before the chooser opens, so returning from the share
            // leaves the grid out of select mode.
            destroyActionMode()
            startActivity(Intent.createChooser(intent, "Share file(s) to ..."))
        }
    }

    /**
     * Passing true starts multi-select; passing false stops it and also clears every selection
     * through destroyActionMode.
     */
    private fun activateSelectMode(status: Boolean) {
        selectIsActive = status
        if (status) {
            startMultiSelect()
        }
        else {
            stopMultiSelect()
            destroyActionMode()
        }
        this.invalidateOptionsMenu()
    }

    /**
     * Only requests a menu rebuild; the menu contents follow from selectIsActive, which the caller
     * sets first.
     */
    fun startMultiSelect() {
        this.invalidateOptionsMenu()
    }

    /**
     * Like startMultiSelect, this only requests a menu rebuild.
     */
    fun stopMultiSelect() {
        this.invalidateOptionsMenu()
    }
}
