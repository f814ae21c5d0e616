package com.zenrilor.messaging.ui.mei

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.messaging.ui.mei.history.MeiCommandEntry
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Panel flotante de Mei dentro de la shell de mensajería. Tiene tres
 * estados (cerrado, expandido, minimizado a un bubble), se arrastra por
 * el header o el bubble y se redimensiona con los handles inferiores.
 * La geometría se guarda como fracciones de la shell en [MeiPanelPrefs].
 */
class MeiFloatingPanelView(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs) {

    interface Actions {
        fun onSendFromPanel(text: String)
        /** Usar el borrador de una entrada del historial. */
        fun onUseDraft(entryId: Long, draft: String)
        fun onStateChanged(state: MeiPanelSessionState.State)
        /** El usuario tocó un topic de ayuda; recibe el texto guía. */
        fun onFamilyTapped(guide: String)
        /** Reintentar una entrada. */
        fun onRetry(entryId: Long)
        /** Cancelar el recordatorio de una entrada. */
        fun onCancelReminder(entryId: Long)
        /** Confirmar el evento de calendario de una entrada. */
        fun onConfirmCalendar(entryId: Long)
        /** Ver el evento de calendario que empieza en [startIso]. */
        fun onViewCalendarEvent(startIso: String)
        /** Confirmar la gestión de calendario de una entrada. */
        fun onConfirmCalendarManage(entryId: Long)
    }

    private var actions: Actions? = null
    var state: MeiPanelSessionState.State = MeiPanelSessionState.State.CLOSED
        private set

    private val density = resources.displayMetrics.density

    private val margin = (8 * density).roundToInt()
    private val minW = (220 * density).roundToInt()
    private val minH = (200 * density).roundToInt()
    /** Tap vs drag: un pulgar apoyándose no es un intento de mover. */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    /** Último tamaño conocido de la shell (el parent). */
    private var hostW: Int = 0
    private var hostH: Int = 0

    // Escucha los cambios de layout reales de la shell. Si la shell ya
    // tenía tamaño y cambia (p. ej. un redimensionado), la geometría
    // guardada en % se re-aplica al tamaño nuevo, con el panel visible.
    private val hostLayoutListener = OnLayoutChangeListener { _, l, t, r, b, _, _, _, _ ->
        val w = r - l
        val h = b - t
        if (w != hostW || h != hostH) {
            val hadSize = hostW != 0
            hostW = w; hostH = h
            // The first layout only records the shell size, because hostW is still 0. Saved
            // geometry is re-applied only when an already-sized shell changes size while the panel
            // is visible. A closed panel keeps its stored fractions until it is next opened.
            if (hadSize && w > 0 && visibility == VISIBLE) {
                applySavedGeometry()
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        (parent as? ViewGroup)?.let {
            // This seeds the size at attach time. A later layout with the same dimensions then
            // does not count as a change. If the shell has not been measured yet, this is 0 and
            // the first real layout counts as "no previous size".
            hostW = it.width; hostH = it.height
            it.addOnLayoutChangeListener(hostLayoutListener)
        }
    }

    override fun onDetachedFromWindow() {
        (parent as? ViewGroup)?.removeOnLayoutChangeListener(hostLayoutListener)
        super.onDetachedFromWindow()
    }

    // Views (ids del layout)
    private lateinit var card: FrameLayout
    private lateinit var bubble: TextView
    private lateinit var header: View
    private lateinit var resizeHandle: ImageView
    private lateinit var resizeHandleLeft: ImageView
    private lateinit var emptyScroll: View
    private lateinit var historyView: RecyclerView
    private lateinit var input: EditText
    private lateinit var sendButton: ImageButton
    val adapter = MeiPanelHistoryAdapter(
        { id, draft -> actions?.onUseDraft(id, draft) },
        { id -> actions?.onRetry(id) },
        { id -> actions?.onCancelReminder(id) },
        { id -> actions?.onConfirmCalendar(id) },
        { start -> actions?.onViewCalendarEvent(start) },
        { id -> actions?.onConfirmCalendarManage(id) }
    )

    override fun onFinishInflate() {
        super.onFinishInflate()
        card = findViewById(R.id.panel_card)
        bubble = findViewById(R.id.panel_bubble)
        header = findViewById(R.id.panel_header)
        resizeHandle = findViewById(R.id.panel_resize_handle)
        resizeHandleLeft = findViewById(R.id.panel_resize_handle_left)
        emptyScroll = findViewById(R.id.panel_empty_scroll)
        historyView = findViewById(R.id.panel_history)
        input = findViewById(R.id.panel_input)
        sendButton = findViewById(R.id.panel_send)

        // Stacking from the end keeps a short history anchored to the bottom, next to the input.
        historyView.layoutManager = LinearLayoutManager(context).apply { stackFromEnd = true }
        historyView.adapter = adapter

        wireDrag(header)
        wireDrag(bubble)
        wireResize()
        wireResizeLeft()
        applyTheme()

        bubble.setOnClickListener { expand() }
        findViewById<ImageButton>(R.id.panel_minimize).setOnClickListener { minimize() }
        findViewById<ImageButton>(R.id.panel_close).setOnClickListener { close() }
        sendButton.setOnClickListener { dispatchInput() }
        input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                dispatchInput(); true
            } else false
        }

        // Topics de ayuda: tap → el host recibe el texto guía del topic.
        listOf(
            R.id.empty_family_draft to R.string.mei_cmd_write_guide,
            R.id.empty_family_direct to R.string.mei_cmd_autopilot_guide,
            R.id.empty_family_teach to R.string.mei_cmd_remember_guide,
            R.id.empty_family_think to R.string.mei_cmd_ask_guide
        ).forEach { (viewId, guideRes) ->
            findViewById<View>(viewId)?.setOnClickListener {
                actions?.onFamilyTapped(context.getString(guideRes))
            }
        }
    }

