/*
 * Stand-in for uk.co.deanwild.materialshowcaseview.target.Target (MaterialShowcaseView, only on
 * JitPack): what a showcase points at, its centre and bounds in the showcase's coordinates.
 */
package uk.co.deanwild.materialshowcaseview.target;

import android.graphics.Point;
import android.graphics.Rect;

public interface Target {
    Point getPoint();

    Rect getBounds();
}
