/*
 * Binds one tab's views from root and wires the add button, then calls viewModel.init with both
 * hashes before collecting the facts and error flows in the owner's lifecycle scope. Each facts
 * emission rebuilds the whole tab in render: the basics text, the autopilot switch and one
 * code-built row per fact. Tapping a fact's text opens an edit dialog and its icon deletes it.
 * Neither action changes the views directly; they change only when the view model emits a new
 * facts value.
 */
package com.zenrilor.messaging.autopilot

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.domain.models.profilefacts.MAProfileFacts
import com.zenrilor.messaging.ui.profile.ProfileFactsViewModel
import com.zenrilor.messaging.ui.views.CASwitch
import kotlinx.coroutines.launch

/**
 * One tab of the profile hub: the facts Mei knows about the user (empty contact hash) or about one
 * contact. Lists the basics and the facts, adds, edits and deletes facts, and switches their use in
 * autopilot replies; every change goes through [ProfileFactsViewModel] to the server.
 */
class ProfileFactsController(
    private val context: Context,
    root: View,
    private val viewModel: ProfileFactsViewModel,
    owner: LifecycleOwner,
    userHash: String,
    contactHash: String,
) {
    private val basics: TextView = root.findViewById(R.id.facts_basics)
    private val list: LinearLayout = root.findViewById(R.id.facts_list)
    private val empty: TextView = root.findViewById(R.id.facts_empty)
    private val input: EditText = root.findViewById(R.id.facts_input)
    private val useInAutopilot: CASwitch = root.findViewById(R.id.facts_use_in_autopilot)

    init {
        root.findViewById<TextView>(R.id.facts_add).apply {
            setTextColor(ThemeManager.getColor())
            setOnClickListener {
                // The input is trimmed; blank input sends nothing and leaves the field as it is.
                val text = input.text?.toString()?.trim().orEmpty()
                if (text.isNotEmpty()) {
                    // The field is cleared right away, before the server has answered.
                    input.setText("")
                    viewModel.addFact(text)
                }
            }
        }
        // init comes before the collectors start, so the flows are already tied to these hashes.
        viewModel.init(userHash, contactHash)
        // A null facts value is skipped, so the last rendered list stays on screen.
        owner.lifecycleScope.launch { viewModel.facts.collect { it?.let(::render) } }
        owner.lifecycleScope.launch {
            viewModel.error.collect { failed ->
                if (failed) Toast.makeText(context, R.string.profile_facts_save_failed, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun render(facts: MAProfileFacts) {
        // Basics are hidden when the map is empty; otherwise they show one "key: value" line each,
        // in map order.
        basics.visibility = if (facts.basics.isEmpty()) View.GONE else View.VISIBLE
        basics.text = facts.basics.entries.joinToString("\n") { (k, v) -> "$k: $v" }
        // The listener is set after the value so a refresh does not write the value back.
        useInAutopilot.setOnCheckedChangeListener(null)
        useInAutopilot.isChecked = facts.useInAutopilot
        useInAutopilot.setOnCheckedChangeListener { _, checked -> viewModel.setUseInAutopilot(checked) }

        // Rows are thrown away and rebuilt on every emission, so no row keeps state between
        // renders.
        list.removeAllViews()
        empty.visibility = if (facts.facts.isEmpty()) View.VISIBLE else View.GONE
        val density = context.resources.displayMetrics.density
        facts.facts.forEach { fact ->
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                // 8 dp of vertical padding converted to pixels; at a density of 2.0 that is 16 px
                // on each side.
                setPadding(0, (8 * density).toInt(), 0, (8 * density).toInt())
            }
            row.addView(TextView(context).apply {
                text = fact.text
                setTextColor(ThemeManager.getTextOnBackgroundPrimary())
                // Inactive facts are still listed, editable and deletable, just drawn at half
                // opacity.
                alpha = if (fact.active) 1f else 0.5f
                // Width 0 with weight 1 lets the text take all the width the delete icon leaves.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                setOnClickListener { edit(fact.id, fact.text) }
            })
            row.addView(ImageView(context).apply {
                setImageResource(R.drawable.ic_delete_message)
                contentDescription = context.getString(R.string.profile_facts_delete)
                // Deletes at once with no confirmation; the row goes away when the new facts
                // arrive.
                setOnClickListener { viewModel.deleteFact(fact.id) }
            })
            list.addView(row)
        }
    }

    private fun edit(id: String, text: String) {
        val field = EditText(context).apply { setText(text) }
        AlertDialog.Builder(context)
            .setTitle(R.string.profile_facts_edit)
            .setView(field)
            .setPositiveButton(R.string.profile_facts_save) { _, _ ->
                val changed = field.text.toString().trim()
                // An empty or unchanged text sends nothing, so clearing a fact in the dialog does
                // not delete it.
                if (changed.isNotEmpty() && changed != text) viewModel.updateFact(id, changed)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