    fun bind(actions: Actions) {
        this.actions = actions
    }

    // ── Entidad + estado UI ──

    fun setHistory(
        entries: List<MeiCommandEntry>
    ) {
        // Scrolling runs in the commit callback, after the diff is applied. Otherwise the new last
        // position might not exist yet.
        adapter.submitList(entries) {
            if (entries.isNotEmpty()) {
                historyView.scrollToPosition(entries.size - 1)
            }
        }
        val hasEntries = entries.isNotEmpty()
        emptyScroll.visibility = if (hasEntries) GONE else VISIBLE
        historyView.visibility = if (hasEntries) VISIBLE else GONE

        // Una entrada pendiente bloquea el botón de envío.
        val hasLive = entries.any { it.status == "pending" }
        sendButton.isEnabled = !hasLive
        sendButton.alpha = if (hasLive) 0.5f else 1f
    }

    fun prefillInput(text: String, focus: Boolean) {
        input.setText(text)
        input.setSelection(text.length)
        if (focus) input.requestFocus()
    }

    private fun dispatchInput() {
        // Whitespace-only input is ignored. The field is cleared before the callback, so the host
        // can prefill it again from inside onSendFromPanel.
        val text = input.text?.toString()?.trim().orEmpty()
        if (text.isEmpty()) return
        input.setText("")
        actions?.onSendFromPanel(text)
    }

    // ── Open / minimize / close ──

    fun expand() {
        state = MeiPanelSessionState.State.EXPANDED
        visibility = VISIBLE
        bubble.visibility = GONE
        card.visibility = VISIBLE
        // The card always starts the open animation from a transparent, shrunken state, whether it
        // was previously hidden or minimized.
        card.alpha = 0f
        card.scaleX = 0.85f; card.scaleY = 0.85f
        card.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(180).start()
        // Applied instantly: the panel may have been moved while it was a bubble, and the card
        // must appear inside the shell.
        clampIntoBounds(animated = false)
        actions?.onStateChanged(state)
    }

    fun minimize() {
        state = MeiPanelSessionState.State.MINIMIZED
        card.animate().alpha(0f).scaleX(0.6f).scaleY(0.6f).setDuration(160).withEndAction {
            card.visibility = GONE
            // Card properties are restored after it is hidden, so the minimize animation's final
            // values do not persist.
            card.alpha = 1f; card.scaleX = 1f; card.scaleY = 1f
            bubble.visibility = VISIBLE
            bubble.alpha = 0f
            bubble.animate().alpha(1f).setDuration(140).start()
            // The bubble is smaller than the card, so its position is clamped again now that it is
            // the visible element.
            clampIntoBounds(animated = true)
        }.start()
        // The new state is reported immediately, before the minimize animation finishes.
        actions?.onStateChanged(state)
    }

    fun close() {
        state = MeiPanelSessionState.State.CLOSED
        // Only the whole view is hidden. The card and bubble keep their visibility until the next
        // expand().
        visibility = GONE
        actions?.onStateChanged(state)
    }

    // ── Posición + geometría (leídas del prefs) ──

