package jp.co.solnevan.android.apps.nailap.activity;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.lang.reflect.Field;
import java.util.List;

import jp.co.solnevan.android.apps.nailap.AppRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import calvizo.update.UpdateChecker;
import stubserver.StubServer;

/** Home asks the SDS server for updates and notices, and shows the dialog that they call for. */
@RunWith(RobolectricTestRunner.class)
public class HomeUpdateNoticeTest {

    private AppRun run;
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        // a fresh server, whatever an earlier test left running
        StubServer.stop();
        run = new AppRun();
        server = run.server;
        Field last = UpdateChecker.class.getDeclaredField("lastCheckTime");
        last.setAccessible(true);
        last.set(null, 0L);
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    private List<String> homeDialog() {
        run.start(new Intent(run.app, HomeActivity.class));
        return AppRun.texts(AppRun.dialog().getWindow().getDecorView());
    }

    @Test
    public void forcedUpdateTakesThePlaceOfTheNotice() {
        server.sds.hold(run.app.getPackageName(), "version",
                "{\"app_version\":\"9.9\",\"versionup_cd\":\"2\",\"versionup_message\":\"Update to 9.9\"}");
        server.sds.hold(run.app.getPackageName(), "notification", notice("Sale"));
        List<String> texts = homeDialog();
        assertTrue(texts.toString(), texts.contains("Update to 9.9"));
        assertTrue(texts.toString(), !texts.contains("Sale"));
    }

    @Test
    public void noticeShowsWithoutAForcedUpdate() {
        server.sds.hold(run.app.getPackageName(), "notification", notice("Sale"));
        List<String> texts = homeDialog();
        assertTrue(texts.toString(), texts.contains("Sale"));
        assertTrue(texts.toString(), texts.contains("Nails half price"));
    }

    private static String notice(String title) {
        return "{\"number\":\"1\",\"term_from\":\"2026-01-01T00:00:00.000+0900\","
                + "\"term_to\":\"2099-01-01T00:00:00.000+0900\",\"data\":["
                + "{\"name\":\"loginType\",\"value\":\"0\"},{\"name\":\"title\",\"value\":\"" + title + "\"},"
                + "{\"name\":\"content\",\"value\":\"Nails half price\"},{\"name\":\"buttonType\",\"value\":\"0\"}]}";
    }
}
