/*
 * Stand-in for the AOSP "chips" library (com.android.ex.chips, not served by any registry here):
 * a MultiAutoCompleteTextView whose recipients stand as chips (DrawableRecipientChip spans) in its
 * text. A suggestion picked, or submitItem, turns the current token into a chip; ENTER commits the
 * typed token as a chip and is consumed (no newline); tapping a chip selects it, tapping a selected
 * chip removes it.
 */
package com.android.ex.chips;

import android.content.Context;
import android.net.Uri;
import android.text.Editable;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.MultiAutoCompleteTextView;

import com.android.ex.chips.recipientchip.DrawableRecipientChip;

import java.util.Arrays;

public class RecipientEditTextView extends MultiAutoCompleteTextView implements AdapterView.OnItemClickListener {
    private BaseRecipientAdapter adapter;

    public RecipientEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnItemClickListener(this);
    }

    @Override
    public <T extends android.widget.ListAdapter & android.widget.Filterable> void setAdapter(T adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof BaseRecipientAdapter) this.adapter = (BaseRecipientAdapter) adapter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public BaseRecipientAdapter getAdapter() {
        return adapter;
    }

    /** The chips, in the order they stand in the text. */
    public DrawableRecipientChip[] getRecipients() {
        final Spanned text = getText();
        DrawableRecipientChip[] chips = text.getSpans(0, text.length(), DrawableRecipientChip.class);
        Arrays.sort(chips, (a, b) -> text.getSpanStart(a) - text.getSpanStart(b));
        return chips;
    }

    public void submitItem(String name, String number) {
        submitItem(name, number, null);
    }

    public void submitItem(String name, String number, Uri photoUri) {
        if (number == null || number.isEmpty()) return;
        Editable text = getText();
        int end = getSelectionEnd() < 0 ? text.length() : getSelectionEnd();
        int start = getTokenStart(text, end);
        replaceWithChip(start, end, new RecipientEntry(name, number, photoUri));
    }

    /** Where the token being typed begins: after the last comma or chip, past the spaces that follow it. */
    private int getTokenStart(Editable text, int end) {
        // This stub finds the token with its own search for commas and chips, and never asks a
        // tokenizer set through setTokenizer. MultiAutoCompleteTextView and the chips library find
        // tokens through that tokenizer.
        int start = end;
        while (start > 0 && text.charAt(start - 1) != ','
                && text.getSpans(start - 1, start, DrawableRecipientChip.class).length == 0) {
            start--;
        }
        while (start < end && text.charAt(start) == ' ') start++;
        return start;
    }

    private void replaceWithChip(int start, int end, RecipientEntry entry) {
        Editable text = getText();
        String token = entry.getDestination() + ", ";
        text.replace(start, end, token);
        text.setSpan(new DrawableRecipientChip(entry), start, start + token.length() - 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setSelection(Math.min(start + token.length(), text.length()));
        dismissDropDown();
    }

    /** ENTER commits the first suggestion shown, else the token being typed, as a chip, and is consumed, as the library does. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_ENTER) return super.onKeyDown(keyCode, event);
        Editable text = getText();
        int end = getSelectionEnd() < 0 ? text.length() : getSelectionEnd();
        int start = getTokenStart(text, end);
        String typed = text.subSequence(start, end).toString().trim();
        if (isPopupShowing() && adapter != null && adapter.getCount() > 0) replaceWithChip(start, end, adapter.getItem(0));
        else if (!typed.isEmpty()) replaceWithChip(start, end, new RecipientEntry(typed, typed, null));
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_ENTER || super.onKeyUp(keyCode, event);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (adapter == null || position < 0 || position >= adapter.getCount()) return;
        RecipientEntry entry = adapter.getItem(position);
        Editable text = getText();
        int end = getSelectionEnd() < 0 ? text.length() : getSelectionEnd();
        replaceWithChip(getTokenStart(text, end), end, entry);
    }

    @Override
    protected void replaceText(CharSequence text) {
        // a picked suggestion becomes a chip in onItemClick, not plain text
    }

    /** A tap on a chip selects it; a tap on the selected chip removes it. */
    public void onClick(DrawableRecipientChip chip, int offset, float x, float y) {
        Editable text = getText();
        if (chip.isSelected()) {
            int start = text.getSpanStart(chip);
            int end = text.getSpanEnd(chip);
            text.removeSpan(chip);
            if (start >= 0) text.delete(start, Math.min(end + 1, text.length()));
        } else {
            for (DrawableRecipientChip other : getRecipients()) other.setSelected(false);
            chip.setSelected(true);
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getLayout() != null) {
            int offset = getOffsetForPosition(event.getX(), event.getY());
            DrawableRecipientChip[] hit = getText().getSpans(offset, offset, DrawableRecipientChip.class);
            if (hit.length > 0) {
                onClick(hit[0], offset, event.getX(), event.getY());
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
