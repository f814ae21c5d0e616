/*
 * Shows a themed screen that renders an HTML string resource under a collapsing toolbar. onCreate
 * inflates the binding, installs the toolbar as the action bar, paints the background and toolbar
 * layout with the theme colour, then draws the text and back arrow in the contrasting text colour.
 */
package com.zenrilor.messaging.ui

import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.text.Html
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.databinding.ActivityPrivacyPolicyBinding
import com.zenrilor.messaging.ui.base.CACompatActivity

class PrivacyPolicyActivity : CACompatActivity() {

    private lateinit var binding: ActivityPrivacyPolicyBinding

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        binding = ActivityPrivacyPolicyBinding.inflate(layoutInflater)

        setContentView(binding.root)
        setSupportActionBar(findViewById(R.id.toolbar))

        binding.root.setBackgroundColor(ThemeManager.getColor())

        showToolbar(true)
        showBackButton(true)

        // title is the activity's own title, copied onto the toolbar layout.
        binding.toolbarLayout.title = title
        binding.toolbarLayout.setBackgroundColor(ThemeManager.getColor())
        // The two-argument fromHtml overload exists only from API 24, so older devices fall back
        // to the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            binding.privacyText.text = Html.fromHtml(getString(R.string.large_text), Html.FROM_HTML_MODE_LEGACY)
        else
            binding.privacyText.text = Html.fromHtml(getString(R.string.large_text))
        binding.privacyText.setTextColor(ThemeManager.getTextOnColorPrimary())

        // The navigation icon may be null, so tinting happens only when one exists; the tinted
        // drawable is assigned back to the toolbar.
        binding.toolbar.navigationIcon?.let {
            it.setColorFilter(
                ThemeManager.getTextOnColorPrimary(),
                PorterDuff.Mode.SRC_ATOP
            )
            binding.toolbar.navigationIcon = it
        }
    }
}
