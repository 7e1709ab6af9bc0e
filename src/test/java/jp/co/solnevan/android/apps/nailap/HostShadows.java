package jp.co.solnevan.android.apps.nailap;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.Intent;
import android.location.Location;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.widget.TabHost;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;

import org.robolectric.RuntimeEnvironment;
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

    /**
     * Google Play services, the device's service that watches the fences: absent here (no
     * com.google.android.gms package to bind to), so the GeofencingClient's requests are kept, and
     * cross() sends their PendingIntent with a transition as Play services does.
     */
    @Implements(value = GeofencingClient.class, isInAndroidSdk = false)
    public static class PlayServicesGeofencing {
        public static GeofencingRequest request;
        public static PendingIntent intent;

        @Implementation
        protected Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
            PlayServicesGeofencing.request = request;
            PlayServicesGeofencing.intent = intent;
            return Tasks.forResult(null);
        }

        @Implementation
        protected Task<Void> removeGeofences(PendingIntent intent) {
            request = null;
            PlayServicesGeofencing.intent = null;
            return Tasks.forResult(null);
        }

        /** The device crosses the fence with the id, at the location. */
        public static void cross(String id, int transition, Location location) throws PendingIntent.CanceledException {
            ArrayList<byte[]> fences = new ArrayList<>();
            for (Geofence fence : request.getGeofences()) {
                if (fence.getRequestId().equals(id)) {
                    fences.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) fence));
                }
            }
            intent.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                    .putExtra("com.google.android.location.intent.extra.transition", transition)
                    .putExtra("com.google.android.location.intent.extra.geofence_list", fences)
                    .putExtra("com.google.android.location.intent.extra.triggering_location", location));
        }
    }
}
