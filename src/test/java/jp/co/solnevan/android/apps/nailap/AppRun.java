package jp.co.solnevan.android.apps.nailap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app under Robolectric as Android would: starts activities from the intents the app
 * sends, lets the main looper and the background tasks run until they are quiet, and records the
 * screens it reaches (a PNG and the texts on them).
 */
public final class AppRun {

    public final Application app = RuntimeEnvironment.getApplication();

    public AppRun() {
        platform.CryptoProvider.install();
        // As the framework does at the start of an app that targets 24 or later: an intent that
        // carries a file:// URI out of the app throws FileUriExposedException.
        if (app.getApplicationInfo().targetSdkVersion >= 24) {
            android.os.StrictMode.enableDeathOnFileUriExposure();
        }
        try {
            // LocalActivityManager (the tabs of a TabActivity) launches through ActivityThread,
            // which asks its system context, one Robolectric leaves unset.
            Object thread = Class.forName("android.app.ActivityThread").getMethod("currentActivityThread").invoke(null);
            java.lang.reflect.Field f = thread.getClass().getDeclaredField("mSystemContext");
            f.setAccessible(true);
            if (f.get(thread) == null) {
                f.set(thread, app.getBaseContext());
            }
            // Each test is a new process of the app: statics that hold an earlier test's
            // application (singletons, WebImageView's image folder) and the time of the last
            // update check start anew.
            Object[][] statics = {
                    {jp.co.solnevan.android.apps.nailap.social.SocialConnections.class, "instance", null},
                    {calvizo.crash.CrashHandler.class, "instance", null},
                    {calvizo.update.UpdateChecker.class, "lastCheckTime", 0L},
                    {android.support.v4.content.LocalBroadcastManager.class, "mInstance", null},
                    {jp.co.solnevan.android.apps.nailap.ui.WebImageView.class, "cacheDir", null},
                    {jp.evvetro.android.logger.PPLogger.class, "logger", null},
                    {jp.evvetro.android.obfuscated.core.CredentialStore.class, "instance", null},
                    {jp.evvetro.android.obfuscated.session.GeoAreaManager.class, "instance", null},
                    {jp.evvetro.android.tasks.LogAlarmScheduler.class, "instance", null}};
            for (Object[] held : statics) {
                java.lang.reflect.Field field = ((Class<?>) held[0]).getDeclaredField((String) held[1]);
                field.setAccessible(true);
                field.set(null, held[2]);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stand-in for the servers the app calls. */
    public final stubserver.StubServer server = stubserver.StubServer.start();

    /** The activity shown last. */
    public Activity current;

    /** Starts the app as the launcher does. */
    public Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the activity the intent names, takes it to the resumed state and lets it settle. */
    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            current = Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        settle();
        return current;
    }

    /** Starts the next activity the app asked for, or returns null when it asked for none. */
    public Activity follow() {
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        if (next.getComponent() == null) {
            next.setComponent(next.resolveActivity(app.getPackageManager()));
        }
        if (next.getComponent() == null) {
            return null;
        }
        Activity left = current;
        start(next);
        // As the framework does: a noHistory activity is finished once another covers it.
        if (left != null && (new Intent().setComponent(left.getComponentName())
                .resolveActivityInfo(app.getPackageManager(), 0).flags & android.content.pm.ActivityInfo.FLAG_NO_HISTORY) != 0) {
            left.finish();
        }
        return current;
    }

    /**
     * Runs the main looper, moving its clock on, until it and the AsyncTask pool have been quiet a
     * little while, or ten seconds have passed.
     */
    public void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long deadline = System.currentTimeMillis() + 10000L;
        int quiet = 0;
        while (quiet < 5 && System.currentTimeMillis() < deadline) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle()
                    || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            quiet = busy ? 0 : quiet + 1;
        }
    }

    /** Where the page at the URL redirects to (a stand-in's sign-in page allows at once). */
    public static String redirect(String url) throws IOException {
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        page.setInstanceFollowRedirects(false);
        org.junit.Assert.assertEquals(302, page.getResponseCode());
        return page.getHeaderField("Location");
    }

    /** The first view under root, depth first, whose text is the given one; null when none. */
    public static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The id of the nail that a nail grid shows at the position. */
    public static String nailId(GridView grid, int position) {
        Cursor row = (Cursor) grid.getAdapter().getItem(position);
        return row.getString(row.getColumnIndex("nail_id"));
    }

    /** The dialog on top of the current screen, if one is showing. */
    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The texts of the visible text views under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the view (a window's decor view) into a PNG file. */
    public static File capture(View view, File file) throws IOException {
        int width = view.getWidth() > 0 ? view.getWidth() : 480;
        int height = view.getHeight() > 0 ? view.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
