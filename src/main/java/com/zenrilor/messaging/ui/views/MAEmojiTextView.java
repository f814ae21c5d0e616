/*
 * Shows read-only emoji text whose color, typeface, size, formatting and emoji rendering follow
 * app preferences, with a type code read from XML choosing the variant. setType registers one
 * listener per preference key with LiveViewManager, each applied through postUiChange;
 * onDetachedFromWindow unregisters them all and onAttachedToWindow registers them again by calling
 * setType, so the mDetached flag must stay in step with both. The setText override uppercases
 * caption types, enlarges texts made only of one or two emoji using getNonEmojiCount, and
 * optionally styles the text. A custom selection action mode adds a menu item that turns the
 * selected text, or all of it, into a tag.
 */
package com.zenrilor.messaging.ui.views;

import static com.zenrilor.messaging.enums.CAPreference.BACKGROUND;
import static com.zenrilor.messaging.enums.CAPreference.FONT_FAMILY;
import static com.zenrilor.messaging.enums.CAPreference.FONT_SIZE;
import static com.zenrilor.messaging.enums.CAPreference.FONT_WEIGHT;
import static com.zenrilor.messaging.enums.CAPreference.SYSTEM_DEFAULT_EMOJI;
import static com.zenrilor.messaging.enums.CAPreference.TEXT_FORMATTING;
import static com.zenrilor.messaging.enums.CAPreference.THEME;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.FontManager;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.common.utils.Units;
import com.zenrilor.messaging.crushh.utillities.TagDataHandler;
import com.zenrilor.messaging.crushh.utillities.TagSelectorHelperKt;
import com.zenrilor.messaging.utils.TextUtils;

import github.ankushsachdeva.emojicon.Helper.EmojiconTextView;

/**
 * A custom textview implementation that uses emojicon text view as the parent
 * class
 */
public class MAEmojiTextView extends EmojiconTextView {
    private final String TAG = MAEmojiTextView.class.getSimpleName();
    private Context mContext;

    /**
     * Menu item id for the tag action; as a final int with a constant value it can serve as the
     * switch case label in onActionItemClicked.
     */
    public final int Add_TAG_ID = 66;
    /**
     * Type code from the styled attribute, default 1; it picks the text color, font and size,
     * uppercasing for 7 and 12, theme tracking for 4 and no emoji resizing for 2.
     */
    private int mType = 1;
    private boolean mOnColorBackground = false;
    /**
     * Set on detach so that the next attach registers again the preference listeners that
     * detaching removed.
     */
    private boolean mDetached = false;

