package jp.co.solnevan.android.apps.nailap;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Shadows that let the framework's own code run where Robolectric's built-in shadows replace it
 * with a fake that behaves otherwise than Android. Registered in robolectric.properties.
 */
public final class HostShadows {

    /**
     * Managed dialogs as on Android: Robolectric's own shadow creates them through
     * onCreateDialog(int) only, so the app's onCreateDialog(int, Bundle) would never be called.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {

        @RealObject
        private Activity realActivity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(ActivityDirect.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(ActivityDirect.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(ActivityDirect.class, realActivity).removeDialog(id);
        }

        /** The focused view of the activity's window (Robolectric's own shadow keeps a field that nothing sets). */
        @Implementation
        protected android.view.View getCurrentFocus() {
            return reflector(ActivityDirect.class, realActivity).getCurrentFocus();
        }

        /** The activity group (a tab's TabActivity) that the framework attached this one to. */
        @Implementation
        protected Activity getParent() {
            return reflector(ActivityDirect.class, realActivity).getParent();
        }
    }

    @ForType(Activity.class)
    interface ActivityDirect {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);

        @Direct
        Activity getParent();

        @Direct
        android.view.View getCurrentFocus();
    }

    /** The framework's ActivityGroup, whose LocalActivityManager runs the tabs' activities. */
    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ManagedDialogs {
    }

    /** The framework's TabActivity. */
    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup {
    }

    /** The framework's TabHost, which starts a tab's activity when the tab is shown. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    /** No SDK sandbox on this host. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class NoSdkSandbox extends org.robolectric.shadows.ShadowApplicationPackageManager {
        @Implementation
        protected String getSdkSandboxPackageName() {
            return "com.android.sdksandbox";
        }
    }

    /** The framework's TabSpec, which sets the tab's indicator and content on the TabHost. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /**
     * The GL surface, which the JVM can't give: Robolectric's surface holder never reports a
     * surface and there is no EGL, so GLSurfaceView's GL thread would run queued events but never
     * call its renderer. Once the view is laid out, the renderer gets onSurfaceCreated,
     * onSurfaceChanged with the view's size and one onDrawFrame as queued events on that GL
     * thread, with no GL context (gl and config are null).
     */
    @Implements(GLSurfaceView.class)
    public static class GLSurfaceStandIn extends ShadowGLSurfaceView {

        @RealObject
        private GLSurfaceView view;

        private boolean created;

        @Implementation
        protected void setRenderer(GLSurfaceView.Renderer renderer) {
            reflector(GLSurfaceViewDirect.class, view).setRenderer(renderer);
            view.addOnLayoutChangeListener((v, l, t, r, b, oldL, oldT, oldR, oldB) -> {
                int width = r - l;
                int height = b - t;
                if (width > 0 && height > 0 && (width != oldR - oldL || height != oldB - oldT)) {
                    view.queueEvent(() -> {
                        if (!created) {
                            created = true;
                            renderer.onSurfaceCreated(null, null);
                        }
                        renderer.onSurfaceChanged(null, width, height);
                        renderer.onDrawFrame(null);
                    });
                }
            });
        }

        @Resetter
        public static void reset() {
            ShadowGLSurfaceView.reset();
        }
    }

    @ForType(GLSurfaceView.class)
    interface GLSurfaceViewDirect {
        @Direct
        void setRenderer(GLSurfaceView.Renderer renderer);
    }
}
