package com.zenrilor.messaging.ui.views;

import static com.zenrilor.messaging.enums.CAPreference.BACKGROUND;
import static com.zenrilor.messaging.enums.CAPreference.FONT_FAMILY;
import static com.zenrilor.messaging.enums.CAPreference.FONT_SIZE;
import static com.zenrilor.messaging.enums.CAPreference.FONT_WEIGHT;
import static com.zenrilor.messaging.enums.CAPreference.SYSTEM_DEFAULT_EMOJI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.FontManager;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.common.utils.Units;
import com.zenrilor.messaging.ui.base.ContentListener;

import github.ankushsachdeva.emojicon.Helper.EmojiconEditText;

/**
 * A custom android edit text implementation which overrides a few
 * methods from the default implementation so that we can add
 * pill hints, rich content input and delete / selection hooks
 */
public class MAEmojiEditText extends EmojiconEditText {
    /**
     * Invoked from onKeyPreIme when back is released; its return value decides whether the back
     * event is consumed.
     */
    public CodeBlockCallback backButtonCallback;
    private boolean mTextChangedListenerEnabled = true;
    private ContentListener listener;
    private Context mContext;

    // this code will allow the text view to show an optional
    // pill hint after the text
    private CharSequence pillHint;
    /**
     * Text length at which the pill hint is drawn; the hint shows only while the text is exactly
     * this long, and zero or less hides it.
     */
    private int pillHintOffset = 0;
    private int pillHintColor = 0;
    /**
     * Built lazily in onDraw from the current text paint, and reset to null whenever the hint
     * changes so the new color is applied.
     */
    private Paint pillHintPaint;

    /**
     * Returning true from onDelete swallows the delete, both for hardware backspace and for soft
     * keyboard deletes that remove text before the cursor only.
     */
    public interface DeleteGate {
        boolean onDelete();
    }

    /**
     * Called after the platform has already updated the selection, so it sees the final start and
     * end.
     */
    public interface SelectionGuard {
        void onSelectionChanged(int start, int end);
    }

    public DeleteGate deleteGate;
    // end pill hint code

    public SelectionGuard selectionGuard;

    public MAEmojiEditText(Context context) {
        super(context);
        if(!isInEditMode()) {
            init(context);
        }
    }

