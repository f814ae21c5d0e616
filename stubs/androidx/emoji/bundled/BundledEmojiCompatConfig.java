/*
 * Stand-in for androidx.emoji.bundled.BundledEmojiCompatConfig (androidx.emoji-bundled, not served
 * here): the configuration that uses the emoji font bundled with the app.
 */
package androidx.emoji.bundled;

import android.content.Context;

import androidx.emoji.text.EmojiCompat;

public class BundledEmojiCompatConfig extends EmojiCompat.Config {
    private final Context context;

    /**
     * Unlike the library's config, this loads no bundled emoji font; the context is only kept.
     */
    public BundledEmojiCompatConfig(Context context) {
        this.context = context.getApplicationContext();
    }
}
