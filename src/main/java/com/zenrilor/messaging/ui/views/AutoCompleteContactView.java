/*
 * A recipient entry field with autocomplete chips that tells an OnRecipientChanged listener when
 * recipients may have changed. It notifies on a click on an already selected chip, 50 ms after a
 * suggestion is picked, and when the text shrinks by exactly one character. init subscribes to
 * LiveViewManager for font, size, background and mobile-only preferences, and onDetachedFromWindow
 * removes all five. After a paste, it rewrites the clipboard's first item with all whitespace
 * removed.
 */
package com.zenrilor.messaging.ui.views;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Spannable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.MultiAutoCompleteTextView;

import com.android.ex.chips.BaseRecipientAdapter;
import com.android.ex.chips.RecipientEditTextView;
import com.android.ex.chips.recipientchip.DrawableRecipientChip;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.FontManager;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.interfaces.OnRecipientChanged;
import com.zenrilor.messaging.ui.base.CACompatActivity;

import dagger.hilt.android.internal.managers.FragmentComponentManager;

public class AutoCompleteContactView
        extends RecipientEditTextView
        implements AdapterView.OnItemClickListener {

    public static final String TAG = AutoCompleteContactView.class.getSimpleName();
    private OnRecipientChanged listener;
    private BaseRecipientAdapter mAdapter;
    private CACompatActivity mContext;

    public AutoCompleteContactView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Skipped in the layout editor preview, where no app activity exists.
        if (!isInEditMode()) {
            init(context);
        }
    }

    private void init(Context context) {
        Context fragmentActivity = FragmentComponentManager.findActivity(context);
        // mContext stays null when the context does not resolve to a CACompatActivity. The
        // callbacks and onTextPaste check for that.
        mContext = fragmentActivity instanceof CACompatActivity ? (CACompatActivity) fragmentActivity : null;
        mAdapter = new BaseRecipientAdapter(1, getContext());
        // Suggestions appear after one typed character, and commas separate recipients.
        setThreshold(1);
        setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        setAdapter(mAdapter);
        setOnItemClickListener(this);
        // Each registration is keyed by preference and view and must be matched by an
        // unRegisterView call in onDetachedFromWindow.
        LiveViewManager.registerView(CAPreference.FONT_FAMILY, this, preference -> {
            if (mContext != null) {
                setTypeface(FontManager.getFont(mContext));
            }
        });
        LiveViewManager.registerView(CAPreference.FONT_WEIGHT, this, preference -> {
            if (mContext != null) {
                setTypeface(FontManager.getFont(mContext));
            }
        });
        LiveViewManager.registerView(CAPreference.FONT_SIZE, this, preference -> {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, FontManager.getTextSize(1));
        });
        LiveViewManager.registerView(CAPreference.BACKGROUND, this, preference -> {
            setTextColor(ThemeManager.getTextOnBackgroundPrimary());
            setHintTextColor(ThemeManager.getTextOnBackgroundSecondary());
        });
        LiveViewManager.registerView(CAPreference.MOBILE_ONLY, this, preference -> {
            if (mAdapter != null && mContext != null) {
                SharedPreferences sharedPreferences = mContext.getPrefs();
                mAdapter.setShowMobileOnly(sharedPreferences.getBoolean("pref_key_mobile_only", false));
            }
        });
    }

    @Override
    public void onClick(DrawableRecipientChip chip, int offset, float x, float y) {
        Log.d(TAG, "onClick DrawableRecipientChip");
        // Notifies only for an already selected chip, and before the superclass handles the click.
        if (chip.isSelected() && listener != null) {
            listener.onRecipientChanged();
        }
        super.onClick(chip, offset, x, y);
    }

    public OnRecipientChanged getListener() {
        return listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "onItemClick AdapterView");
        // Handler() posts to the current thread's looper, so the listener runs 50 ms after
        // super.onItemClick below has returned.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.onRecipientChanged();
                }
            }
        }, 50);

        super.onItemClick(parent, view, position, id);
    }

    public void setOnItemChangedListener(OnRecipientChanged onRecipientChangedListener) {
        listener = onRecipientChangedListener;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // For example, deleting one character gives lengthBefore 1 and lengthAfter 0, so diff is
        // 1. Typing, pasting or multi-character deletions do not notify.
        int diff = lengthBefore - lengthAfter;

        if (diff == 1 && listener != null) {
            listener.onRecipientChanged();
        }
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }

    Spannable getSpannable() {
        return getText();
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // The superclass performs the action first, and its result is returned whatever the hooks
        // below do.
        final boolean consumed = super.onTextContextMenuItem(id);

        switch (id) {
            case android.R.id.cut:
                onTextCut();
                break;
            case android.R.id.copy:
                onTextCopy();
                break;
            case android.R.id.paste:
                onTextPaste();
                break;
        }

        return consumed;
    }

    /**
     * Empty hook for cut; onTextCopy below is likewise empty.
     */
    public void onTextCut() {
    }

    public void onTextCopy() {
    }

    public void onTextPaste() {
        if (mContext == null) {
            return;
        }

        ClipboardManager mgr = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = mgr.getPrimaryClip();

        if (clipData != null && clipData.getItemCount() > 0) {
            ClipData oldText = clipData;
            // Runs after the paste has already used the original text; for example, "555 123 4567"
            // is stored back as "5551234567" for later pastes.
            ClipData newText = ClipData.newPlainText(null, ("" + oldText.getItemAt(0).coerceToText(mContext)).replaceAll("\\s", ""));
            mgr.setPrimaryClip(newText);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the listener and every preference registration so a detached view gets no more
        // callbacks.
        listener = null;
        LiveViewManager.unRegisterView(CAPreference.MOBILE_ONLY, this);
        LiveViewManager.unRegisterView(CAPreference.FONT_FAMILY, this);
        LiveViewManager.unRegisterView(CAPreference.FONT_WEIGHT, this);
        LiveViewManager.unRegisterView(CAPreference.FONT_SIZE, this);
        LiveViewManager.unRegisterView(CAPreference.BACKGROUND, this);
    }
}
