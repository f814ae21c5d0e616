/*
 * Builds a view tree from a parsed template and later binds data into it. zza(request, answer,
 * parser) rebuilds only when either string changes, recording each view with its data key and
 * grouping views under hook keys. zza(zzax) then stores the resolver, fills or hides views, hides
 * resolved hook groups and collapses groups whose children are all gone. Each template action gets
 * this container plus a sender and a click handler from the registry.
 */
package com.google.android.gms.internal.skipjack;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A signal container that builds views from a template and binds data to them once the
 * template construction is complete.
 */
public class zzbg extends RelativeLayout {
    private final zzq zzg;

    /**
     * Each built view mapped to its data key, walked when data is bound.
     */
    private Map<zzbf, String> zzd = new HashMap<>();
    /**
     * Hook key to the views, or wrappers, that are hidden when that key resolves.
     */
    private Map<String, List<View>> zze = new HashMap<>();
    private zzax zzf;
    private String zzb;
    private String zzc;
    public View zza;

    public zzbg(Context context, zzq registry) {
        super(context);
        this.zzg = registry;
    }

    public final String zza(String key) {
        if (zzf != null) {
            return zzf.zza(key);
        }
        return null;
    }

    public final void zza(String request, String answer,
            zzba templateParser) {
        // With the same request and answer, the current tree and its bindings stay. A change
        // clears both maps and the child views, so old bindings never reach detached views.
        if (!request.equals(zzb) || !answer.equals(zzc)) {
            zzb = request;
            zzc = answer;
            zzd = new HashMap<zzbf, String>();
            zze = new HashMap<String, List<View>>();
            removeAllViews();

            View adView = zza(templateParser.zza());
            if (adView != null) {
                addView(adView);
            }
        }
    }

