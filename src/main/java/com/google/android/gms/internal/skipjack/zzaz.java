/*
 * Tree of template nodes parsed from JSON: each node keeps its type, data key, hook key, action
 * list, parent, children, a layout rule map ("lr") and a style map ("sk"). Parsing recurses
 * top-down, passing each new node as the parent of its children so lookups can walk upward through
 * zzf. Accessors turn numeric codes into the string names callers compare against, and unit-aware
 * lookups convert dip values to pixels with the display metrics.
 */
package com.google.android.gms.internal.skipjack;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class zzaz {
    /**
     * Children in JSON order; filled during parsing after the node is constructed.
     */
    private final List<zzaz> zzc;
    private final List<zzbe> zzd;
    private final zzaz zze;
    private final String zzb;
    private final String zzf;
    private final String zza;
    /**
     * Layout rules such as orientation, alignment, overflow and line count; may be null.
     */
    private JSONObject zzg;
    /**
     * Style map read by the keyed lookups; may be null.
     */
    private JSONObject zzh;

    private zzaz(String type, String dataKey, List<zzbe> actions, zzaz parent, String hookKey) {
        this.zzc = new ArrayList();
        this.zza = type;
        this.zzb = dataKey;
        this.zzd = actions;
        this.zze = parent;
        this.zzf = hookKey;
    }

    public static zzaz zza(JSONObject json) {
        return zza(json, null);
    }

    private static zzaz zza(JSONObject json, zzaz parent) {
        if (json == null) {
            return null;
        }
        List<zzbe> arrayList = new ArrayList<>();
        // Each action entry becomes a zzbe; an entry that is not an object is passed as null.
        if (json.has("ac")) {
            JSONArray optJSONArray = json.optJSONArray("ac");
            if (optJSONArray != null) {
                for (int i = 0; i < optJSONArray.length(); i++) {
                    arrayList.add(new zzbe(optJSONArray.optJSONObject(i)));
                }
            }
        }
        String type;
        // Known numeric types map to names; any other value is taken in string form (nt 3 gives
        // the type "3"), and a missing type means CONTAINER.
        int optInt = json.optInt("nt", -1);
        if (optInt == 0) {
            type = "CONTAINER";
        } else if (optInt == 1) {
            type = "TEXT";
        } else if (optInt == 2) {
            type = "IMAGE";
        } else if (optInt == 4) {
            type = "RATINGSTARS";
        } else {
            type = json.optString("nt", null);
            if (type == null) {
                type = "CONTAINER";
            }
        }
        String dataKey = json.optString("dbk", null);
        String hookKey = json.optString("hnk", null);
        zzaz node = new zzaz(type, dataKey, arrayList, parent, hookKey);
        node.zzg = json.optJSONObject("lr");
        node.zzh = json.optJSONObject("sk");
        if (json.has("ch")) {
            JSONArray childArray = json.optJSONArray("ch");
            if (childArray != null) {
                for (int i = 0; i < childArray.length(); i++) {
                    // A child entry that is not an object parses to null, which is still added to
                    // the list.
                    zzaz child = zza(childArray.optJSONObject(i), node);
                    node.zzc.add(child);
                }
            }
        }
        return node;
    }

    public final String zza() {
        return this.zza;
    }

    /**
     * Orientation code 0 gives ROW and 1 COLUMN; other values come back in string form, and absent
     * rules or key give the fallback.
     */
    public final String zza(String defaultValue) {
        if (this.zzg != null) {
            int optInt = this.zzg.optInt("o", -1);
            if (optInt != -1) {
                if (optInt == 0) {
                    return "ROW";
                } else if (optInt == 1) {
                    return "COLUMN";
                }
            }
            String optString = this.zzg.optString("o", null);
            if (optString != null) {
                return optString;
            }
        }
        return defaultValue;
    }

    /**
     * Alignment codes 0 to 11 name a horizontal and a vertical position; other values come back in
     * string form, and the result is null when the rules or key are absent.
     */
    public final String zzb(String defaultValue) {
        if (this.zzg == null) {
            return null;
        }
        int optInt = this.zzg.optInt("a", -1);
        if (optInt != -1) {
            switch (optInt) {
                case 0:
                    return "START_TOP";
                case 1:
                    return "CENTER_TOP";
                case 2:
                    return "END_TOP";
                case 3:
                    return "START_BOTTOM";
                case 4:
                    return "CENTER_BOTTOM";
                case 5:
                    return "END_BOTTOM";
                case 6:
                    return "START_CENTER";
                case 7:
                    return "CENTER";
                case 8:
                    return "END_CENTER";
                case 9:
                    return "START_STRETCH";
                case 10:
                    return "CENTER_STRETCH";
                case 11:
                    return "END_STRETCH";
                default:
                    break;
            }
        }
        String alignment = this.zzg.optString("a", null);
        return alignment == null ? null : alignment;
    }

    /**
     * Overflow code 0 gives ELLIPSIS and 1 DROP, the names zzav and zzay compare against.
     */
    public final String zzc(String defaultValue) {
        if (this.zzg != null) {
            int optInt = this.zzg.optInt("t", -1);
            if (optInt != -1) {
                if (optInt == 0) {
                    return "ELLIPSIS";
                } else if (optInt == 1) {
                    return "DROP";
                }
            }
            String optString = this.zzg.optString("t", null);
            if (optString != null) {
                return optString;
            }
        }
        return defaultValue;
    }

    /**
     * Line limit from nl, or -1 when the rules or key are absent.
     */
    public final int zza(int defaultValue) {
        if (this.zzg == null) {
            return -1;
        }
        return this.zzg.optInt("nl", -1);
    }

    public final String zza(String key, String defaultValue) {
        if (this.zzh == null) {
            return defaultValue;
        }
        return this.zzh.optString(key, defaultValue);
    }

    public final int zza(String key, int defaultValue) {
        if (this.zzh == null) {
            return -1;
        }
        return this.zzh.optInt(key, -1);
    }

    /**
     * Reads the value as a string and parses it, so both 1.5 and "1.5" work; a non-numeric value
     * throws NumberFormatException to the caller.
     */
    public final float zza(String key, float defaultValue) {
        return this.zzh == null ? defaultValue : Float.parseFloat(this.zzh.optString(key, Float.toString(defaultValue)));
    }

    public final boolean zza(String key, boolean defaultValue) {
        return this.zzh == null ? false : this.zzh.optBoolean(key, false);
    }

    /**
     * A dip value is converted to pixels and truncated: 10 at density 2.0 gives 20. An absent key
     * returns the fallback, and a non-int value is logged and returns it too.
     */
    public final int zza(String key, int defaultValue, Context context) {
        if (this.zzh == null || !this.zzh.has(key)) {
            return defaultValue;
        }
        try {
            int value = this.zzh.getInt(key);
            return (int) TypedValue.applyDimension(1, (float) value, context.getResources().getDisplayMetrics());
        } catch (NumberFormatException | JSONException e) {
            Log.w("AdSense for Search", new StringBuilder(String.valueOf(key).length() + 22).append(key).append(" requires an int value").toString(), e);
            return defaultValue;
        }
    }

    /**
     * Like the int form but keeps fractions, and returns 0 when the map or key is absent or the
     * value is invalid.
     */
    public final float zza(String key, float defaultValue, Context context) {
        if (this.zzh == null) {
            return 0.0f;
        }
        if (!this.zzh.has(key)) {
            return 0.0f;
        }
        try {
            return TypedValue.applyDimension(1, Float.parseFloat(this.zzh.getString(key)), context.getResources().getDisplayMetrics());
        } catch (NumberFormatException | JSONException e) {
            Log.w("AdSense for Search", new StringBuilder(String.valueOf(key).length() + 23).append(key).append(" requires a float value").toString(), e);
            return 0.0f;
        }
    }

    /**
     * Reads an int inside a nested style object and converts it from dip; -1 for anything absent
     * or invalid.
     */
    public final int zza(String key, String innerKey, int defaultValue, Context context) {
        if (this.zzh == null) {
            return -1;
        }
        if (!this.zzh.has(key)) {
            return -1;
        }
        try {
            JSONObject nested = this.zzh.getJSONObject(key);
            if (!nested.has(innerKey)) {
                return -1;
            }
            int value = nested.getInt(innerKey);
            return (int) TypedValue.applyDimension(1, (float) value, context.getResources().getDisplayMetrics());
        } catch (NumberFormatException | JSONException e) {
            Log.w("AdSense for Search", new StringBuilder(String.valueOf(innerKey).length() + 26 + String.valueOf(key).length()).append(innerKey).append(" in ").append(key).append(" requires an int value").toString(), e);
            return -1;
        }
    }

    public final String zzb() {
        return this.zzf;
    }

    public final List<zzaz> zzc() {
        return this.zzc;
    }

    public final List<zzbe> zzd() {
        return this.zzd;
    }

    public final String zze() {
        return this.zzb;
    }

    public final zzaz zzf() {
        return this.zze;
    }

    public final boolean zzg() {
        // True when the style map has a po key, whatever its value.
        return this.zzh != null && this.zzh.has("po");
    }

    public final boolean zzh() {
        // The ap flag from the layout rules, false when the rules are absent.
        return this.zzg != null && this.zzg.optBoolean("ap", false);
    }
}
