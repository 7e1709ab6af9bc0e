/*
 * Runs the salon search task against salons queued on the stub server's salon endpoint and checks
 * how it groups them. hold() builds one salon record as JSON and leaves out small_area when none
 * is given. search() configures a task with one location and a callback, executes it, settles
 * pending work and returns the first list the callback received. ids() turns a group into its
 * salon ids in list order for comparison.
 */
package jp.co.solnevan.android.apps.nailap.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.solnevan.android.apps.nailap.AppRun;
import jp.co.solnevan.android.apps.nailap.model.Salon;
import jp.co.solnevan.android.apps.nailap.model.SalonListData;
import jp.co.solnevan.android.apps.nailap.model.SalonSearchLocation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SalonSearchTaskTest {

    private final AppRun run = new AppRun();

    @After
    public void stopServer() {
        StubServer.stop();
    }

    /**
     * Every record shares one service area; middle and small area use the given string as both
     * code and name, and lat/lng are written as JSON numbers.
     */
    private void hold(String id, double lat, double lng, String middle, String small) throws Exception {
        run.server.salon.hold("{\"id\":\"" + id + "\",\"name\":\"Salon " + id + "\",\"name_kana\":\"\",\"description\":\"\","
                + "\"main\":{\"photo\":[{\"s\":\"\"}]},\"urls\":{\"pc\":\"http://example.org/" + id + "\"},"
                + "\"coupon_urls\":{\"pc\":\"\"},\"service_area\":{\"code\":\"SA7\",\"name\":\"Kanagawa\"},"
                + "\"middle_area\":{\"code\":\"" + middle + "\",\"name\":\"" + middle + "\"},"
                + (small == null ? "" : "\"small_area\":{\"code\":\"" + small + "\",\"name\":\"" + small + "\"},")
                + "\"lat\":" + lat + ",\"lng\":" + lng + "}");
    }

    /** Runs the search as the specials screen starts it and returns what its callback got. */
    private List<SalonListData> search(String type, SalonSearchLocation location) {
        // The anonymous callback can only add to a final holder; got.get(0) throws if the callback
        // has not run by the time settle() returns.
        final List<List<SalonListData>> got = new ArrayList<List<SalonListData>>();
        // The task gets no execute arguments; its search type, single location and callback come
        // from the setters.
        new SalonSearchTask().setSearchType(type).setLocations(Arrays.asList(location))
                .setCallback(new SalonSearchTask.SearchCallback() {
                    @Override
                    public void onSalonsLoaded(List<SalonListData> salons) {
                        got.add(salons);
                    }
                }).execute(new String[0]);
        run.settle();
        return got.get(0);
    }

    private static List<String> ids(SalonListData group) {
        List<String> ids = new ArrayList<String>();
        for (Salon salon : group.mSalonList) {
            ids.add(salon.mId);
        }
        return ids;
    }

    @Test
    public void searchesAroundThePhonesLocationAndByRandomAreaFromHome() throws Exception {
        // Two salons lie close to the searched point, in Yokohama West; the third is in Kamakura,
        // about 0.15 degrees of latitude further south.
        hold("near1", 35.4660, 139.6220, "Yokohama", "Yokohama West");
        hold("near2", 35.4670, 139.6230, "Yokohama", "Yokohama West");
        hold("far", 35.3190, 139.5470, "Kamakura", "Kamakura Station");

        // A PRE search around the phone's position returns one group, named after the near salons'
        // small area and holding both near salons in the order they were held, without the far
        // one.
        List<SalonListData> around = search("PRE", new SalonSearchLocation("35.4658", "139.6223", "PRE"));
        assertEquals(1, around.size());
        assertEquals("Yokohama West", around.get(0).mSortButtonName);
        assertEquals("PRE", around.get(0).mLocationType);
        assertEquals(Arrays.asList("near1", "near2"), ids(around.get(0)));

        // From home, salons of random areas of the same service area, wherever they are.
        List<String> found = new ArrayList<String>();
        // A RAN search from HOME may spread its results over several groups; every group is typed
        // RAN, and together the groups must include all three salons.
        for (SalonListData group : search("RAN", new SalonSearchLocation("35.4658", "139.6223", "HOME"))) {
            assertEquals("RAN", group.mLocationType);
            found.addAll(ids(group));
        }
        assertTrue(found.containsAll(Arrays.asList("near1", "near2", "far")));
    }

    /** A salon without a small area is found next to the others, in the same group. */
    @Test
    public void aSalonWithoutASmallAreaIsFoundAroundThePhone() throws Exception {
        hold("near1", 35.4660, 139.6220, "Yokohama", "Yokohama West");
        hold("plain", 35.4665, 139.6225, "Yokohama", null);

        // The salon with no small area still joins the near salon's group and is listed after it.
        List<SalonListData> around = search("PRE", new SalonSearchLocation("35.4658", "139.6223", "PRE"));
        assertEquals(1, around.size());
        assertEquals("PRE", around.get(0).mLocationType);
        assertEquals(Arrays.asList("near1", "plain"), ids(around.get(0)));
    }
}
