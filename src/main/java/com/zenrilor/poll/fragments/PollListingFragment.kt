package com.zenrilor.poll.fragments

import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.evernote.android.state.State
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.gson.Gson
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestHandle
import com.loopj.android.http.RequestParams
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.common.utils.KeyboardUtils
import com.zenrilor.messaging.crushh.utillities.CrushhUtils
import com.zenrilor.messaging.data.Label
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.base.CAFragment
import com.zenrilor.messaging.ui.dialog.CADialog
import com.zenrilor.messaging.ui.views.CATextView
import com.zenrilor.messaging.ui.views.MAEmojiEditText
import com.zenrilor.messaging.ui.views.MATabPageItem
import com.zenrilor.messaging.utils.ApiErrorUtils
import com.zenrilor.messaging.utils.Console
import com.zenrilor.personality.WebService
import com.zenrilor.poll.adapters.PollListingAdapter
import com.zenrilor.poll.events.PollListChangedEvent
import com.zenrilor.poll.models.PollItem
import com.zenrilor.poll.models.PollItems
import com.zenrilor.surveyui.activities.SurveyCreatorActivity
import cz.msebera.android.httpclient.Header
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

class PollListingFragment : CAFragment(), MATabPageItem {

    /**
     * This initializer runs at construction, before arguments are attached, so it only supplies
     * the default label; onCreate always reassigns it.
     */
    @State
    override var label: Label = arguments?.getParcelable<Label>("label") ?: Label(Label.LABEL_ID_POLLS)
    private var mSwipeRefresh: SwipeRefreshLayout? = null
    private var mRecyclerView: RecyclerView? = null
    private var mAdapter: PollListingAdapter? = null
    private var mArrayListPollItems: ArrayList<PollItem>? = null

    private var isLoading: Boolean = false
    private var lastLoadedAt: Long = 0L
    private var pendingInvalidation: Boolean = false
    private var emptyStateIsError: Boolean = false

    // Timeout primario: si la request no responde en PRIMARY_TIMEOUT_MS,
    // forzamos fin de carga y mostramos error.
    private val loadTimeoutHandler = Handler(Looper.getMainLooper())
    private var loadTimeoutRunnable: Runnable? = null
    private var pendingRequest: RequestHandle? = null