    public MAEmojiEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        if(!isInEditMode()) {
            init(context);
        }
    }

    /**
     * A method made to allow the text view to show an optional pill styled
     * hint when there is a deletable object at the end of the text view
     */
    public void setPillHint(CharSequence hint, int offset, int color) {
        pillHint = hint;
        pillHintOffset = offset;
        pillHintColor = color;
        // Dropping the cached paint forces onDraw to rebuild it with the new color and the current
        // text size.
        pillHintPaint = null;
        invalidate();
    }

    /**
     * A method used to add common methods which must be
     * registered on each instance
     */
    private void init(Context context) {
        // Kept for the live preference callbacks, which resolve fonts and sizes against this
        // context.
        mContext = context;

        // set font
        LiveViewManager.registerView(FONT_FAMILY, this, (key) -> {
            postUiChange(() -> {
                setTypeface(FontManager.getFont(mContext));
            });
        });

        // set font weight
        LiveViewManager.registerView(FONT_WEIGHT, this, (key) -> {
            postUiChange(() -> {
                setTypeface(FontManager.getFont(mContext));
            });
        });

        // set font size
        LiveViewManager.registerView(FONT_SIZE, this, (key) -> {
            postUiChange(() -> {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, FontManager.getTextSize(1));
                // Emoji are drawn at 1.4 times the text size in pixels, truncated to int before
                // scaling; e.g. 100px text gives 140px emoji.
                setEmojiconSize((int)((int) Units.spToPx(mContext, FontManager.getTextSize(1)) * 1.4f));
            });
        });

        // handle background
        LiveViewManager.registerView(BACKGROUND, this, (key) -> {
            postUiChange(() -> {
                // Re-applies the text size alongside the hint color when the background preference
                // changes.
                setTextSize(TypedValue.COMPLEX_UNIT_SP, FontManager.getTextSize(1));
                setHintTextColor(ThemeManager.getTextOnBackgroundSecondary());
            });
        });

        // set system default emoji
        LiveViewManager.registerView(SYSTEM_DEFAULT_EMOJI, this, (key) -> {
            postUiChange(() -> {
                setUseSystemDefault(CAPreferences.getBoolean(SYSTEM_DEFAULT_EMOJI));
            });
        });

        // Re-sets the current text so it passes through the overridden setText and is wrapped in a
        // SpannableStringBuilder.
        setText(getText());
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Empty or null text is passed through unwrapped; anything else is copied into a
        // SpannableStringBuilder so spans can be attached.
        if(!TextUtils.isEmpty(text)) {
            text = new SpannableStringBuilder(text);
        }

        super.setText(text, type);
    }


    /**
     * Lets callers mute the change listener during programmatic edits without removing the
     * watcher.
     */
    public void setTextChangedListenerEnabled(boolean enabled) {
        mTextChangedListenerEnabled = enabled;
    }

    /**
     * A null listener is ignored; each non-null call adds another watcher, so repeated calls
     * stack.
     */
    public void setTextChangedListener(final TextChangedListener textChangedListener) {
        if (textChangedListener != null) {
            addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (mTextChangedListenerEnabled) {
                        // the listener interface defines no callback to deliver the change to
                        throw null;
                    }
                }
            });
        }
    }

    public interface TextChangedListener {
    }

    /**
     * The overridden method which handles content (GIF and images)
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        // The content MIME types must be set on editorInfo before wrapping, so the keyboard knows
        // it may offer images and GIFs.
        final InputConnection ic = super.onCreateInputConnection(editorInfo);
        EditorInfoCompat.setContentMimeTypes(editorInfo,
                new String[] { "image/png", "image/jpeg", "image/jpg", "image/gif" });

        final InputConnectionCompat.OnCommitContentListener callback =
                new InputConnectionCompat.OnCommitContentListener() {
                    @Override public boolean onCommitContent(InputContentInfoCompat inputContentInfo, int flags, Bundle opts) {
                        try {
                            // Permission on the content URI is requested before handing it on; any
                            // failure, including a null listener, makes the commit report false.
                            inputContentInfo.requestPermission();
                            listener.onContentAdded(inputContentInfo.getContentUri());
                            return true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            // return true if succeeded, false otherwise
                            return false;
                        }
                    }
                };

        // Wrapped twice: the compat wrapper routes commitContent to the callback, and the outer
        // wrapper intercepts deletes.
        final InputConnection ic2 = InputConnectionCompat.createWrapper(ic, editorInfo, callback);
        return new InputConnectionWrapper(ic2, true) {
            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                // Only backward deletes (text before the cursor, none after) are offered to the
                // gate; forward deletes always go through.
                if (deleteGate != null && beforeLength >= 1 && afterLength == 0) {
                    if (deleteGate.onDelete()) {
                        return true;
                    }
                }
                return super.deleteSurroundingText(beforeLength, afterLength);
            }
        };
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        if (selectionGuard != null) {
            selectionGuard.onSelectionChanged(selStart, selEnd);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL && deleteGate != null) {
            if (deleteGate.onDelete()) return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CharSequence hint = pillHint;
        Layout layout = getLayout();
        // Drawn only when the text length equals the offset, so typing or deleting any character
        // hides the hint.
        if (hint != null && pillHintOffset > 0 && layout != null && getText() != null && getText().length() == pillHintOffset) {
            if (pillHintPaint == null) {
                pillHintPaint = new Paint(getPaint());
                pillHintPaint.setColor(pillHintColor);
            }

            int line = layout.getLineForOffset(pillHintOffset);
            float startX = getTotalPaddingLeft() - getScrollX();
            // Starts at the x of the caret position at the offset, corrected for padding and
            // horizontal scroll.
            startX += layout.getPrimaryHorizontal(pillHintOffset);

            // offset for the chip background padding (4dp)
            float extraPad = 4f * getResources().getDisplayMetrics().density;
            // Uses the baseline of the line holding the offset, so the hint lines up with the last
            // line of text.
            float baseLine = layout.getLineBaseline(line) + getTotalPaddingTop() - getScrollY();

            canvas.drawText(hint, 0, hint.length(), startX + extraPad, baseLine, pillHintPaint);
        }
    }

    public void setListener(ContentListener listener) {
        this.listener = listener;
    }

    /**
     * A method used to run UI changes and avoid crashes
     * when views are disposed
     */
    public void postUiChange(Runnable runnable) {
        try {
            runnable.run();
        } catch (Exception e) {
            post(runnable);
        }
    }

    /**
     * The method which handles key events when the keyboard is open
     * and before the view checks for the keyboard, this method helps
     * us to intercept the back buttons event and tell the parent screen
     * that the key has been clicked
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the release of back is reported; with no callback set, the event is left unhandled
        // by returning false.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if(backButtonCallback != null) {
                return backButtonCallback.callback();
            }

            return false;
        }

        // Non-back keys are dispatched through dispatchKeyEvent rather than the superclass
        // onKeyPreIme.
        return super.dispatchKeyEvent(event);
    }

    /**
     * A method used to release all resources used by the text view
     * when detaching from the parent
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LiveViewManager.unRegisterView(FONT_FAMILY, this);
        LiveViewManager.unRegisterView(FONT_WEIGHT, this);
        LiveViewManager.unRegisterView(FONT_SIZE, this);
        LiveViewManager.unRegisterView(BACKGROUND, this);
        LiveViewManager.unRegisterView(SYSTEM_DEFAULT_EMOJI, this);
    }

}
