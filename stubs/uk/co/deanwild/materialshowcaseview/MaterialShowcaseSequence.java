/*
 * Stand-in for uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence (MaterialShowcaseView,
 * only on JitPack): shows its showcases one after another, each after the configured delay; a
 * sequence with an id runs to its end once, and that is remembered in preferences.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseSequence {

    private static final String PREFS = "material_showcaseview_prefs";

    private final Activity activity;
    private final String sequenceId;
    private final List<MaterialShowcaseView> items = new ArrayList<>();
    private ShowcaseConfig config;
    private int next;

    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        this.activity = activity;
        this.sequenceId = sequenceId;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView view) {
        if (config != null) view.setDefaultMaskColour(config.getMaskColor());
        view.setOnDismissed(v -> showNext());
        items.add(view);
        return this;
    }

    public boolean hasFired() {
        return sequenceId != null && prefs().getBoolean(sequenceId, false);
    }

    public void start() {
        if (hasFired()) return;
        next = 0;
        showNext();
    }

    private void showNext() {
        if (activity.isFinishing()) return;
        if (next >= items.size()) {
            if (sequenceId != null) prefs().edit().putBoolean(sequenceId, true).apply();
            return;
        }
        final MaterialShowcaseView view = items.get(next++);
        long delay = config != null ? config.getDelay() : 0;
        new Handler(Looper.getMainLooper()).postDelayed(() -> view.show(activity), delay);
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
    }
}
