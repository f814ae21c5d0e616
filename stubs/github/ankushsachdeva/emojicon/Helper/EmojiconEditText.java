/*
 * Stand-in for github.ankushsachdeva.emojicon.Helper.EmojiconEditText (the emojicon library, only
 * on JitPack): an edit text with an emoji size and a "system default emoji" switch; typed emoji
 * are sized with a relative span.
 */
package github.ankushsachdeva.emojicon.Helper;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class EmojiconEditText extends AppCompatEditText {
    private int emojiconSize;
    private boolean useSystemDefault;

    public EmojiconEditText(Context context) {
        super(context);
        init();
    }

    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EmojiconEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                // Typed emoji are only rescaled here for the system font to draw; the library
                // replaces them with its own emoji image spans unless system default is on.
                EmojiSizing.applyInPlace(s, emojiconSize, getTextSize(), useSystemDefault);
            }
        });
    }

    /** The emoji size in pixels; 0 keeps the text size. */
    public void setEmojiconSize(int pixels) {
        emojiconSize = pixels;
        Editable text = getText();
        if (text != null) EmojiSizing.applyInPlace(text, emojiconSize, getTextSize(), useSystemDefault);
    }

    /** True leaves the emoji at the text size, as the system draws them. */
    public void setUseSystemDefault(boolean useSystemDefault) {
        this.useSystemDefault = useSystemDefault;
        Editable text = getText();
        if (text != null) EmojiSizing.applyInPlace(text, emojiconSize, getTextSize(), useSystemDefault);
    }
}