    override val createFragment: (Label) -> Fragment
        get() = { label: Label? ->
            newInstance(label ?: this.label)
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.fragment_poll_listing, container, false)
        Log.d(TAG, "onCreateView")
        return view
    }

    /**
     * Picks the list background: the theme's plain color, or the user's custom image drawn faintly
     * behind the RecyclerView.
     */
    override fun bindBackground() {
        if (view == null) {
            return
        }
        // Si el usuario eligió una imagen de fondo custom, la usamos con opacidad baja
        // detrás de la lista. Si no, se usa el color plano del tema.
        val customUri = ThemeManager.getBackgroundUri()
        // The comparison with Uri.EMPTY is by identity, so only that exact instance counts as "no
        // image"; any other empty Uri goes through Glide.
        if (customUri == null || customUri === android.net.Uri.EMPTY) {
            requireView().background = null
            requireView().setBackgroundColor(ThemeManager.getBackgroundColor())
            return
        }

        // Disk caching is off, so the image is read from the Uri again on each bind.
        val requestOptions = com.bumptech.glide.request.RequestOptions()
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
        com.bumptech.glide.Glide.with(requireContext())
                .asBitmap()
                .load(customUri)
                .apply(requestOptions)
                .into(object : com.bumptech.glide.request.target.CustomTarget<android.graphics.Bitmap>() {
                    override fun onResourceReady(resource: android.graphics.Bitmap, transition: com.bumptech.glide.request.transition.Transition<in android.graphics.Bitmap>?) {
                        // Glide can deliver after the fragment is detached; touching resources
                        // then would throw.
                        if (!isAdded) {
                            return
                        }
                        val drawable = android.graphics.drawable.BitmapDrawable(resources, resource).apply {
                            // Alpha is out of 255, so 65 gives about 25% opacity.
                            alpha = 65 // ~25% de opacidad
                        }
                        // The image goes on the RecyclerView, while the fallback color goes on the
                        // root view.
                        mRecyclerView?.setBackground(drawable)
                    }

                    override fun onLoadFailed(errorDrawable: android.graphics.drawable.Drawable?) {
                        // Si la imagen custom no carga, caemos al color plano como salvaguarda.
                        if (!isAdded) {
                            return
                        }
                        requireView().background = null
                        requireView().setBackgroundColor(ThemeManager.getBackgroundColor())
                        super.onLoadFailed(errorDrawable)
                    }

                    override fun onLoadCleared(placeholder: android.graphics.drawable.Drawable?) {}
                })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        label = when {
            // Arguments take priority over saved state. The !! throws if the chosen bundle has no
            // "label" entry.
            arguments != null -> requireArguments().getParcelable<Label>("label")!!
            savedInstanceState != null -> savedInstanceState.getParcelable<Label>("label")!!
            else -> Label(-1L)
        }

        setTitle()

        // Activar el menu
        setHasOptionsMenu(true)

        Log.d(TAG, "onCreate")
    }

    /**
     * Responsable de seteo de titulo en toolbar.
     */
    private fun setTitle() {
        if (!isAdded || mContext?.isToolBarBindingInitialized != true) {
            return
        }

        mContext?.title = getString(R.string.polls_uppercase)
    }

    override fun onResume() {
        super.onResume()
        // Solo reconsulta si hay invalidación pendiente o el caché envejeció.
        refreshIfNeeded()
    }

    fun refreshIfNeeded() {
        // This must run before shouldRefresh, so that a sticky list-changed event becomes
        // pendingInvalidation in time to force this refresh.
        consumeInvalidation()
        if (shouldRefresh()) {
            fetchPollList()
        }
    }

    private fun shouldRefresh(): Boolean {
        // A load in flight blocks even a pending invalidation. The flag stays set until a
        // successful response clears it, so the next resume retries.
        if (isLoading) {
            return false
        }
        if (pendingInvalidation) {
            return true
        }
        val hasData = mAdapter?.list?.isNotEmpty() == true
        if (!hasData) {
            return true
        }
        // Refreshes only when strictly older than STALE_AFTER_MS. Example: loaded at 100_000 and
        // now at 161_000 gives 61_000 > 60_000, so it refreshes. A gap of exactly 60_000 does not.
        return SystemClock.elapsedRealtime() - lastLoadedAt > STALE_AFTER_MS
    }

    /**
     * Lee y consume el evento pegajoso: si existe, marca invalidación pendiente y lo remueve
     * para que no dispare otra vez en el próximo resume.
     */
    private fun consumeInvalidation() {
        val eventBus = EventBus.getDefault()
        // With no sticky event there is nothing to consume, and pendingInvalidation keeps its
        // current value.
        val sticky = eventBus.getStickyEvent(PollListChangedEvent::class.java) ?: return
        eventBus.removeStickyEvent(sticky)
        pendingInvalidation = true
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Log.d(TAG, "onActivityCreated")
        mRecyclerView = requireView().findViewById(R.id.rv_poll)
        mAdapter = PollListingAdapter(requireContext())
        mRecyclerView!!.layoutManager = LinearLayoutManager(mContext)
        mRecyclerView!!.adapter = mAdapter
        // Wireamos el SwipeRefreshLayout del fragment al fetch para que un pull-down del usuario
        // recargue la lista por el mismo camino que el refresh pasivo.
        mSwipeRefresh = requireView().findViewById(R.id.swipe_refresh)
        mSwipeRefresh?.setColorSchemeColors(ThemeManager.getColor())
        // A pull-down bypasses shouldRefresh, so it reloads even when the cache is fresh, unless a
        // load is already running.
        mSwipeRefresh?.setOnRefreshListener {
            // Si ya hay una carga en curso no lanzamos otra; solo apagamos el indicador.
            if (isLoading) {
                mSwipeRefresh?.isRefreshing = false
                return@setOnRefreshListener
            }
            fetchPollList()
        }

        LiveViewManager.registerView(CAPreference.BACKGROUND, this) {
            if (view != null) {
                mContext?.runOnUiThread {
                    view?.setBackgroundColor(ThemeManager.getBackgroundColor())
                }
            }
        }

        // Tintar el ícono del empty state con el color del tema y conectar el tap del CTA.
        view?.run {
            (findViewById<View>(R.id.empty_state_icon) as? AppCompatImageView)
                    ?.setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP)
            (findViewById<View>(R.id.empty_state_action) as? CATextView)
                    ?.setOnClickListener { onActionClick() }
        }
    }

    /**
     * Acción del CTA del empty state. Si la causa es error de red, reintentamos el fetch.
     * Si es listado vacío, abrimos el creador de encuestas.
     */
    private fun onActionClick() {
        // emptyStateIsError was set by the last showEmptyState call, which decides between
        // retrying and creating.
        if (emptyStateIsError) {
            fetchPollList()
            return
        }
        startActivity(Intent(mContext, SurveyCreatorActivity::class.java))
    }

    fun fetchPollList() {
        Log.d(TAG, "fetchPollList")
        // isLoading is set before showLoading and before the request, so a swipe or resume that
        // arrives meanwhile will not start a second fetch.
        isLoading = true
        // Mostramos indicador de carga mientras se intenta obtener la lista, y arrancamos un
        // timeout primario para no quedarnos bloqueados si nunca responde ni dispara onFailure.
        showLoading()
        val params = RequestParams()
        params.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID))
        params.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID))
        // asyncHttpClient2 is nullable. When it is null, request is null, no HTTP call happens,
        // and only the watchdog later ends the loading state.
        val request = CACompatActivity.asyncHttpClient2?.get(WebService.GET_POLL_LIST_FOR_USER, params, object : JsonHttpResponseHandler() {

            override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject?) {
                super.onSuccess(statusCode, headers, response)
                // The watchdog is cancelled first, so it cannot later replace these results with
                // the error state.
                cancelLoadTimeout()
                isLoading = false
                hideLoading()
                Log.d(TAG, "fetchPollList -> Success")
                // Recording the load time and clearing pendingInvalidation here means only a
                // successful load resets staleness and invalidation.
                lastLoadedAt = SystemClock.elapsedRealtime()
                pendingInvalidation = false
                // With a null body, loading ends but the adapter keeps its previous contents.
                if (response != null) {
                    setAdapter(Gson().fromJson(response.toString(), PollItems::class.java))
                }
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, throwable: Throwable, errorResponse: JSONObject?) {
                super.onFailure(statusCode, headers, throwable, errorResponse)
                // isLoading is cleared even when detached, so a later refresh is not blocked
                // forever.
                cancelLoadTimeout()
                isLoading = false
                // Si el fragment ya no está enganchado, tocar UI o leer resources
                // crashearía, así que salimos sin más.
                if (!isAdded) {
                    return
                }
                hideLoading()
                // Mostrar el empty state también cuando la request falla, para que el usuario
                // vea el placeholder con el CTA de reintentar.
                cleanAdapter()
                showEmptyState(resources.getString(R.string.poll_list_fetch_error), isError = true)
                val errorMessage = ApiErrorUtils().getErrorMessage(throwable, statusCode)
                Log.d(TAG, "fetchPollList -> Fail -> $errorMessage")
            }

        })
        // The watchdog starts only after get returns, so its timer counts from the moment the
        // request was issued.
        startLoadTimeout(request)
    }

    /**
     * Inicia el watchdog de carga: si a los PRIMARY_TIMEOUT_MS la request sigue sin responder,
     * cancelamos el RequestHandle y mostramos el empty state
     * con botón de reintentar, en vez de dejar al usuario varado en el shimmer.
     */
    private fun startLoadTimeout(request: RequestHandle?) {
        // Cancelling first keeps at most one watchdog pending; a new fetch replaces the previous
        // one.
        cancelLoadTimeout()
        pendingRequest = request
        // isLoading is reset before the isAdded check, so a timeout while detached still allows a
        // later fetch.
        val runnable = Runnable {
            loadTimeoutRunnable = null
            // Cortar la request colgada para no dejar el http vivo.
            pendingRequest?.cancel(true)
            pendingRequest = null
            isLoading = false
            if (!isAdded) {
                return@Runnable
            }
            Log.d(TAG, "fetchPollList -> timeout de ${PRIMARY_TIMEOUT_MS} ms, corto la carga")
            hideLoading()
            cleanAdapter()
            showEmptyState(resources.getString(R.string.poll_list_fetch_error), isError = true)
        }
        loadTimeoutHandler.postDelayed(runnable, PRIMARY_TIMEOUT_MS)
        loadTimeoutRunnable = runnable
    }

    /** Cancela el timeout primario. */
    private fun cancelLoadTimeout() {
        loadTimeoutRunnable?.let { loadTimeoutHandler.removeCallbacks(it) }
        loadTimeoutRunnable = null
        // The handle is dropped together with the runnable, so a late timeout can never cancel a
        // request that already finished.
        pendingRequest = null
    }

    override fun onDestroyView() {
        // Remover el callback pendiente antes de destruir la view.
        cancelLoadTimeout()
        super.onDestroyView()
    }


    private fun setAdapter(response: PollItems) {
        val items = response.pollList
                ?.filter {
                    // Creator and moderator polls are always kept. Other polls are kept only when
                    // campaignType is not "campaign".
                    it.participationType == "creator"
                            || it.participationType == "moderator"
                            || it.campaignType != "campaign"
                }?.toCollection(ArrayList())
        val arrayList = mutableListOf<PollItem>().apply {
            items?.let { addAll(it) }
        }.toCollection(ArrayList())
        setAdapter(arrayList)
        // The full filtered list is kept for "show all". Filters and searches only change what the
        // adapter shows.
        mArrayListPollItems = arrayList
    }

    private fun setAdapter(pollList: ArrayList<PollItem>) {
        // When detached, nothing is submitted, but the caller still stores the list in
        // mArrayListPollItems.
        if (!isAdded) return
        mAdapter?.submit(pollList)
        // An empty result shows the "create" empty state, so the action button opens the survey
        // creator rather than retrying.
        if (pollList.size == 0) {
            cleanAdapter()
            showEmptyState(resources.getString(R.string.poll_empty_state_create), isError = false)
            return
        }
        // Hay datos: ocultar el empty state si estaba visible (transición loading -> resultados).
        view?.findViewById<View>(R.id.empty_state_icon)?.visibility = View.GONE
        view?.findViewById<View>(R.id.empty_state_text)?.visibility = View.GONE
        view?.findViewById<View>(R.id.empty_state_action)?.visibility = View.GONE
    }

    private fun cleanAdapter() {
        if (!isAdded) return
        mAdapter?.submit(emptyList())
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        val activity = mContext ?: return super.onCreateOptionsMenu(menu, inflater)
        inflateToolbar(menu, inflater, activity)
    }

    fun inflateToolbar(menu: Menu, inflater: MenuInflater, context: CACompatActivity) {
        inflater.inflate(R.menu.menu_poll_list, menu)
        context.title = context.getString(R.string.polls_uppercase)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_filter_my -> {
                // The filter runs on what the adapter currently shows, so it narrows any earlier
                // search rather than the full list.
                if (mAdapter?.list != null && mAdapter?.list?.size != 0) {
                    val pollListFilterByMy = mAdapter?.list?.filter {
                        it.participationType == "creator"
                    }?.toCollection(ArrayList())
                    val arrayPollListFilterByMy = mutableListOf<PollItem>().apply {
                        pollListFilterByMy?.let { addAll(it) }
                    }.toCollection(ArrayList())
                    cleanAdapter()
                    setAdapter(arrayPollListFilterByMy)
                    return true
                }
                Console.toastThemed(getString(R.string.the_list_is_empty), true, Toast.LENGTH_LONG)
                return true
            }

            R.id.menu_show_all -> {
                // Before any successful load, mArrayListPollItems is null and the list is left
                // empty.
                cleanAdapter()
                mArrayListPollItems?.let {
                    setAdapter(it)
                }
                return true
            }

            R.id.menu_search_by -> {
                if (mAdapter?.list == null || mAdapter?.list?.size == 0) {
                    Console.toastThemed(getString(R.string.the_list_is_empty), true, Toast.LENGTH_LONG)
                    return true
                }
                val mAlertDialog: CADialog = CADialog().apply {
                    setContext(mContext)
                }
                val mDialogViewSearch: View = LayoutInflater.from(mContext).inflate(R.layout.view_edittext, null)
                val mMAEmojiEditText: MAEmojiEditText = mDialogViewSearch.findViewById(R.id.edit_text)
                mMAEmojiEditText.setHint(R.string.poll_search_hint)
                mAlertDialog.setTitle(getString(R.string.title_search))
                mAlertDialog.setCustomView(mDialogViewSearch)
                mAlertDialog.setCancelable(false)
                mAlertDialog.setNegativeButton(R.string.cancel, { _ ->
                    KeyboardUtils.hide(mContext, mMAEmojiEditText)
                })
                mAlertDialog.setPositiveButton(R.string.search, { clickedView ->
                    val response = mMAEmojiEditText.getText().toString().trim { it <= ' ' }
                    if (TextUtils.isEmpty(response)) {
                        CrushhUtils.showError(mContext, clickedView, getString(R.string.enter_valid_response))
                        return@setPositiveButton
                    }
                    KeyboardUtils.hide(mContext, mMAEmojiEditText)
                    // The search covers only the currently displayed list; the early empty check
                    // above guarantees the list exists here.
                    val pollListSearchBy = mAdapter!!.list!!.filter {
                        it.title.contains(response) || it.description.contains(response)
                    }.toCollection(ArrayList<PollItem>())
                    val arrayPollListFilterByMy = mutableListOf<PollItem>().apply {
                        pollListSearchBy.let { addAll(it) }
                    }.toCollection(ArrayList())
                    cleanAdapter()
                    setAdapter(arrayPollListFilterByMy)
                    mAlertDialog.dismiss()
                })
                mAlertDialog.show()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Muestra el shimmer del loading overlay y oculta listado/empty state. En el primer load
     * el adapter está vacío, así que ocultamos la lista para que no aparezca contenido crudo debajo.
     */
    private fun showLoading() {
        // Si ya hay items visibles dejamos el contenido actual intacto.
        val hasItems = mAdapter?.list?.isNotEmpty() == true
        // A reload with items already on screen keeps them visible and shows no loading overlay.
        if (hasItems) return
        // Si el pull-to-refresh ya pinta su propio indicador de carga, omitimos el shimmer global
        // para no sumar dos feedbacks encimados sobre la misma lista.
        if (mSwipeRefresh?.isRefreshing == true) return
        val overlay = view?.findViewById<ShimmerFrameLayout>(R.id.loading_overlay)
        overlay?.visibility = View.VISIBLE
        overlay?.startShimmer()
        mRecyclerView?.visibility = View.GONE
        view?.findViewById<View>(R.id.empty_state_icon)?.visibility = View.GONE
        view?.findViewById<View>(R.id.empty_state_text)?.visibility = View.GONE
        view?.findViewById<View>(R.id.empty_state_action)?.visibility = View.GONE
    }

    /** Apaga el shimmer, vuelve a mostrar la lista y oculta el empty state. */
    private fun hideLoading() {
        // The swipe indicator is stopped here, so every end path (success, failure, or timeout)
        // turns it off.
        mSwipeRefresh?.isRefreshing = false
        val overlay = view?.findViewById<ShimmerFrameLayout>(R.id.loading_overlay)
        overlay?.stopShimmer()
        overlay?.visibility = View.GONE
        mRecyclerView?.visibility = View.VISIBLE
        view?.findViewById<View>(R.id.empty_state_icon)?.visibility = View.GONE
        view?.findViewById<View>(R.id.empty_state_text)?.visibility = View.GONE
        view?.findViewById<View>(R.id.empty_state_action)?.visibility = View.GONE
    }

    /**
     * Muestra el empty state con el mensaje dado y setea el botón de acción según la causa:
     * error de red vs listado vacío. El tap-to-action lo wirea [onActionClick], que
     * reintenta el fetch o abre el creador según [isError].
     */
    private fun showEmptyState(message: String, isError: Boolean) {
        // This flag is what onActionClick reads later, so it must be set even when the views are
        // absent.
        emptyStateIsError = isError
        view?.findViewById<View>(R.id.empty_state_icon)?.visibility = View.VISIBLE
        view?.findViewById<CATextView>(R.id.empty_state_text)
                ?.apply {
                    visibility = View.VISIBLE
                    text = message
                }
        view?.findViewById<CATextView>(R.id.empty_state_action)
                ?.apply {
                    visibility = View.VISIBLE
                    // The button text matches the branch that onActionClick takes for the same
                    // flag.
                    setText(if (isError) R.string.retry else R.string.poll_create_first)
                }
    }

    companion object {

        private val TAG = PollListingFragment::class.java.simpleName

        /** Tiempo desde el último fetch tras el cual el caché se considera viejo y se refresca solo. */
        private const val STALE_AFTER_MS = 60_000L

        /** Tiempo máximo de espera de la request antes de cortar la carga. */
        private const val PRIMARY_TIMEOUT_MS = 20_000L

        fun newInstance(label: Label): PollListingFragment {
            val args = Bundle()
            // The key "label" must match the one read in onCreate.
            args.putParcelable("label", label)
            val fragment = PollListingFragment()
            fragment.setArguments(args)
            return fragment
        }
    }

}