    public MAEmojiTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        if(!isInEditMode()) {
            init(context, attributeSet);
        }
    }

    private void init(Context context, AttributeSet attributeSet) {
        mContext = context;
        if(attributeSet != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.MAEmojiTextView);
            // Index 0 of the MAEmojiTextView styleable holds the type; 1 is used when the
            // attribute is absent.
            mType = typedArray.getInt(0, 1);
            typedArray.recycle();
        }

        setTextColor(FontManager.getTextColor(mContext, mType));
        // Runs the text already set back through the overridden setText so the emoji sizing and
        // formatting use the type just read.
        setText(getText());
        // make sure the view type is set
        setType(mType);
        // set the default system type
        setUseSystemDefault(CAPreferences.getBoolean(SYSTEM_DEFAULT_EMOJI));

        setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                menu.add(Menu.NONE, Add_TAG_ID, Menu.NONE, R.string.add_tag);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false reports that the menu was not changed while preparing.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case Add_TAG_ID:
                        // Passes the selection, or the whole text when the view is not focused, to
                        // the tag helper.
                        TagSelectorHelperKt.addSelectedTextAsCustomTag(mContext, getContext(), MAEmojiTextView.this, getSelectedTextOrAll());
                        mode.finish();
                        return true;
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Clears the tag handler's listeners whenever the action mode closes, whether or
                // not the tag item was chosen.
                TagDataHandler.clearListeners();
            }
        });
    }

    /**
     * A method used to set the type of text view used i.e
     * primary text, secondary text, or bubble text size
     */
    public void setType(int type) {
        mType = type;

        // Only type 4 listens to THEME so its color follows theme changes; the THEME unregister on
        // detach runs for every type.
        if(mType == 4) {
            // bubble text follows the theme color
            LiveViewManager.registerView(THEME, this, (key) -> {
                postUiChange(() -> setTextColor(FontManager.getTextColor(mContext, mType)));
            });
        }

        // set font
        LiveViewManager.registerView(FONT_FAMILY, this, (key) -> {
            postUiChange(() -> {
                // Uses the argument captured at registration, not the value of mType when the
                // change fires.
                int textSize = type;
                setTypeface(FontManager.getFont(mContext, textSize));
            });
        });

        // set font weight
        LiveViewManager.registerView(FONT_WEIGHT, this, (key) -> {
            postUiChange(() -> {
                int textSize = type;
                setTypeface(FontManager.getFont(mContext, textSize));
            });
        });

        // set font size
        LiveViewManager.registerView(FONT_SIZE, this, (key) -> {
            postUiChange(() -> {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, FontManager.getTextSize(mType));
                // Emoji glyph size follows base size 1, not mType: if 16sp converts to 42px, 42 *
                // 1.4 = 58.8 is truncated to 58px.
                setEmojiconSize((int)((int) Units.spToPx(mContext, FontManager.getTextSize(1)) * 1.4f));
            });
        });

        // handle background
        LiveViewManager.registerView(BACKGROUND, this, (key) -> {
            postUiChange(() -> {
                setTextColor(FontManager.getTextColor(mContext, mType));
            });
        });

        LiveViewManager.registerView(TEXT_FORMATTING, this, (key) -> {
            // Re-applies the current text so the formatting branch in setText reflects the new
            // setting.
            postUiChange(() -> setText(getText(), BufferType.NORMAL));
        });

        LiveViewManager.registerView(SYSTEM_DEFAULT_EMOJI, this, (key) -> {
            postUiChange(() -> {
                setUseSystemDefault(CAPreferences.getBoolean(SYSTEM_DEFAULT_EMOJI));
            });
        });
    }

    public void setOnColorBackground(boolean onColorBackground) {
        // Only types 1, 2 and 3 are recolored, and type 1 also gets a matching link color; other
        // types keep their current color.
        if(onColorBackground) {
            if(mType == 1) {
                setTextColor(ThemeManager.getTextOnColorPrimary());
                setLinkTextColor(ThemeManager.getTextOnColorPrimary());
            }else if(mType == 2 || mType == 3) {
                setTextColor(ThemeManager.getTextOnColorSecondary());
            }
        }else {
            if(mType == 1) {
                setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                setLinkTextColor(ThemeManager.getTextOnBackgroundPrimary());
            }else if(mType == 2 || mType == 3) {
                setTextColor(ThemeManager.getTextOnBackgroundSecondary());
            }
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // caption types are shown in uppercase
        if(mType == 7 || mType == 12) {
            text = text.toString().toUpperCase();
        }

        // Type 2 skips emoji sizing. For other types, with a base size of 16sp and system emoji, a
        // lone emoji is drawn at 40sp, two emoji at 32sp and anything else at 16sp; without system
        // emoji the emojicon pixel size is scaled by 2.5, 2 or 1.4 instead.
        if(mType != 2) {
            int[] stats = getNonEmojiCount(text);
            int emojiCount = stats[0];
            int nonEmojiCount = stats[1];
            // The second count is the non-emoji char count minus one, so "<= 0" allows at most one
            // other char, such as a trailing space.
            if(emojiCount == 1 && nonEmojiCount <= 0) {
                // a single emoji is shown larger
                if(CAPreferences.getBoolean(SYSTEM_DEFAULT_EMOJI)) {
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, FontManager.getTextSize(1) * 2.5f);
                }else {
                    setEmojiconSize((int)((int) Units.spToPx(getContext(), FontManager.getTextSize(1)) * 2.5f));
                }
            }else if(emojiCount == 2 && nonEmojiCount <= 0) {
                if(CAPreferences.getBoolean(SYSTEM_DEFAULT_EMOJI)) {
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, FontManager.getTextSize(1) * 2);
                }else {
                    setEmojiconSize((int) Units.spToPx(getContext(), FontManager.getTextSize(1)) * 2);
                }
            }else {
                if(CAPreferences.getBoolean(SYSTEM_DEFAULT_EMOJI)) {
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, FontManager.getTextSize(1));
                }else {
                    setEmojiconSize((int)((int) Units.spToPx(getContext(), FontManager.getTextSize(1)) * 1.4f));
                }
            }
        }

        // check if we need to format the text
        if(CAPreferences.getBoolean(TEXT_FORMATTING)) {
            // Formatted text is set as an editable buffer; the raw text below is set as a normal
            // one.
            CharSequence result = TextUtils.styleText(text);
            if(result != null) {
                result.length();
            }

            super.setText(result, BufferType.EDITABLE);
        }else {
            // use raw value
            super.setText(text, BufferType.NORMAL);
        }
    }

    /**
     * Returns {emoji count, non-emoji count minus one} from a per-char scan. Each surrogate or
     * OTHER_SYMBOL char adds one to the emoji tally, which is then halved: one emoji stored as two
     * surrogate chars gives {1, -1}, two such emoji plus one letter give {2, 0}. A null text gives
     * {0, 0}.
     */
    public static int[] getNonEmojiCount(CharSequence text) {
        if(text == null) {
            return new int[2];
        }

        String str = text.toString();

        int emojiCount = 0;
        int nonEmojiCount = 0;

        int i = 0;
        while (i < str.length()) {
            int type = Character.getType(str.charAt(i));
            if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                // is an emoji

                emojiCount++;
            } else {
                nonEmojiCount++;
            }

            i++;
        }

        return new int[] { emojiCount / 2, nonEmojiCount - 1 };
    }

    /**
     * A method used to run UI changes and avoid crashes
     * when views are disposed
     */
    public void postUiChange(Runnable runnable) {
        // Runs the change at once; if it throws, the same runnable is posted to the view's queue
        // to run later.
        try {
            runnable.run();
        } catch (Exception e) {
            post(runnable);
        }
    }

