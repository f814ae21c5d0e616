/*
 * Stand-in for uk.co.deanwild.materialshowcaseview.MaterialShowcaseView (MaterialShowcaseView,
 * only on JitPack): an overlay over the activity in the mask colour, with a clear hole (circle or
 * rectangle) around the target view and a line of content text; a touch dismisses it when asked
 * to, and the sequence that holds it then shows the next one.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends FrameLayout {

    interface OnDismissed {
        void onDismissed(MaterialShowcaseView view);
    }

    private View target;
    private boolean rectangle;
    private int shapePadding;
    private int maskColour = 0xDD000000;
    private boolean maskColourSet;
    private boolean dismissOnTouch;
    private final TextView contentText;
    private final Paint eraser = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnDismissed onDismissed;

    public MaterialShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        contentText = new TextView(context);
        contentText.setTextColor(Color.WHITE);
        addView(contentText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
    }

    void setOnDismissed(OnDismissed onDismissed) {
        this.onDismissed = onDismissed;
    }

    /** The sequence's colour, for a showcase whose builder set none. */
    void setDefaultMaskColour(int colour) {
        if (!maskColourSet) maskColour = colour;
    }

    public View getTarget() {
        return target;
    }

    public CharSequence getContentText() {
        return contentText.getText();
    }

    /** Adds the overlay to the activity's window. */
    void show(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void hide() {
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
        if (onDismissed != null) onDismissed.onDismissed(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(maskColour);
        if (target == null || !target.isAttachedToWindow()) return;
        int[] t = new int[2];
        int[] me = new int[2];
        target.getLocationInWindow(t);
        getLocationInWindow(me);
        Rect r = new Rect(t[0] - me[0], t[1] - me[1], t[0] - me[0] + target.getWidth(),
                t[1] - me[1] + target.getHeight());
        r.inset(-shapePadding, -shapePadding);
        if (rectangle) {
            canvas.drawRect(r, eraser);
        } else {
            float radius = (float) Math.hypot(r.width(), r.height()) / 2f;
            canvas.drawCircle(r.exactCenterX(), r.exactCenterY(), radius, eraser);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dismissOnTouch && event.getAction() == MotionEvent.ACTION_UP) hide();
        return true;
    }

    public static class Builder {
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) { view.target = target; return this; }
        public Builder withRectangleShape() { view.rectangle = true; return this; }
        public Builder setShapePadding(int padding) { view.shapePadding = padding; return this; }
        public Builder setMaskColour(int colour) { view.maskColour = colour; view.maskColourSet = true; return this; }

        public Builder setContentTextSize(float sp) {
            view.contentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
            return this;
        }

        public Builder setContentTextColor(int colour) { view.contentText.setTextColor(colour); return this; }
        public Builder setDismissOnTouch(boolean dismiss) { view.dismissOnTouch = dismiss; return this; }
        public Builder setContentText(CharSequence text) { view.contentText.setText(text); return this; }

        public MaterialShowcaseView build() {
            return view;
        }
    }
}
