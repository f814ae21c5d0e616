/*
 * Stand-in for uk.co.deanwild.materialshowcaseview.shape.CircleShape (MaterialShowcaseView, only
 * on JitPack): the round hole a showcase cuts around its target, big enough to hold the target.
 */
package uk.co.deanwild.materialshowcaseview.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import uk.co.deanwild.materialshowcaseview.target.Target;

public class CircleShape {
    private final Target target;

    public CircleShape(Target target) {
        this.target = target;
    }

    /** Half the diagonal of the target's bounds, plus the padding. */
    public int getRadius(int padding) {
        Rect b = target.getBounds();
        return (int) Math.ceil(Math.hypot(b.width(), b.height()) / 2) + padding;
    }

    public void draw(Canvas canvas, Paint paint, int x, int y, int padding) {
        canvas.drawCircle(x, y, getRadius(padding), paint);
    }
}
