/*
 * Stand-in for io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip (android-simple-tooltip,
 * only on JCenter): a popup window with a content layout whose text view shows the given text,
 * placed beside an anchor view; touches dismiss it when asked to, and the dismiss listener hears it.
 */
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class SimpleTooltip {

    public interface OnDismissListener {
        void onDismiss(SimpleTooltip tooltip);
    }

    private final PopupWindow popup;
    private final View contentView;
    private final View anchor;
    private final int gravity;

    private SimpleTooltip(Builder b) {
        anchor = b.anchorView;
        gravity = b.gravity;
        if (b.contentLayout != 0) {
            contentView = LayoutInflater.from(b.context).inflate(b.contentLayout, null);
        } else {
            TextView tv = new TextView(b.context);
            tv.setBackgroundColor(b.backgroundColor);
            contentView = tv;
        }
        View textView = b.textViewId != 0 ? contentView.findViewById(b.textViewId) : contentView;
        if (textView instanceof TextView) {
            if (b.textRes != 0) ((TextView) textView).setText(b.textRes);
            ((TextView) textView).setTextColor(b.textColor);
        }
        popup = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, b.focusable);
        popup.setBackgroundDrawable(new ColorDrawable(0));
        popup.setOutsideTouchable(b.dismissOnOutsideTouch);
        final boolean insideDismiss = b.dismissOnInsideTouch;
        popup.setTouchInterceptor((v, event) -> {
            if (insideDismiss && event.getAction() == MotionEvent.ACTION_UP) {
                dismiss();
                return true;
            }
            return false;
        });
        final OnDismissListener listener = b.onDismissListener;
        popup.setOnDismissListener(() -> {
            if (listener != null) listener.onDismiss(SimpleTooltip.this);
        });
    }

    public View findViewById(int id) {
        return contentView.findViewById(id);
    }

    public boolean isShowing() {
        return popup.isShowing();
    }

    public void show() {
        if (anchor == null) return;
        anchor.post(() -> {
            if (anchor.getWindowToken() == null) return;
            // Only start or left is honoured here, and even then the popup still opens below the
            // anchor, shifted left by the anchor's width, while the library also places the
            // tooltip above the anchor, at its end or centred on it.
            if (gravity == Gravity.START || gravity == Gravity.LEFT) {
                popup.showAsDropDown(anchor, -anchor.getWidth(), 0, Gravity.START);
            } else {
                popup.showAsDropDown(anchor);
            }
        });
    }

    public void dismiss() {
        popup.dismiss();
    }

    public static class Builder {
        private final Context context;
        private View anchorView;
        private int textRes;
        private int gravity = Gravity.BOTTOM;
        private boolean dismissOnOutsideTouch = true;
        private boolean dismissOnInsideTouch = true;
        private int backgroundColor;
        private int textColor = 0xFF000000;
        private int contentLayout;
        private int textViewId;
        private boolean focusable;
        private OnDismissListener onDismissListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) { this.anchorView = anchorView; return this; }
        public Builder text(int textRes) { this.textRes = textRes; return this; }
        public Builder gravity(int gravity) { this.gravity = gravity; return this; }
        public Builder dismissOnOutsideTouch(boolean v) { this.dismissOnOutsideTouch = v; return this; }
        public Builder dismissOnInsideTouch(boolean v) { this.dismissOnInsideTouch = v; return this; }
        /**
         * The color is dropped and no arrow is drawn at all, while the library draws an arrow
         * beside the anchor in this color.
         */
        public Builder arrowColor(int color) { return this; }
        public Builder backgroundColor(int color) { this.backgroundColor = color; return this; }
        public Builder textColor(int color) { this.textColor = color; return this; }
        /**
         * Modal, animated and the duration are ignored here, while the library lays an overlay
         * over the screen for a modal tooltip and animates the tooltip when asked.
         */
        public Builder modal(boolean modal) { return this; }
        public Builder animated(boolean animated) { return this; }
        public Builder animationDuration(long duration) { return this; }
        public Builder contentView(int layout, int textViewId) { this.contentLayout = layout; this.textViewId = textViewId; return this; }
        public Builder focusable(boolean focusable) { this.focusable = focusable; return this; }
        public Builder onDismissListener(OnDismissListener l) { this.onDismissListener = l; return this; }

        public SimpleTooltip build() {
            return new SimpleTooltip(this);
        }
    }
}
