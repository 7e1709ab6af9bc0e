package jp.co.solnevan.android.apps.nailap.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import jp.co.solnevan.android.apps.nailap.AppRun;
import jp.co.solnevan.android.apps.nailap.model.User;
import jp.co.solnevan.android.apps.nailap.preferences.AppPreferences;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * The photo jobs' common start: a device with a back camera, mounted storage and a gallery, a user
 * signed in as the app stores it, then launch, opt-in and Home's camera tab.
 */
final class PhotoRun {

    final AppRun run = new AppRun();
    final Gallery gallery;
    HomeActivity home;

    PhotoRun() {
        shadowOf(run.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        gallery = Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
    }

    /**
     * Signs in as the Twitter user: /account/login on the server, then the preferences that the
     * app's login chain (LaunchActivity.autoLoginSocial, fetchFollowList) sets from its answer.
     */
    PhotoRun signIn(String name) throws Exception {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
        form.add("sender", name);
        form.add("user_name", name);
        form.add("account_type", "TW");
        User user = Accounts.call(run, "/account/login", form, User.class);
        AppPreferences prefs = new AppPreferences(run.app);
        prefs.setTwitterUserName(name);
        prefs.setNailapUserId(user.user_id);
        prefs.setMainAccount(user.main_account);
        prefs.setLoginFinishId(true);
        return this;
    }

    /** Launch, opt-in, Home, and a tap on its camera tab. */
    PhotoTopActivity cameraTab() {
        home = Accounts.home(run);
        home.getTabHost().getTabWidget().getChildTabViewAt(2).performClick();
        run.settle();
        return (PhotoTopActivity) home.getLocalActivityManager().getCurrentActivity();
    }

    /** Follows the app to its next screen, which must be of the given type. */
    <T extends Activity> T next(Class<T> type) {
        Activity next = run.follow();
        assertEquals(type, next == null ? null : next.getClass());
        return type.cast(next);
    }

    /** Clicks the visible view that shows the text, as the user does. */
    static void click(Activity activity, String text) {
        for (View view : activity.getWindow().getDecorView().getTouchables()) {
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no " + text + " on " + activity);
    }

    /** A photo: red on its left half, blue on its right. */
    static Bitmap photo(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        for (int y = 0; y < height; y++) {
            for (int x = width / 2; x < width; x++) {
                bitmap.setPixel(x, y, Color.BLUE);
            }
        }
        return bitmap;
    }

    static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** Whether the colour is near red (or blue when red is false), allowing for JPEG. */
    static boolean isRed(int color, boolean red) {
        int a = red ? Color.red(color) : Color.blue(color);
        int b = red ? Color.blue(color) : Color.red(color);
        return a > 200 && b < 60 && Color.green(color) < 60;
    }

    /** The device's gallery, MediaStore's images: rows with a file each. */
    public static final class Gallery extends ContentProvider {

        final List<ContentValues> rows = new ArrayList<ContentValues>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            ContentValues row = new ContentValues(values);
            if (row.getAsString(MediaStore.MediaColumns.DATA) == null) {
                File dir = getContext().getExternalFilesDir(Environment.DIRECTORY_DCIM);
                row.put(MediaStore.MediaColumns.DATA, new File(dir, "IMG_" + rows.size() + ".jpg").getPath());
            }
            rows.add(row);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        ContentValues row(Uri uri) {
            int id = (int) ContentUris.parseId(uri);
            return id < 1 || id > rows.size() ? null : rows.get(id - 1);
        }

        /** The file of the row that was saved last. */
        File last() {
            return new File(rows.get(rows.size() - 1).getAsString(MediaStore.MediaColumns.DATA));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            ContentValues row = row(uri);
            if (row != null) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            ContentValues row = row(uri);
            if (row == null) {
                throw new FileNotFoundException(uri.toString());
            }
            File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
            file.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