    /**
     * Aplica tamaño + posición guardados como fracciones de la shell. Si la
     * shell aún no tiene ancho, reintenta en el siguiente frame.
     */
    fun applySavedGeometry() {
        val host = parent as? ViewGroup ?: return
        if (host.width == 0) {
            // Retries every frame until the shell has a width. A panel attached to a shell that is
            // never laid out keeps posting.
            post { applySavedGeometry() }  // la shell todavía no midió
            return
        }
        val g = MeiPanelPrefs.load(context)
        val p = layoutParams
        // The upper bound is raised to at least minW, so coerceIn always gets max ≥ min and cannot
        // throw on a narrow shell. For example, with a 1000px shell, a 21px margin and wFrac 0.6,
        // the width is 600, within [minW, 958].
        p.width = (host.width * g.wFrac).roundToInt()
            .coerceIn(minW, (host.width - margin * 2).coerceAtLeast(minW))
        p.height = (host.height * g.hFrac).roundToInt()
            .coerceIn(minH, (host.height - margin * 2).coerceAtLeast(minH))
        layoutParams = p
        // Posición: un frame después, para que los nuevos layoutParams se
        // apliquen (width/height necesarios para calcular el clamp).
        post {
            // Width and height here are the values after the new layoutParams took effect. Only
            // the side is stored, so X is always pinned to the left or right margin.
            translationX = if (g.dockEnd) (host.width - width - margin).toFloat()
                else margin.toFloat()
            // yFrac is scaled to the current shell height and clamped. A position saved on a
            // taller shell still lands inside a shorter one.
            translationY = (host.height * g.yFrac).coerceIn(
                margin.toFloat(), (host.height - height - margin).toFloat().coerceAtLeast(margin.toFloat())
            )
        }
    }

    private fun persistGeometry() {
        val host = parent as? ViewGroup ?: return
        // Zero sizes are skipped so the fractions below never divide by zero or store a degenerate
        // size.
        if (host.width == 0 || width == 0) return
        // The dock side is decided by the panel's center. For example, with a 1000px shell,
        // translationX 300 and width 500, the center is 550, which is past 500, so it docks at the
        // end.
        val cx = translationX + width / 2f
        val g = MeiPanelPrefs.Geometry(
            dockEnd = cx > host.width / 2f,
            yFrac = translationY / host.height,
            wFrac = width.toFloat() / host.width,
            hFrac = height.toFloat() / host.height
        )
        MeiPanelPrefs.save(context, g)
    }

    /** Mantiene el panel (o el bubble minimizado) dentro de la shell. */
    fun clampIntoBounds(animated: Boolean) {
        val host = parent as? ViewGroup ?: return
        if (host.width == 0) return
        // While minimized only the bubble is on screen, so its size bounds the clamp. Before the
        // bubble is measured its width is 0, and the panel size is used instead.
        val w = if (bubble.visibility == VISIBLE && card.visibility != VISIBLE) {
            bubble.width.takeIf { it > 0 } ?: width
        } else width
        val h = if (bubble.visibility == VISIBLE && card.visibility != VISIBLE) {
            bubble.height.takeIf { it > 0 } ?: height
        } else height
        // When the element is larger than the shell, the maximum is raised to margin. The range
        // stays valid and the element is pinned at margin.
        val maxX = (host.width - w - margin).toFloat().coerceAtLeast(margin.toFloat())
        val maxY = (host.height - h - margin).toFloat().coerceAtLeast(margin.toFloat())
        val cx = translationX.coerceIn(margin.toFloat(), maxX)
        val cy = translationY.coerceIn(margin.toFloat(), maxY)
        if (animated) {
            animate().translationX(cx).translationY(cy).setDuration(160).start()
        } else {
            translationX = cx; translationY = cy
        }
    }

    /**
     * Encaja al borde lateral más cercano. Usa el tamaño del bubble si
     * estamos minimizados, del panel si no. Cerca del borde superior o
     * inferior (a menos de 64dp) se pega a ese borde. Al terminar guarda
     * la geometría.
     */
    private fun settleToNearestAnchor() {
        val host = parent as? ViewGroup ?: return
        val minimized = state == MeiPanelSessionState.State.MINIMIZED
        val w = if (minimized) bubble.width else width
        val h = if (minimized) bubble.height else height
        val cx = translationX + w / 2f
        val targetX = if (cx > host.width / 2f) (host.width - w - margin).toFloat()
            else margin.toFloat()
        // Within 64dp of the top or bottom limit the Y position snaps to that limit. Anywhere else
        // it stays where the finger left it, clamped.
        val snap = 64 * density
        val maxY = (host.height - h - margin).toFloat().coerceAtLeast(margin.toFloat())
        val targetY = when {
            translationY < margin + snap -> margin.toFloat()
            translationY > maxY - snap -> maxY
            else -> translationY.coerceIn(margin.toFloat(), maxY)
        }
        animate().translationX(targetX).translationY(targetY)
            .setDuration(200).setInterpolator(DecelerateInterpolator())
            .withEndAction { persistGeometry() }
            .start()
    }