private CharSequence getSelectedTextOrAll() {
	// Selection indexes may come back reversed or as -1 when there is no selection; min and max
	// order them and clamp at 0, so a selection from 5 back to 2 yields 2 to 5.
	int start = Math.max(0, Math.min(getSelectionStart(), getSelectionEnd()));
	int end = Math.max(0, Math.max(getSelectionStart(), getSelectionEnd()));
	
	// An unfocused view hands over its whole text.
	if (!isFocused()) {
		start = 0;
		end = getText().length();
	}
	
	return getText().subSequence(start, end);
}

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only a view that has been detached registers again; the first attach relies on the
        // registrations made in init.
        if(mDetached) {
            mDetached = false;
            setType(mType);
        }
    }

    /**
     * A method used to release all resources used by the text view
     * when detaching from the parent
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mDetached = true;
        // Removes every key that setType may register, including THEME even when the type never
        // registered it.
        LiveViewManager.unRegisterView(THEME, this);
        LiveViewManager.unRegisterView(FONT_FAMILY, this);
        LiveViewManager.unRegisterView(FONT_WEIGHT, this);
        LiveViewManager.unRegisterView(FONT_SIZE, this);
        LiveViewManager.unRegisterView(TEXT_FORMATTING, this);
        LiveViewManager.unRegisterView(BACKGROUND, this);
        LiveViewManager.unRegisterView(SYSTEM_DEFAULT_EMOJI, this);
    }

}
