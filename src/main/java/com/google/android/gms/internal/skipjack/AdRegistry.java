/*
 * Holds lookup tables from string keys to handler objects for taps, "WTA" actions and template
 * element types, and binds parsed search ads to container views. bindAd gives an AdContainerView
 * the ad's layout parsed from the template cached under the ad's template id and a SignalResolver
 * built from the ad's data, then reports the ad's event through ErrorReporter. createContainer
 * returns a TouchInterceptingView that refers back to this registry, and that view sends its touch
 * events to queryDecorator.
 */
package com.google.android.gms.internal.skipjack;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.afsn.AdListener;
import com.google.android.gms.ads.afsn.search.SearchAdOptions;

import java.util.HashMap;
import java.util.Map;

public final class AdRegistry {
   /**
    * The constructor registers only the "TAP" key.
    */
   public final Map<String, AdClickHandler> tapHandlers;
   public final Map<String, AdRequestSender> wtaHandlers;
   /**
    * Keys are element type names as they appear in templates: "CONTAINER", "TEXT", "IMAGE" and
    * "RATINGSTARS".
    */
   public final Map<String, AdViewBuilder<?>> viewBuilders;
   /**
    * Package-visible so that TouchInterceptingView can pass touch events to it.
    */
   final AdShieldManager queryDecorator;
   private final TemplateCache templateCache;
   private final Context context;
   private final ErrorReporter exceptionReporter;

   public AdRegistry(Context context, SearchAdOptions options, TemplateCache templateCache, ErrorReporter exceptionReporter, AdShieldManager queryDecorator, AdListener listener) {
      // Supplies the RequestQueue instance returned for this context.
      this(context, options, templateCache, exceptionReporter, queryDecorator, RequestQueue.getInstance(context), listener);
   }

   private AdRegistry(Context context, SearchAdOptions options, TemplateCache templateCache, ErrorReporter exceptionReporter, AdShieldManager queryDecorator, RequestQueue requestQueue, AdListener listener) {
      Map map = new HashMap();
      map.put("TAP", new TapClickHandler());
      this.tapHandlers = map;
      map = new HashMap();
      map.put("WTA", new ViewPlacer());
      this.wtaHandlers = map;
      map = new HashMap();
      map.put("CONTAINER", new LinearLayoutBuilder());
      map.put("TEXT", new TextStyleApplier());
      map.put("IMAGE", new ImageElementBuilder());
      map.put("RATINGSTARS", new ImageRowBuilder());
      this.viewBuilders = map;
      this.context = context;
      this.templateCache = templateCache;
      this.queryDecorator = queryDecorator;
      this.exceptionReporter = exceptionReporter;
      throw null;
   }

   /**
    * A null view is returned as is, and any non-null view must be an AdContainerView or the cast
    * throws ClassCastException. A null ad only clears the resolver, so the container stops
    * resolving signals from the previous ad and keeps its old layout.
    */
   public final View bindAd(View view, SearchAd ad) {
      if (view == null) {
         return view;
      } else {
         AdContainerView container = (AdContainerView)view;
         if (ad == null) {
            container.setSignalResolver((SignalResolver)null);
            return container;
         } else {
            container.bindAdLayout(ad.templateId, ad.layoutId, TemplateParser.create(this.templateCache.getTemplate(ad.templateId)));
            container.setSignalResolver(SignalResolver.create(ad.data));
            // Each bind of a non-null ad sends that ad's event name and value.
            this.exceptionReporter.sendEvent(ad.eventName, ad.eventValue);
            return container;
         }
      }
   }

   public final ViewGroup createContainer() {
      return new TouchInterceptingView(this, this.context, this);
   }
}
