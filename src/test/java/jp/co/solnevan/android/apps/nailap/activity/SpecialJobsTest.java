/*
 * Drives the specials tab end to end against the stub server. Each test queues server answers,
 * launches the app with opt-in already agreed, switches Home to the special tab and inspects the
 * activity Home hosts there. One test follows an article from its list row to a downloaded zip,
 * the unzipped PDF, a stored download record and a VIEW intent. The other checks that sections are
 * placed by their order field and not by the order they were queued in. The stub server is stopped
 * after each test.
 */
package jp.co.solnevan.android.apps.nailap.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.solnevan.android.apps.nailap.AppRun;
import jp.co.solnevan.android.apps.nailap.R;
import jp.co.solnevan.android.apps.nailap.adapter.SpecialAdapter;
import jp.co.solnevan.android.apps.nailap.preferences.AppPreferences;
import jp.co.solnevan.android.apps.nailap.preferences.NamedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SpecialJobsTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own harness; its server
     * field is where the test queues what the app will fetch.
     */
    private final AppRun run = new AppRun();

    @After
    public void stopServer() {
        StubServer.stop();
    }

    /** Launch with opt-in agreed, then Home's special tab. */
    private SpecialActivity specials() {
        // Opt-in is stored as agreed before launch, so the launch flow can be followed straight to
        // Home.
        new AppPreferences(run.app).setOptinAgree(true);
        run.launch();
        HomeActivity home = (HomeActivity) run.follow();
        // Home holds its screens as tabs of a local activity manager; after the switch, settle()
        // lets the special screen load, and the manager's current activity is that screen.
        home.getTabHost().setCurrentTabByTag("special");
        run.settle();
        SpecialActivity special = (SpecialActivity) home.getLocalActivityManager().getCurrentActivity();
        return special;
    }

    @Test
    public void specialsAreListedAndAnArticleIsDownloadedUnzippedAndOpened() throws Exception {
        // The bytes only need to be recognisable, because the unzipped file is compared with them
        // byte for byte.
        byte[] pdf = "%PDF-1.4 spring nails".getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // try-with-resources closes the zip stream, which writes the archive's central directory;
        // without the close, zip.toByteArray() would not be a complete archive.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("spring.pdf"));
            out.write(pdf);
        }
        // holdFile returns the URL the stub serves the archive at; the same URL goes into the
        // article's url_zip, so the test can find the article's row by it.
        String url = run.server.api.holdFile("spring.pdf.zip", zip.toByteArray());
        run.server.api.holdSpecialTitles("特集", "Specials", "以上", "That's all");
        run.server.api.holdSpecial("{\"sectiontitle\":\"春\",\"sectiontitle_en\":\"Spring\",\"data\":[{\"id\":\"s1\","
                + "\"title\":\"春ネイル\",\"title_en\":\"Spring nails\",\"url_zip\":\"" + url + "\"}]}");
        // The phone has its storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SpecialActivity special = specials();

        ListView list = (ListView) special.findViewById(R.id.special_list);
        assertTrue(AppRun.texts(list).contains("Spring nails"));
        // The list has a header view, so its adapter is a HeaderViewListAdapter; the wrapped
        // SpecialAdapter is searched for the row whose url_zip is the held URL.
        SpecialAdapter adapter = (SpecialAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        int position = 0;
        // The loop only stops on a match, so the held special must contain that URL.
        while (!url.equals(adapter.getContents(position).url_zip)) {
            position++;
        }
        // Row 0 of the list is its header.
        list.performItemClick(list.getChildAt(position + 1), position + 1, position);
        // settle() lets the download, the unzip and the viewer launch finish before the file is
        // read.
        run.settle();

        // The article is expected unzipped under the app's external files dir, in pdf/, with the
        // zip entry's name.
        File opened = new File(special.getExternalFilesDir(null), "pdf/spring.pdf");
        assertArrayEquals(pdf, Files.readAllBytes(opened.toPath()));
        // The download is recorded in the pdf_download named preferences, keyed by the file's
        // path.
        assertTrue(new NamedPreferences(run.app, "pdf_download").hasValue(opened.getPath()));
        Intent view = shadowOf(run.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("file://" + opened.getPath(), view.getData().toString());
        assertEquals("application/pdf", view.getType());
    }

    /** Sections the server lists out of display order are placed by their order. */
    @Test
    public void sectionsListedOutOfOrderArePlacedByTheirOrder() throws Exception {
        // Summer (order "2") is queued before Spring (order "1"); the expected rows, each section
        // title followed by its articles, put Spring first, so order wins over arrival.
        run.server.api.holdSpecial("{\"order\":\"2\",\"sectiontitle_en\":\"Summer\",\"data\":[{\"id\":\"u1\","
                + "\"title_en\":\"Summer nails\"}]}");
        run.server.api.holdSpecial("{\"order\":\"1\",\"sectiontitle_en\":\"Spring\",\"data\":[{\"id\":\"s1\","
                + "\"title_en\":\"Spring tips\"},{\"id\":\"s2\",\"title_en\":\"Spring art\"}]}");
        SpecialActivity special = specials();

        ListView list = (ListView) special.findViewById(R.id.special_list);
        assertEquals(Arrays.asList("Spring", "Spring tips", "Spring art", "Summer", "Summer nails"), AppRun.texts(list));
    }
}
