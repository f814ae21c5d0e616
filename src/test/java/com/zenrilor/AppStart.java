/*
 * Drives the app end to end inside Robolectric. start() builds the first intent from the
 * start.activity and start.extras properties. launch() creates and resumes that activity and
 * drains the paused main looper. Each activity the current one starts is then launched in turn,
 * for up to five hops. show() prints the decor view tree through the recursive print() and draws
 * the same tree into a PNG. Everything runs on the test thread, and time moves only when the code
 * advances the paused looper.
 */
package com.zenrilor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import standin.StandInServer;

/**
 * The start (README): runs the app under Robolectric from its manifest with the stand-in server up,
 * launches the launcher activity (or -Dstart.activity, with -Dstart.extras=k=v,k=v), follows the
 * activities it starts, then prints the screen's view tree and saves target/screen.png.
 * Not a test: run-app.sh runs it with JUnitCore.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppStart {
    @Test
    public void start() throws Exception {
        StandInServer.start();
        // An empty value means no activity was named, so the manifest's launcher entry is used.
        String name = System.getProperty("start.activity", "");
        Intent intent;
        if (name.isEmpty()) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // If the manifest has no launcher activity, found.get(0) throws and the run stops; if
            // it has several, the first one returned is taken.
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(launcher, 0);
            intent = launcher.setClassName(RuntimeEnvironment.getApplication(), found.get(0).activityInfo.name);
        } else {
            // A short name gets the package prefix, so "a.B" becomes "com.zenrilor.a.B", while a
            // full name is used as given.
            intent = new Intent().setClassName(RuntimeEnvironment.getApplication(),
                    name.startsWith("com.zenrilor.") ? name : "com.zenrilor." + name);
        }
        // An empty property splits into one empty string whose indexOf is -1, so nothing is added;
        // entries with no '=' or with a leading '=' are skipped the same way.
        for (String kv : System.getProperty("start.extras", "").split(",")) {
            int i = kv.indexOf('=');
            // The value is everything after the first '=', so values may contain '='; "id=12L"
            // gives key "id" and the long 12.
            String value = kv.substring(i + 1);
            // a value like 12L goes in as a long (a thread id), any other as a string
            if (i > 0 && value.matches("-?\\d+L")) intent.putExtra(kv.substring(0, i), Long.parseLong(value.substring(0, value.length() - 1)));
            else if (i > 0) intent.putExtra(kv.substring(0, i), value);
        }
        Activity activity = launch(intent);
        // follow what the screen starts (the splash hands on to the main screen, which opens the
        // welcome pages on a first launch); every screen that shows is printed and saved
        for (int hop = 0; hop < 5; hop++) {
            // getNextStartedActivity takes the intent off the shadow's queue, so each start is
            // followed only once; implicit intents end the walk because launch() loads the class
            // by component name.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null) break;
            System.out.println("[start] " + activity.getClass().getName() + " started " + next.getComponent().getClassName());
            // A finishing activity, such as one that hands on and finishes, gets no screen file;
            // the last activity is always saved as screen.png below, even when it is finishing.
            if (!activity.isFinishing()) show(activity, "target/screen-" + activity.getClass().getSimpleName() + ".png");
            activity = launch(next);
        }
        show(activity, "target/screen.png");
    }

    private static void show(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("[start] screen: " + activity.getClass().getName());
        print(root, 0);
        File png = new File(path);
        // A root that was never laid out has width or height 0, which createBitmap rejects, so
        // each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] saved " + png.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible, so its views are
        // attached to the window before the looper runs.
        Activity a = Robolectric.buildActivity(cls, intent).setup().get();
        // Twenty 250 ms steps advance the paused main looper by 5 seconds in all, running delayed
        // posts due in that span, such as a timed hand-off to the next screen.
        for (int i = 0; i < 20; i++) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
        return a;
    }

    /**
     * Prints one line per view, indented two spaces per level, with its id name, any text and a
     * visibility mark, then recurses into the children in child order.
     */
    private static void print(View v, int depth) {
        StringBuilder b = new StringBuilder("  ".repeat(depth)).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                // Ids made at runtime have no resource entry, and the lookup then throws a
                // RuntimeException, so the raw number is printed instead.
                b.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException ignored) {
                b.append(" #").append(v.getId());
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) b.append(" \"").append(((TextView) v).getText()).append('"');
        // Only views that are not VISIBLE are marked, and INVISIBLE is the only case besides GONE.
        if (v.getVisibility() != View.VISIBLE) b.append(v.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
        System.out.println(b);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), depth + 1);
        }
    }
}
