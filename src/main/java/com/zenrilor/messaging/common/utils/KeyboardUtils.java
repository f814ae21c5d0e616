package com.zenrilor.messaging.common.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/** Shows and hides the soft keyboard. */
public class KeyboardUtils {

    private static InputMethodManager imm(Context context) {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /** Hides the keyboard of the activity's focused view. */
    public static void hide(Context context) {
        if (context instanceof Activity) {
            View focus = ((Activity) context).getCurrentFocus();
            hide(context, focus != null ? focus : ((Activity) context).getWindow().getDecorView());
        }
    }

    public static void hide(Context context, View view) {
        if (context == null || view == null) return;
        InputMethodManager imm = imm(context);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Shows the keyboard for whatever has the focus. */
    public static void show(Context context) {
        InputMethodManager imm = imm(context);
        if (imm != null) imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /** Shows the keyboard for the view. */
    public static void showReal(Context context, View view) {
        if (context == null || view == null) return;
        InputMethodManager imm = imm(context);
        if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /** Focuses the view and shows the keyboard for it once it is laid out. */
    public static void showAndFocus(Context context, View view) {
        if (context == null || view == null) return;
        view.requestFocus();
        view.post(() -> showReal(context, view));
    }
}
