/*
 * A process-wide cache of view templates keyed by psid. Templates are held in memory with their
 * version strings and mirrored in SharedPreferences as JSON text. loadFromPrefs fills the memory
 * maps from the stored entries, and storeTemplate writes only when the key is new or its version
 * has changed. All instance methods synchronize on the cache.
 */
package com.google.android.gms.internal.skipjack;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

public final class TemplateCache {
    private final Map<String, JSONObject> templates;
    /**
     * The version of each template, taken from its "v" field.
     */
    private final Map<String, String> templateVersions;
    private final SharedPreferences prefs;

    private TemplateCache(Context context) {
        this.templates = new HashMap();
        this.templateVersions = new HashMap();
        // Mode 0 is MODE_PRIVATE.
        this.prefs = context.getApplicationContext().getSharedPreferences("com.google.android.gms.ads.search.native.template_cache", 0);
    }

    private static TemplateCache instance = null;
    private static final Object instanceLock = new Object();

    public static TemplateCache getInstance(Context context) {
        synchronized(instanceLock) {
            // Only the first caller's context is used; contexts passed later are ignored.
            if (instance == null) {
                instance = new TemplateCache(context);
            }

            TemplateCache cache = instance;
            return cache;
        }
    }

    /**
     * Entries that are not valid JSON are logged and skipped. A template without "v" is still put
     * into templates before getString throws, so it ends up with no recorded version.
     */
    public final synchronized void loadFromPrefs() {
        Iterator iterator = this.prefs.getAll().entrySet().iterator();

        while(iterator.hasNext()) {
            Entry entry = (Entry)iterator.next();

            try {
                JSONObject template = new JSONObject(entry.getValue().toString());
                this.templates.put((String)entry.getKey(), template);
                this.templateVersions.put((String)entry.getKey(), template.getString("v"));
            } catch (JSONException e) {
                Log.e("AdSense for Search", "Failed to parse the raw view template string to JSON.");
            }
        }

    }

    public final synchronized void storeTemplate(String key, String version, JSONObject template) {
        // The same key with the same version skips both the memory and the disk write.
        if (this.templates.containsKey(key) && version.equals(this.templateVersions.get(key))) {
            return;
        }

        this.templates.put(key, template);
        this.templateVersions.put(key, version);
        Editor editor = this.prefs.edit();
        editor.putString(key, template.toString());
        // apply() writes to disk asynchronously, so the memory maps are up to date before the disk
        // copy is.
        editor.apply();
    }

    public final synchronized JSONObject getTemplate(String key) {
        return this.templates.get(key);
    }

    public final synchronized String getTemplateVersion(String key) {
        return this.templateVersions.get(key);
    }
}
