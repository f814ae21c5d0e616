/*
 * Builds the picker from plain settings held in fields. initialize() fills them before the dialog
 * is shown, onSaveInstanceState writes them to the bundle, and onCreateDialog reads them back
 * after a recreation before laying out one ColorPickerSwatch per colour in a GridLayout. Each
 * swatch reports to the dialog itself, which records the pick, forwards it to the outside listener
 * and dismisses. The listener is not part of the saved state, so it must be set again on a
 * recreated dialog.
 */
package com.zenrilor.messaging.ui.views.colorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.GridLayout;

/**
 * A dialog of colour patches in a grid: picking one hands it to the listener and closes the
 * dialog. initialize() sets the title, the colours, the chosen one, the columns and the patch size
 * (SIZE_LARGE or SIZE_SMALL).
 */
public class ColorPickerDialog extends DialogFragment implements ColorPickerSwatch.OnColorSelectedListener {

    public static final int SIZE_LARGE = 1;
    public static final int SIZE_SMALL = 2;

    private static final String KEY_TITLE_ID = "title_id";
    private static final String KEY_COLORS = "colors";
    private static final String KEY_SELECTED_COLOR = "selected_color";
    private static final String KEY_COLUMNS = "columns";
    private static final String KEY_SIZE = "size";

    private int mTitleResId;
    /**
     * Empty until initialize() runs, so a dialog shown without it has no patches; the caller's
     * array is kept as given, not copied.
     */
    private int[] mColors = new int[0];
    private int mSelectedColor;
    private int mColumns = 4;
    /**
     * Any value other than SIZE_LARGE gives the small patch.
     */
    private int mSize = SIZE_SMALL;
    private ColorPickerSwatch.OnColorSelectedListener mListener;

    public void initialize(int titleResId, int[] colors, int selectedColor, int columns, int size) {
        mTitleResId = titleResId;
        mColors = colors;
        mSelectedColor = selectedColor;
        mColumns = columns;
        mSize = size;
    }

    public void setOnColorSelectedListener(ColorPickerSwatch.OnColorSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Each saved value falls back to the field's current value when its key is absent.
            mTitleResId = savedInstanceState.getInt(KEY_TITLE_ID, mTitleResId);
            int[] colors = savedInstanceState.getIntArray(KEY_COLORS);
            if (colors != null) mColors = colors;
            mSelectedColor = savedInstanceState.getInt(KEY_SELECTED_COLOR, mSelectedColor);
            mColumns = savedInstanceState.getInt(KEY_COLUMNS, mColumns);
            mSize = savedInstanceState.getInt(KEY_SIZE, mSize);
        }
        float density = getActivity().getResources().getDisplayMetrics().density;
        // The patch side is 64 dp for SIZE_LARGE, else 48 dp; at density 2.0 a small patch is 96
        // px, with 16 px margins and 32 px of grid padding.
        int side = (int) ((mSize == SIZE_LARGE ? 64 : 48) * density);
        int margin = (int) (8 * density);
        GridLayout grid = new GridLayout(getActivity());
        // A column count of zero or less becomes one column.
        grid.setColumnCount(Math.max(1, mColumns));
        grid.setPadding(margin * 2, margin * 2, margin * 2, margin * 2);
        for (int color : mColors) {
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = side;
            params.height = side;
            params.setMargins(margin, margin, margin, margin);
            // The ring is chosen by exact int equality, so every patch equal to mSelectedColor is
            // ringed.
            grid.addView(new ColorPickerSwatch(getActivity(), color, color == mSelectedColor, this), params);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(grid);
        // A title id of 0 means no title.
        if (mTitleResId != 0) builder.setTitle(mTitleResId);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_TITLE_ID, mTitleResId);
        outState.putIntArray(KEY_COLORS, mColors);
        outState.putInt(KEY_SELECTED_COLOR, mSelectedColor);
        outState.putInt(KEY_COLUMNS, mColumns);
        outState.putInt(KEY_SIZE, mSize);
    }

    @Override
    public void onColorSelected(int color) {
        mSelectedColor = color;
        if (mListener != null) mListener.onColorSelected(color);
        dismiss();
    }
}
