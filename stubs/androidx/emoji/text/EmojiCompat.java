/*
 * Stand-in for androidx.emoji.text.EmojiCompat (androidx.emoji, not served here): holds the one
 * configured instance. The platform's own emoji font draws emoji, so process() leaves text as it is.
 */
package androidx.emoji.text;

public class EmojiCompat {
    public static final int LOAD_STATE_LOADING = 0;
    public static final int LOAD_STATE_SUCCEEDED = 1;

    private static volatile EmojiCompat instance;
    private final Config config;

    private EmojiCompat(Config config) {
        this.config = config;
    }

    public static EmojiCompat init(Config config) {
        synchronized (EmojiCompat.class) {
            if (instance == null) instance = new EmojiCompat(config);
            return instance;
        }
    }

    public static EmojiCompat get() {
        if (instance == null) throw new IllegalStateException("EmojiCompat is not initialized.");
        return instance;
    }

    /**
     * Always reports loaded, unlike the library, which starts loading and may fail.
     */
    public int getLoadState() {
        return LOAD_STATE_SUCCEEDED;
    }

    /**
     * Returns text unchanged; the library adds emoji spans.
     */
    public CharSequence process(CharSequence text) {
        return text;
    }

    /** What the app configures: here only the source of the emoji font. */
    public abstract static class Config {
        protected Config() {
        }
    }
}
