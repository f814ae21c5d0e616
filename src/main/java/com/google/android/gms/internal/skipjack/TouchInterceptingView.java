/*
 * An ad container that records touch events with the registry's AdShieldManager without changing
 * how events reach its children.
 */
package com.google.android.gms.internal.skipjack;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

final class TouchInterceptingView extends AdContainerView {
   private final AdRegistry factory;

   TouchInterceptingView(final AdRegistry factory, Context context, final AdRegistry registry) {
      super(context, registry);
      this.factory = factory;
   }

   @Override
   public final boolean onInterceptTouchEvent(MotionEvent event) {
      this.factory.queryDecorator.addTouchEvent(event);
      // Returning false lets the event continue down to child views.
      return false;
   }

   @Override
   public final boolean onTouchEvent(MotionEvent event) {
      // Any touch that reaches this view removes the child view stored by AdContainerView.
      View childView = this.childView;
      if (childView != null) {
         this.removeView(childView);
         this.childView = null;
      }

      // Action 0 is ACTION_DOWN. A down event whose event time equals its down time is consumed
      // without being recorded, while every other event is recorded, and both paths consume the
      // event.
      if (event.getAction() == 0 && event.getEventTime() == event.getDownTime()) {
         return true;
      } else {
         this.factory.queryDecorator.addTouchEvent(event);
         return true;
      }
   }
}