    /**
     * Recursive builder. It returns null when no builder is registered for the node type, and
     * otherwise returns the view or its wrapper.
     */
    private final View zza(zzaz templateNode) {
        final Context context = getContext();
        zzbf adView = null;

        zzbi builder = zzg.zzc.get(templateNode.zza());
        if (builder == null) {
            String strValue = String.valueOf(templateNode.zza());
            Log.e("AdSense for Search", strValue.length() != 0 ? "Unable to build a view for "
                    .concat(strValue) : new String("Unable to build a view for "));
        } else {
            // Order matters: zzbi.zza installs LinearLayout params and zzbi.zzb casts them back,
            // so styling must follow layout.
            adView = builder.zza(context, templateNode);
            builder.zza(context, adView, templateNode);
            builder.zzb(context, adView, templateNode);

        }

        if (adView == null) {
            return null;
        }

        View view = adView.zza();
        if (view != null) {
            view.setTag(templateNode.zze());
        }
        zzd.put(adView, templateNode.zze());

        for (final zzbe action : templateNode.zzd()) {
            // Attach resources to action
            action.zza(this);
            // Sender and handler must be set before zzb(adView), which calls the handler.
            action.zza(zzg.zzb.get(action.zza()));
            action.zza(zzg.zza.get(action.zzb()));

            action.zzb(adView);

            // Build params subview
            if (action.zzd() != null) {
                // The nested template is built but kept only on the action, not added to this
                // tree; its views still join zzd and get bound.
                zzaz subTemplateNode = zzaz.zza(action.zzd());
                View subView = zza(subTemplateNode);
                action.zza(subView);
            }
        }

        // Apply a position override as extra margins, aligned to the parent's edges.
        RelativeLayout wrapLayout = null;
        LayoutParams params = null;
        // The override adds to the existing margins. Left wins over right and top over bottom;
        // right or bottom also align to that parent edge. If the parent has a "boc" border color,
        // its "bw" width is added: l=8 with bw=2 gives leftMargin += 10.
        if (templateNode.zzg()) {
            ViewGroup.MarginLayoutParams prevParams =
                    (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params = new LayoutParams(prevParams);
            int l = templateNode.zza(
                    "po",
                    "l",
                    -1,
                    context);
            int t = templateNode.zza(
                    "po",
                    "t",
                    -1,
                    context);
            int r = templateNode.zza(
                    "po",
                    "r",
                    -1,
                    context);
            int b = templateNode.zza(
                    "po",
                    "b",
                    -1,
                    context);

            zzaz parent = templateNode.zzf();
            int borderWidth = TextUtils.isEmpty(
                    parent.zza("boc", null))
                    ? 0
                    : parent.zza("bw", 0, context);

            if (l != -1) {
                params.leftMargin += (l + borderWidth);
            } else if (r != -1) {
                params.rightMargin += (r + borderWidth);
                params.addRule(ALIGN_PARENT_RIGHT);
            }

            if (t != -1) {
                params.topMargin += (t + borderWidth);
            } else if (b != -1) {
                params.bottomMargin += (b + borderWidth);
                params.addRule(ALIGN_PARENT_BOTTOM);
            }
            view.setLayoutParams(params);
        }

        // Wrap the view in a relative layout when the template asks for it
        if (templateNode.zzh()) {
            wrapLayout = new RelativeLayout(context);
            if (templateNode.zzg()) {
                wrapLayout.setLayoutParams(params);
            } else {
                wrapLayout.setLayoutParams(view.getLayoutParams());
            }
            wrapLayout.addView(view);
            ViewGroup.LayoutParams wrapLayoutParams = wrapLayout.getLayoutParams();
            boolean wrapWidth = wrapLayoutParams.width == LayoutParams.WRAP_CONTENT;
            boolean wrapHeight = wrapLayoutParams.height == LayoutParams.WRAP_CONTENT;
            view.setLayoutParams(new LayoutParams(
                    wrapWidth ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT,
                    wrapHeight ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT));
        }

        // Grouped under the hook key is the view actually placed in the tree, the wrapper when
        // there is one.
        if (templateNode.zzb() != null) {
            if (!zze.containsKey(templateNode.zzb())) {
                zze.put(templateNode.zzb(), new ArrayList<View>());
            }
            zze.get(templateNode.zzb()).add(
                    templateNode.zzh() ? wrapLayout : view);
        }

        if (adView instanceof ViewGroup) {
            for (zzaz child : templateNode.zzc()) {
                View childView = zza(child);
                // Positioned children join the wrapper so their margins measure from it.
                if (wrapLayout != null && child.zzg()) {
                    // A child with a position override goes straight into the wrapping
                    // relative layout.
                    wrapLayout.addView(childView);
                } else {
                    ((ViewGroup) adView).addView(childView);
                }
            }
        }

        return templateNode.zzh() ? wrapLayout : adView.zza();
    }

    public final void zza(zzax resolver) {
        zzf = resolver;

        for (Map.Entry<zzbf, String> entry : zzd.entrySet()) {
            String key = entry.getValue();
            String value = zza(key);
            zzbf adView = entry.getKey();

            // Views with a non-empty value are filled and shown, and empty or null values hide
            // them. Groups without a key get the value and are shown either way.
            if (adView instanceof ViewGroup && key == null) {
                // Groups without a data key stay visible
                adView.zza(value);
                adView.zza().setVisibility(VISIBLE);
            } else if (value != null && !value.isEmpty()) {
                adView.zza(value);
                adView.zza().setVisibility(VISIBLE);
            } else {
                adView.zza().setVisibility(GONE);
            }
        }

        // Hook groups are hidden whenever their key resolves to any non-null value, even an empty
        // one.
        for (Map.Entry<String, List<View>> entry : zze.entrySet()) {
            String hookValue = zza(entry.getKey());
            if (hookValue != null) {
                for (View v : entry.getValue()) {
                    v.setVisibility(GONE);
                }
            }
        }

        // The collapse pass runs last because it reads the visibility set above.
        View root = getChildAt(0);
        if (root == null) {
            return;
        }
        zza(root);
    }

    /**
     * Post-order walk: children are handled first, so a group that collapses counts as gone for
     * its own parent. Childless groups are left as they are.
     */
    private static void zza(View parent) {
      if (!(parent instanceof ViewGroup)) {
        return;
      }

      ViewGroup parentGroup = (ViewGroup) parent;
      int childCount = parentGroup.getChildCount();
      if (childCount == 0) {
        return;
      }

      int hiddenChildren = 0;
      for (int ii = 0; ii < childCount; ++ii) {
        View child = parentGroup.getChildAt(ii);
        zza(child);
        if (child.getVisibility() == GONE) {
          hiddenChildren++;
        }
      }

      // all children hidden, so hide parent
      if (hiddenChildren == childCount) {
        parent.setVisibility(GONE);
      }
    }

    @Override
    public final void setOnClickListener(OnClickListener listener) {
        // Do nothing
    }
}
