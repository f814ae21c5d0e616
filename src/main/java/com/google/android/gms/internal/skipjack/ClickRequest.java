/*
 * A MED-priority server request that sends one ad click to the click server and only logs the
 * response. The URL is fixed in the constructor: a path starting with "/" is made absolute against
 * the google.com host, and AdShieldManager then appends its click signals, keyed off the URL's
 * "ai" query parameter.
 */
package com.google.android.gms.internal.skipjack;

import android.net.Uri;
import android.util.Log;

public final class ClickRequest extends ServerRequest {
   private final String url;

   public ClickRequest(String clickUrl, RequestQueue requestQueue, AdShieldManager shieldManager) {
      super(requestQueue);
      if (clickUrl != null && clickUrl.startsWith("/")) {
         if (clickUrl.length() != 0) {
            clickUrl = "https://www.google.com".concat(clickUrl);
         } else {
            clickUrl = new String("https://www.google.com");
         }
      }

      Uri.Builder builder = Uri.parse(clickUrl).buildUpon();
      // The "ai" value is null when the URL has no such parameter.
      shieldManager.appendClickSignals(builder, builder.build().getQueryParameter("ai"));
      this.url = builder.toString();
   }

   @Override
   protected final String getUrl() {
      return this.url;
   }

   @Override
   protected final Priority getPriority() {
      return Priority.MED;
   }

   @Override
   public final void onResponse(String response) {
      Log.d("AdSense for Search", "Successfully sent a request to the click server");
   }

   @Override
   public final void onError(int errorCode, String reason) {
      // The capacity covers the fixed text and the code plus the reason's length. String.valueOf
      // turns a null reason into "null".
      StringBuilder message = new StringBuilder(61 + String.valueOf(reason).length());
      Log.e("AdSense for Search", message.append("Click Server Request Failed! Error Code: ").append(errorCode).append(" reason: ").append(reason).toString());
   }
}
