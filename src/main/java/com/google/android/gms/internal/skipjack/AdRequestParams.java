/*
 * A server request for one ad load. Its query parameters come from the client, the psid, the
 * template version cached for that psid and the SDK version. onResponse removes a script prefix,
 * parses the JSON, and stores or looks up the psid's view template in TemplateCache. It then takes
 * the queryId from "caps" and the shared resources from "r", builds a SearchAd for each "ad_data"
 * entry, prefetches images for product-type ads and hands the list to AdRequestManager. Each
 * failure path calls onAdsFailed with this request and its id, so the manager can remove it from
 * its in-flight list.
 */
package com.google.android.gms.internal.skipjack;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.afsn.search.SearchAdOptions;
import com.google.android.gms.ads.afsn.search.SearchAdRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdRequestParams extends ServerRequest {
   private final AdRequestManager requestManager;
   private final TemplateCache templateCache;
   private final ImageLoader imageLoader;
   private final String client;
   private final String psid;
   /**
    * Passed back in every callback so that AdRequestManager can ignore responses from an older
    * load.
    */
   private final String requestId;
   private final Context context;
   private SearchAdOptions searchOptions;
   private SearchAdRequest searchRequest;

   public AdRequestParams(RequestQueue requestQueue, AdRequestManager adRequestManager, TemplateCache templateCache, ImageLoader imageLoader, SearchAdOptions options, SearchAdRequest request, String client, String psid, String requestId, Context context) {
      super(requestQueue);
      this.requestManager = adRequestManager;
      this.templateCache = templateCache;
      this.imageLoader = imageLoader;
      this.client = client;
      this.psid = psid;
      this.requestId = requestId;
      this.context = context;
      this.params.put("client", client);
      this.params.put("psid", psid);
      // Null when no template is cached yet for this psid.
      this.params.put("sv", templateCache.getTemplateVersion(psid));
      this.params.put("sdkv", "afsn-sdk-android-3.1.0");
      throw null;
   }

   /**
    * Null or empty values are skipped, so an absent option adds no parameter at all.
    */
   private final void putParam(String key, String value) {
      if (!TextUtils.isEmpty(value)) {
         this.params.put(key, value);
      }

   }

   @Override
   protected final String getUrl() {
      return "https://www.google.com/afs/ads";
   }

   @Override
   protected final Priority getPriority() {
      return Priority.HIGH;
   }

   @Override
   public final void onResponse(String response) {
      if (!TextUtils.isEmpty(response)) {
         // The body may be wrapped in a script call. Everything up to and including the marker is
         // cut, so "renderCsaAds();//{...}" becomes "{...}".
         int prefixIndex = response.indexOf("renderCsaAds();//");
         if (prefixIndex >= 0) {
            response = response.substring("renderCsaAds();//".length() + prefixIndex);
         }
      }

      JSONObject json;
      JSONArray adData;
      try {
         // A body that is not a JSON object, or one with no "ad_data" array, is reported as no ads
         // with code 3.
         json = new JSONObject(response);
         adData = json.getJSONArray("ad_data");
      } catch (JSONException e) {
         this.requestManager.onAdsFailed(3, "No ads returned for query", this.requestId, this);
         return;
      }

      JSONArray at = json.optJSONArray("at");
      JSONObject template;
      // A template sent in the first entry of "at" is stored if it carries a version. Otherwise
      // the template already cached for this psid is used, which may be null.
      if (at != null && at.optJSONObject(0) != null) {
         template = at.optJSONObject(0);
         String version = template.optString("v");
         if (!TextUtils.isEmpty(version)) {
            // TemplateCache skips the write when it already holds this version.
            this.templateCache.storeTemplate(this.psid, version, template);
         }
      } else {
         template = this.templateCache.getTemplate(this.psid);
      }

      // 0 when the template has no "iev" flag, 1 when it is true, 2 when it is false
      int ievState = template != null && template.has("iev") ? (template.optBoolean("iev") ? 1 : 2) : 0;

      // "caps" holds {"n": name, "v": value} entries, and only the first one named "queryId" is
      // used. For example, [{"n":"x"},{"n":"queryId","v":"abc"}] gives "abc". If there is no
      // match, queryId stays "".
      JSONArray caps = json.optJSONArray("caps");
      String queryId = "";
      if (caps != null) {
         int capIndex = 0;

         while(true) {
            if (capIndex >= caps.length()) {
               break;
            }

            JSONObject param = caps.optJSONObject(capIndex);
            if (param != null && param.optString("n").equals("queryId")) {
               queryId = param.optString("v");
               break;
            }

            ++capIndex;
         }
      }

      // Null when the response has no "r" array.
      JSONObject resources = parseResources(json.optJSONArray("r"));

      List searchAdList = new ArrayList();

      try {
         for(int adIndex = 0; adIndex < adData.length(); ++adIndex) {
            // A record that is not a JSON object, or that has no "adtype", throws. That fails the
            // whole response rather than only that ad.
            SearchAd ad = new SearchAd(adData.getJSONObject(adIndex), this.psid, queryId);
            // Each ad's data gets the same resource object.
            ad.data.put("", resources);
            searchAdList.add(ad);
            JSONObject adRecord = adData.getJSONObject(adIndex);
            String adType = adRecord.getString("adtype");
            // Images are prefetched only for "ppa" and "pla_npack" ads whose "i" field is
            // non-empty.
            if (adType.equals("ppa") || adType.equals("pla_npack")) {
               String imageUrl = ad.data.optString("i");
               if (!TextUtils.isEmpty(imageUrl)) {
                  this.imageLoader.prefetch(imageUrl);
               }
            }
         }

      } catch (JSONException e) {
         Log.e("AdSense for Search", "Malformed ad record from ad data", e);
         this.requestManager.onAdsFailed(0, e.toString(), this.requestId, this);
         return;
      }

      // The last argument is the iev state computed above.
      this.requestManager.onAdsLoaded(searchAdList, this.requestId, this, ievState);
   }

   /**
    * Turns [{"k":"a","v":"1"},{"k":"b","v":"2"}] into {"a":"1","b":"2"}. Items that are not
    * objects are skipped, a later duplicate key overwrites an earlier one, and a missing "v" is
    * stored as "".
    */
   private static JSONObject parseResources(JSONArray items) {
      if (items == null) {
         return null;
      } else {
         JSONObject resources = new JSONObject();

         for(int index = 0; index < items.length(); ++index) {
            JSONObject item = items.optJSONObject(index);
            if (item != null) {
               try {
                  String value = item.optString("v");
                  resources.put(item.optString("k"), value);
               } catch (JSONException e) {
                  Log.e("AdSense for Search", "Malformed resource data", e);
               }
            }
         }

         return resources;
      }
   }

   @Override
   public final void onError(int errorCode, String message) {
      // Transport errors pass their code and message through unchanged.
      this.requestManager.onAdsFailed(errorCode, message, this.requestId, this);
   }
}