    // ── Drag de posición ──

    private fun wireDrag(target: View) {
        // Each wired view gets its own copy of this gesture state, so the header and the bubble do
        // not share start points.
        var sx = 0f; var sy = 0f; var tx = 0f; var ty = 0f
        var dragging = false
        target.setOnTouchListener { v, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Raw screen coordinates are used because this view moves with the finger.
                    // Coordinates local to the touched view would shift as it translates.
                    sx = ev.rawX; sy = ev.rawY
                    tx = translationX; ty = translationY
                    dragging = false
                    // Stops the shell or an enclosing scroller from taking the gesture once the
                    // finger is down on the handle.
                    parent?.requestDisallowInterceptTouchEvent(true)
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    parent?.requestDisallowInterceptTouchEvent(true)
                    // Umbral táctil: solo es drag si el movimiento supera el slop.
                    val dx = ev.rawX - sx
                    val dy = ev.rawY - sy
                    // Once the slop is exceeded the gesture stays a drag until the next
                    // ACTION_DOWN, even if the finger returns near the start.
                    if (!dragging && (abs(dx) > touchSlop || abs(dy) > touchSlop)) dragging = true
                    if (dragging) {
                        // Clamp en vivo con el tamaño del estado activo (bubble
                        // minimizado vs panel).
                        val host = parent as? ViewGroup
                        val minimized = state == MeiPanelSessionState.State.MINIMIZED
                        val w = if (minimized) bubble.width else width
                        val h = if (minimized) bubble.height else height
                        // If there is no ViewGroup parent, the view's own size is used as the
                        // bounds.
                        val maxX = ((host?.width ?: width) - w - margin).toFloat()
                            .coerceAtLeast(margin.toFloat())
                        val maxY = ((host?.height ?: height) - h - margin).toFloat()
                            .coerceAtLeast(margin.toFloat())
                        translationX = (tx + dx).coerceIn(margin.toFloat(), maxX)
                        translationY = (ty + dy).coerceIn(margin.toFloat(), maxY)
                    }
                    true
                }
                MotionEvent.ACTION_UP -> {
                    parent?.requestDisallowInterceptTouchEvent(false)
                    // Sin drag, el tap se entrega como click: el
                    // OnTouchListener consume el evento.
                    if (!dragging) v.performClick() else settleToNearestAnchor()
                    true
                }
                MotionEvent.ACTION_CANCEL -> {
                    parent?.requestDisallowInterceptTouchEvent(false)
                    // A cancelled gesture never counts as a tap. Only an actual drag is settled
                    // and saved.
                    if (dragging) settleToNearestAnchor()
                    true
                }
                else -> false
            }
        }
    }

    // Resize por handle: ancho y alto siguen al dedo, dentro de
    // [minW/minH, shell - márgenes]. Al soltar se ajusta a la shell y se
    // guarda la geometría.
    private fun wireResize(
        handle: ImageView = resizeHandle,
        flipX: Boolean = false   // true en el handle izquierdo: el ancho crece hacia la izquierda
    ) {
        var sx = 0f; var sy = 0f; var w0 = 0; var h0 = 0; var tx0 = 0f
        handle.setOnTouchListener { _, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Start size and position are snapshotted, so each move is computed from the
                    // gesture's start and not accumulated frame by frame.
                    sx = ev.rawX; sy = ev.rawY; w0 = width; h0 = height; tx0 = translationX
                    parent?.requestDisallowInterceptTouchEvent(true)
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    parent?.requestDisallowInterceptTouchEvent(true)
                    val host = parent as? ViewGroup ?: return@setOnTouchListener true
                    val p = layoutParams
                    // On the left handle, moving the finger left (negative dx) must widen the
                    // panel, so the sign is flipped.
                    val dw = if (flipX) -(ev.rawX - sx) else (ev.rawX - sx)
                    val newW = (w0 + dw).roundToInt()
                        .coerceIn(minW, (host.width - margin * 2).coerceAtLeast(minW))
                    p.width = newW
                    p.height = (h0 + (ev.rawY - sy)).roundToInt()
                        .coerceIn(minH, (host.height - margin * 2).coerceAtLeast(minH))
                    layoutParams = p
                    // Handle izquierdo: el borde derecho queda fijo → al crecer
                    // hacia la izquierda hay que correr la translationX.
                    if (flipX) {
                        // This keeps the right edge fixed. For example, with tx0 100, w0 300 and
                        // newW 350, translationX becomes 50. The floor at margin stops the panel
                        // from sliding past the left margin.
                        translationX = (tx0 + w0 - newW).coerceAtLeast(margin.toFloat())
                    }
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    parent?.requestDisallowInterceptTouchEvent(false)
                    // Releasing a resize does not snap to a side. It only pulls the panel back
                    // inside the shell before saving.
                    clampIntoBounds(animated = true)
                    persistGeometry()
                    true
                }
                else -> false
            }
        }
    }

    /** Handle izquierdo: misma semántica, el ancho crece a la izquierda. */
    private fun wireResizeLeft() = wireResize(resizeHandleLeft, flipX = true)

    // ── Theming ──

    private fun applyTheme() {
        val primary = ThemeManager.getColor()
        val neutralBubble = ThemeManager.getNeutralBubbleColor()

        // Card.
        card.background = GradientDrawable().apply {
            cornerRadius = 16f * density
            setColor(neutralBubble)
            // The alpha is 85 out of 255, so the border is a faint tint of the primary color.
            setStroke((1.5f * density).roundToInt(), ColorUtils.setAlphaComponent(primary, 85))
        }

        // Avatar Mei.
        findViewById<View>(R.id.panel_avatar).background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL; setColor(primary)
        }
        findViewById<ImageView>(R.id.panel_avatar_icon)
            .setColorFilter(ThemeManager.getTextOnColorPrimary())
        findViewById<TextView>(R.id.panel_title).setTextColor(ThemeManager.getTextOnBackgroundPrimary())
        findViewById<TextView>(R.id.panel_private_chip).setTextColor(primary)

        // Input + send.
        input.background = GradientDrawable().apply {
            cornerRadius = 19f * density
            setColor(ColorUtils.setAlphaComponent(ThemeManager.getTextOnBackgroundSecondary(), 34))
        }
        input.setTextColor(ThemeManager.getTextOnBackgroundPrimary())
        input.setHintTextColor(ThemeManager.getTextOnBackgroundSecondary())
        sendButton.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL; setColor(primary)
        }
        sendButton.setColorFilter(ThemeManager.getTextOnColorPrimary())

        // Bubble minimizado.
        bubble.text = context.getString(R.string.mei_mention_title)
        bubble.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_smart_sparkle, 0, 0, 0)
        bubble.compoundDrawablePadding = (6 * density).roundToInt()
        bubble.compoundDrawablesRelative.firstOrNull()?.setTint(ThemeManager.getTextOnColorPrimary())
        bubble.setTextColor(ThemeManager.getTextOnColorPrimary())
        bubble.background = GradientDrawable().apply {
            cornerRadius = 24f * density; setColor(primary)
        }

        // Handles de resize + íconos de control.
        resizeHandle.setColorFilter(ThemeManager.getTextOnBackgroundSecondary())
        resizeHandleLeft.setColorFilter(ThemeManager.getTextOnBackgroundSecondary())
        findViewById<ImageView>(R.id.panel_grip).setColorFilter(ThemeManager.getTextOnBackgroundSecondary())
        findViewById<ImageButton>(R.id.panel_minimize).setColorFilter(ThemeManager.getTextOnBackgroundSecondary())
        findViewById<ImageButton>(R.id.panel_close).setColorFilter(ThemeManager.getTextOnBackgroundSecondary())

        // Texto de la tarjeta vacía + topics.
        findViewById<TextView>(R.id.empty_title)?.setTextColor(ThemeManager.getTextOnBackgroundPrimary())
        findViewById<TextView>(R.id.empty_subtitle)?.setTextColor(primary)
        findViewById<TextView>(R.id.empty_or)?.setTextColor(ThemeManager.getTextOnBackgroundSecondary())
        listOf(
            R.id.empty_family_draft, R.id.empty_family_direct,
            R.id.empty_family_teach, R.id.empty_family_think
        ).forEach { id ->
            findViewById<TextView>(id)?.let { topic ->
                topic.setTextColor(ThemeManager.getTextOnBackgroundPrimary())
                topic.background = GradientDrawable().apply {
                    cornerRadius = 12f * density
                    setColor(ColorUtils.setAlphaComponent(ThemeManager.getTextOnBackgroundSecondary(), 24))
                }
            }
        }
    }

}
