package com.google.android.gms.internal.skipjack;

import android.graphics.Point;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Places the ad model's view below the touched view, aligned to its right edge.
 */
public final class zzak implements zzbc {
  @Override
  public final void zza(View adTouchView, String str, zzbe adModel) {
    // The extra view is detached from any old parent first, because a view can have only one
    // parent.
    View extraView = adModel.zze();
    if (extraView == null) {
      Log.e("AdSense for Search", "No view found for WTA");
    } else {
      if (extraView.getParent() != null) {
        ViewGroup parent = (ViewGroup) extraView.getParent();
        parent.removeView(extraView);
      }
      zzbg container = adModel.zzc();
      Point coordinates = null;
      View tempView = adTouchView;
      // Adds left and top offsets up the parent chain until the container, giving the touched
      // view's position inside it; the touched view must be a descendant of the container.
      while (true) {
        if (coordinates == null) {
          coordinates = new Point();
        }
        if (tempView == container) {
          break;
        }
        coordinates.offset(tempView.getLeft(), tempView.getTop());
        tempView = (View) tempView.getParent();
      }
      // -2 is wrap-content width, so the view sizes to its content.
      extraView.getLayoutParams().width = -2;
      container.addView(extraView);
      RelativeLayout.LayoutParams layoutParams =
          (RelativeLayout.LayoutParams) extraView.getLayoutParams();
      layoutParams.topMargin = coordinates.y + adTouchView.getHeight();
      // Right margin lines the view's right edge up with the touched view's right edge.
      layoutParams.rightMargin = container.getWidth() - coordinates.x -
          adTouchView.getWidth();
      // Rule 11 aligns the view to the parent's right edge, which the right margin is measured
      // from.
      layoutParams.addRule(11);
      container.zza = extraView;
    }
  }
}
