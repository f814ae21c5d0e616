/*
 * Part of the stand-in for the emojicon library (JitPack only): scales emoji characters in a text
 * to the emoji size with RelativeSizeSpans.
 */
package github.ankushsachdeva.emojicon.Helper;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;

final class EmojiSizing {
    private EmojiSizing() { }

    static CharSequence apply(CharSequence text, int emojiSize, float textSize, boolean systemDefault) {
        if (text == null || emojiSize <= 0 || systemDefault || textSize <= 0 || !hasEmoji(text)) return text;
        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        applyInPlace(sb, emojiSize, textSize, false);
        return sb;
    }

    static void applyInPlace(Spannable text, int emojiSize, float textSize, boolean systemDefault) {
        for (EmojiSpan old : text.getSpans(0, text.length(), EmojiSpan.class)) text.removeSpan(old);
        if (emojiSize <= 0 || systemDefault || textSize <= 0) return;
        float scale = emojiSize / textSize;
        int i = 0;
        while (i < text.length()) {
            int cp = Character.codePointAt(text, i);
            int len = Character.charCount(cp);
            if (isEmoji(cp)) {
                text.setSpan(new EmojiSpan(scale), i, i + len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            i += len;
        }
    }

    private static boolean hasEmoji(CharSequence text) {
        for (int i = 0; i < text.length(); ) {
            int cp = Character.codePointAt(text, i);
            if (isEmoji(cp)) return true;
            i += Character.charCount(cp);
        }
        return false;
    }

    static boolean isEmoji(int cp) {
        return (cp >= 0x1F300 && cp <= 0x1FAFF) || (cp >= 0x2600 && cp <= 0x27BF) || (cp >= 0x1F000 && cp <= 0x1F2FF);
    }

    private static final class EmojiSpan extends RelativeSizeSpan {
        EmojiSpan(float proportion) {
            super(proportion);
        }
    }
}
