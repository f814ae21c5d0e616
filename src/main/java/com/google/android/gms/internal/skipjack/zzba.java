/*
 * Turns template JSON into a zzaz tree. The "l" object is the layout; when an "s" array of named
 * styles is present, each node's style reference is replaced by a copy of that style, and six text
 * keys inherit from ancestors where a node leaves them unset, before zzaz parses the result.
 * Malformed data is logged and yields null.
 */
package com.google.android.gms.internal.skipjack;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class zzba {
    /**
     * Keys a node inherits from its ancestors when its own style lacks them; zzas reads all six.
     */
    private static final List<String> zzb = new ArrayList();
    private final JSONObject zza;

    static {
        zzb.add("fs");
        zzb.add("ff");
        zzb.add("fw");
        zzb.add("lh");
        zzb.add("ls");
        zzb.add("tc");
    }

    private zzba(JSONObject json) {
        this.zza = json;
    }

    public final zzaz zza() {
        zzaz templateNode = null;
        try {
            if (this.zza == null) {
                return templateNode;
            }
            JSONObject layout = this.zza.getJSONObject("l");
            JSONArray optJSONArray = this.zza.optJSONArray("s");
            if (optJSONArray == null) {
                return zzaz.zza(layout);
            }
            // The layout JSON is changed in place by the style merge before parsing.
            return zzaz.zza(zza(layout, zza(optJSONArray), new HashMap()));
        } catch (JSONException e) {
            Log.e("AdSense for Search", "Template data is malformed", e);
        }
        return templateNode;
    }

    private static Map<String, JSONObject> zza(JSONArray array) {
        Map<String, JSONObject> hashMap = new HashMap();
        int i = 0;
        while (i < array.length()) {
            try {
                // Entries lacking sk or r are logged and skipped; a repeated name keeps the last
                // entry.
                hashMap.put(array.getJSONObject(i).getString("sk"), array.getJSONObject(i).getJSONObject("r"));
                i++;
            } catch (JSONException e) {
                Log.w("AdSense for Search", "Template data is malformed", e);
                i++;
            }
        }
        return hashMap;
    }

    // Fills each node's style with the inherited text style keys and recurses into children and action entries.
    private final JSONObject zza(JSONObject node, Map<String, JSONObject> styles, Map<String, Object> inherited) throws JSONException {
        // Copied so values this node sets pass to its descendants but not to its siblings.
        Map hashMap = new HashMap();
        hashMap.putAll(inherited);
        JSONObject style = new JSONObject();
        if (node.has("sk")) {
            String styleKey = node.getString("sk");
            if (styles.containsKey(styleKey)) {
                // The named style is copied through its string form, so the puts below do not
                // alter the shared entry.
                style = new JSONObject(styles.get(styleKey).toString());
            }
        }
        for (String key : zzb) {
            // A key the style lacks takes the inherited value, and putting null removes the key,
            // so keys no ancestor set stay absent; a key the style sets overrides what descendants
            // inherit.
            if (style.opt(key) == null) {
                style.put(key, hashMap.get(key));
            } else {
                hashMap.put(key, style.get(key));
            }
        }
        // Only a string reference or a missing one is replaced; a node whose sk is already an
        // object keeps it unchanged.
        if (node.optJSONObject("sk") == null) {
            node.put("sk", style);
        }
        if (node.has("ch")) {
            JSONArray children = node.getJSONArray("ch");
            for (int i = 0; i < children.length(); i++) {
                zza(children.getJSONObject(i), styles, hashMap);
            }
        }
        if (node.has("ac")) {
            JSONArray actions = node.getJSONArray("ac");
            for (int i = 0; i < actions.length(); i++) {
                // Action entries with an en object are styled as subtrees of this node.
                JSONObject optJSONObject = actions.getJSONObject(i).optJSONObject("en");
                if (optJSONObject != null) {
                    zza(optJSONObject, styles, hashMap);
                }
            }
        }
        return node;
    }

    public static zzba zza(JSONObject json) {
        return new zzba(json);
    }
}
