/*
 * Shows user feedback as toasts and snackbars tinted with ThemeManager colours. Toasts use the
 * application context, and themed toasts may be requested from any thread because they are
 * re-posted to the main looper. Snackbars are attached to an Activity's content view only after
 * isValidContext accepts the context. applySnackbarTheme is public, so snackbars built elsewhere
 * can get the same colours.
 */
package com.zenrilor.messaging.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zenrilor.MessagingApp;
import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.utils.ColorUtils;

import java.util.concurrent.TimeUnit;

public class Console {

    /**
     * Bound to the main looper so that calls from other threads can be replayed on the UI thread.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    public static void t(String message) {
        // Concatenating with an empty string turns a null message into the text "null" instead of
        // throwing.
        Toast.makeText(MessagingApp.application.getApplicationContext(), "" + message, Toast.LENGTH_SHORT).show();
    }

    public static void toastThemed(String message, boolean center, int length) {
        // re-post to the main thread when called from another thread
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Re-invokes itself with the same arguments, so the body below always runs on the main
            // thread.
            sMainHandler.post(() -> toastThemed(message, center, length));
            return;
        }

        try {
            Toast toast = Toast.makeText(MessagingApp.application.getApplicationContext(), "" + message, length);
            if (center) {
                toast.setGravity(Gravity.CENTER, 0, 0);
            }

            // On recent Android versions a text toast may have no view, so each tinting step
            // catches NullPointerException and the toast is still shown, untinted.
            View view = toast.getView();
            try {
                view.getBackground().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_IN);
            } catch (NullPointerException e) {
                // ignore and continue
            }
            try {
                TextView viewById = view.findViewById(android.R.id.message);
                viewById.setTextColor(ThemeManager.getTextOnColorPrimary());
            } catch (NullPointerException e) {
                // ignore and continue
            }

            toast.show();
        } catch (Exception e) {
            Toast.makeText(MessagingApp.application.getApplicationContext(), "" + message, length).show();
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    public static void applySnackbarTheme(Snackbar snackbar) {
        View view = snackbar.getView();

        // Snackbar colours are inverted relative to the screen: the text uses the background
        // colour, and the bar is tinted with the primary text-on-background colour.
        int actionColor = ColorUtils.autoContrast(ThemeManager.getColor(), ThemeManager.getTextOnBackgroundPrimary());
        snackbar.setActionTextColor(actionColor);

        TextView textView = view.findViewById(R.id.snackbar_text);

        textView.setTextColor(ThemeManager.getBackgroundColor());
        view.getBackground().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_IN);
    }

    public static void showSnackBar(Context context, String message, int length, boolean styled, String actionString, View.OnClickListener onClickListener) {
        if (isValidContext(context)) {

            // Any length that is not one of the three Snackbar constants is taken as seconds; for
            // example, 5 becomes 5000 milliseconds.
            if (!(length == Snackbar.LENGTH_INDEFINITE || length == Snackbar.LENGTH_LONG || length == Snackbar.LENGTH_SHORT)) {
                length = (int) TimeUnit.SECONDS.toMillis(length);
            }

            // Requires an Activity context, because the snackbar is anchored to that activity's
            // root content view.
            Snackbar snackbar = Snackbar.make(
                    ((Activity) context).findViewById(android.R.id.content), message, length
            );
            View view = snackbar.getView();

            // An indefinite snackbar with no action listener would otherwise have no way to close,
            // so tapping it dismisses it.
            if (length == Snackbar.LENGTH_INDEFINITE && onClickListener == null) {
                view.setOnClickListener( v ->  {
                    //dismiss snackbar on touch
                    snackbar.dismiss();
                });
            }

            if (styled) {
                applySnackbarTheme(snackbar);
            }

            // The action button is added only when both a non-empty label and a listener are
            // given.
            if (actionString != null && !actionString.isEmpty() && onClickListener != null) {
                snackbar.setAction(actionString, onClickListener);
            }
            snackbar.show();
        }
    }

    /**
     * A null context is invalid, and an Activity is valid only while it is neither destroyed nor
     * finishing. Any other non-null context counts as valid.
     */
    public static boolean isValidContext(final Context context) {
        if (context == null) {
            return false;
        } else if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isDestroyed() && !activity.isFinishing();
        }
        return true;
    }
}
