/*
 * Parses one template action from JSON: an action name, an event type, a data key, a nested
 * template and a named parameter list. The container that builds it then sets itself, a request
 * sender chosen by action name and a click handler chosen by event type. zza(zzbf) and zzf() both
 * resolve data keys through that container.
 */
package com.google.android.gms.internal.skipjack;

import android.text.TextUtils;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class zzbe {
  // Intent or handler identifier
  private final String zza;
  /**
   * Event type name from "et", for example "TAP" or "LONG_PRESS".
   */
  private final String zzb;
  // JSON payload
  private final JSONObject zzd;
  // data binding key (to container)
  private final String zzc;
  // name value pairs
  private final JSONArray zze;
  private final String zzf;
  // Set later by the container that builds this action.
  private zzbc zzg;
  private zzbb zzh;
  // The container that holds this action.
  private zzbg zzi;

  private View zzj;

  /**
   * Codes 0, 3 and 4 map to names, so {"act":3} gives "WTA"; {"act":"ADD_TO_CART"} makes optInt
   * return -1 and keeps the string, and a missing key leaves "OPEN_URL". "et" works the same way,
   * with default "TAP".
   */
  public zzbe(JSONObject jsonObj) {
    // "act" is normally an int; any other value falls back to the string form
    String parsedAction = "OPEN_URL";
    final int actionId = jsonObj.optInt("act", -1);
    switch (actionId) {
      case 0:
        parsedAction = "OPEN_URL";
        break;
      case 3:
        parsedAction = "WTA";
        break;
      case 4:
        parsedAction = "ADD_TO_CART";
        break;
      default:
        // unknown or non-numeric action value
        String actionStr = jsonObj.optString("act", null);
        if (actionStr != null) {
          parsedAction = actionStr;
        }
    }
    zza = parsedAction;

    String parsedEvent = "TAP";
    final int eventId = jsonObj.optInt("et", -1);
    switch (eventId) {
        case 0:
            parsedEvent = "TAP";
            break;
        case 1:
            parsedEvent = "LONG_PRESS";
            break;
        default:
            // unknown or non-numeric event value
            String eventStr = jsonObj.optString("et", null);
            if (eventStr != null) {
                parsedEvent = eventStr;
            }
    }
    zzb = parsedEvent;

    zzc = jsonObj.optString("dbk", null);
    zzd = jsonObj.optJSONObject("en");
    zze = jsonObj.optJSONArray("ad");
    zzf = jsonObj.optString("nb", null);
  }

  public final String zza() {
    return zza;
  }

  public final String zzb() {
    return zzb;
  }

  public final void zza(zzbc requestSender) {
    this.zzg = requestSender;
  }

  public final void zza(zzbb clickHandler) {
    this.zzh = clickHandler;
  }

  public final zzbg zzc() {
    return zzi;
  }

  public final void zza(zzbg container) {
    this.zzi = container;
  }

  /**
   * Needs the container and request sender set first; it resolves this action's data key and
   * passes the view, that value and this action to the sender.
   */
  public final void zza(zzbf adView) {
      String value = zzi.zza(zzc);
      zzg.zza(adView.zza(), value, this);
  }

  /**
   * Forwards to the click handler that the container set for this event type.
   */
  public final void zzb(zzbf adView) {
      zzh.zza(adView, this);
  }

  public final JSONObject zzd() {
      return zzd;
  }

  public final void zza(View view) {
      this.zzj = view;
  }

  public final View zze() {
      return zzj;
  }

  /**
   * The "ad" array yields a map that skips entries with an empty "n", uses "v" when present and
   * otherwise resolves "dbk" through the container. For [{"n":"q","v":"a"},{"n":"id","dbk":"k"}]
   * the result is {q=a, id=value of k}; a repeated name keeps the later value.
   */
  public final Map<String, String> zzf() {
    Map<String, String> out = new HashMap<>();
    if (zze != null) {
      for (int i = 0; i < zze.length(); i++) {
        JSONObject o = zze.optJSONObject(i);
        String n = o.optString("n");
        if (!TextUtils.isEmpty(n)) {
          String v = o.optString("v", null);
          if (v == null) {
            String k = o.optString("dbk");
            v = zzi.zza(k);
          }
          out.put(n, v);
        }
      }
    }
    return out;
  }

  public final String zzg() {
    return zzf;
  }
}
