/*
 * Stand-in for github.ankushsachdeva.emojicon.Helper.EmojiconTextView (the emojicon library, only
 * on JitPack): a text view with an emoji size and a "system default emoji" switch. The platform
 * draws the emoji itself, so the size is applied to the emoji characters with a relative span.
 */
package github.ankushsachdeva.emojicon.Helper;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class EmojiconTextView extends AppCompatTextView {
    private int emojiconSize;
    private boolean useSystemDefault;

    public EmojiconTextView(Context context) {
        super(context);
    }

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Emoji are only scaled here and drawn by the system font; the library swaps them for its
        // own emoji images unless system default is set.
        super.setText(EmojiSizing.apply(text, emojiconSize, getTextSize(), useSystemDefault), type);
    }

    /** The emoji size in pixels; 0 keeps the text size. */
    public void setEmojiconSize(int pixels) {
        // a subclass may set the size from its own setText: re-set the text only on a change
        if (pixels == emojiconSize) return;
        emojiconSize = pixels;
        setText(getText());
    }

    /** True leaves the emoji at the text size, as the system draws them. */
    public void setUseSystemDefault(boolean useSystemDefault) {
        if (useSystemDefault == this.useSystemDefault) return;
        this.useSystemDefault = useSystemDefault;
        setText(getText());
    }
}
