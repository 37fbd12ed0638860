/*
 * Robolectric tests for MainActivity, run against a loopback HttpServer that serves canned listing
 * HTML from the static pages map. start() seeds those pages and the saved locations in shared
 * preferences, then builds and sets up a fresh activity. click(), back() and menu clicks drive the
 * UI, and idle() waits until the background load hides the progress spinner. rows(), title(),
 * subtitle() and fabShown() then read the resulting state. Every helper except
 * rowIconsFollowTheUrl's direct build needs start() to have run first, because they all use the
 * current activity.
 */
package org.synorio.webfilebrowser;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drives MainActivity as Robolectric starts it, against listing pages served on loopback. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * Keys are raw, still percent-encoded paths such as "/my%20docs/". A path with no entry gets
     * an empty 200 body, so the folder lists no rows instead of failing.
     */
    static final Map<String, String> pages = new HashMap<>();
    static HttpServer server;
    /**
     * Root URL with a trailing slash. It carries the port the system picked, so tests build every
     * expected URL from it.
     */
    static String base;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @BeforeClass
    public static void serve() throws Exception
    {
        // Port 0 lets the system choose a free port, so parallel runs don't collide.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // getRawPath keeps encoded spaces so they match the map keys, and it drops any query
            // string, so a "?C=N;O=D" request is served the "/" page.
            byte[] body = pages.getOrDefault(exchange.getRequestURI().getRawPath(), "").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            // Closing the exchange ends the response; without it the client keeps waiting for more
            // of the body.
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stop()
    {
        server.stop(0);
    }

    /**
     * Both pages are rewritten on every call, so a page edited by an earlier test, as the refresh
     * test does, never carries over.
     */
    void start(String... locations) throws Exception
    {
        // Apache autoindex (sort links, Parent Directory), nginx (../, a truncated name) and a # link.
        pages.put("/", "<a href=\"?C=N;O=D\">Name</a>\n<a href=\"/up/\">Parent Directory</a>\n"
                + "<a href=\"../\">../</a>\n<a href=\"my%20docs/\">my docs/</a>\n<a href=\"#top\">top</a>\n"
                + "<a href=\"a%20long%20name.txt\">a long na..&gt;</a>\n");
        pages.put("/my%20docs/", "<a href=\"../\">../</a>\n<a href=\"b.zip\">b.zip</a>\n");
        // commit() writes synchronously, so the locations are stored before setup() runs onCreate
        // and reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit()
                .putStringSet("locations", new HashSet<>(Arrays.asList(locations))).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /** Waits for the RequestTask that is running, if any, and for the FAB's animations. */
    void idle() throws Exception
    {
        View pb = activity.findViewById(R.id.progress_spinner);
        // Polls for at most 500 × 10 ms ≈ 5 s. The page loads on a real background thread, and its
        // result posted to the main looper runs only when that looper is idled.
        for (int i = 0; i < 500 && pb.getVisibility() != View.GONE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Advancing the clock by one second lets delayed work such as FAB show/hide animations
        // finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    void click(int position) throws Exception
    {
        ListView lv = activity.findViewById(R.id.lvMain);
        // No row view is passed, and the id equals the position, so only the activity's item-click
        // listener is exercised.
        lv.performItemClick(null, position, position);
        idle();
    }

    void back() throws Exception
    {
        // Only ACTION_DOWN is dispatched, so the activity must react to the key-down event itself.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    List<String> rows()
    {
        ListView lv = activity.findViewById(R.id.lvMain);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row for every position, so
            // labels are read even for rows not laid out on screen.
            View row = lv.getAdapter().getView(i, null, lv);
            labels.add(((TextView)row.findViewById(R.id.label)).getText().toString());
        }
        return labels;
    }

    String title()
    {
        // String.valueOf turns a null title into the text "null" instead of throwing, so
        // comparisons stay plain strings.
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }

    String subtitle()
    {
        return String.valueOf(activity.getSupportActionBar().getSubtitle());
    }

    boolean fabShown()
    {
        return activity.findViewById(R.id.fab).getVisibility() == View.VISIBLE;
    }

    @Test
    public void startShowsSavedLocationsAndFabOnlyWhenNone() throws Exception
    {
        start();
        assertEquals("Web File Browser", title());
        assertEquals(0, rows().size());
        assertTrue(fabShown());

        // A second start() in the same test builds a new activity that reads the location just
        // saved.
        start(base);
        assertEquals(Arrays.asList(base), rows());
        assertFalse(fabShown());
    }

    @Test
    public void addLocationFromFabOrMenuAndCancel() throws Exception
    {
        start();
        activity.findViewById(R.id.fab).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText)shadowOf(dialog).getView();
        assertEquals("http://", input.getText().toString());
        input.setText("http://example.test/files");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The expected row shows a trailing slash added to the entered URL.
        assertEquals(Arrays.asList("http://example.test/files/"), rows());
        assertFalse(fabShown());
        // The stored set must match the listed locations exactly.
        assertEquals(new HashSet<>(rows()), activity.getSharedPreferences("prefs", 0).getStringSet("locations", null));

        shadowOf(activity).clickMenuItem(R.id.add_location);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        input = (EditText)shadowOf(dialog).getView();
        assertEquals("http://", input.getText().toString());
        input.setText("http://other.test/");
        // Cancel must leave both the list and the stored set unchanged.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Arrays.asList("http://example.test/files/"), rows());
    }

    @Test
    public void openLocationListsLinksThenHomeButtonReturns() throws Exception
    {
        start(base);
        click(0);
        // The sort link, "Parent Directory" and "#top" are expected to be skipped. The
        // nginx-truncated label "a long na..&gt;" is expected to appear as "a long na...".
        assertEquals(Arrays.asList("../", "my docs/", "a long na..."), rows());
        // In a listing, the title shows the host and the subtitle shows the path.
        assertEquals("127.0.0.1", title());
        assertEquals("/", subtitle());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_spinner).getVisibility());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(Arrays.asList(base), rows());
        assertEquals("Web File Browser", title());
    }

    @Test
    public void rowIconsFollowTheUrl()
    {
        // Built without start() or idle(): the activity only serves as a context for the adapter.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> urls = Arrays.asList("../", "d/", "a.avi", "a.gif", "a.jpg", "a.mp3", "a.mp4", "a.mpg", "a.png",
                "a.txt", "a.wav", "a.zip", "a.JPG", "a.html");
        int[] icons = {R.drawable.ic_up, R.drawable.ic_folder, R.drawable.ic_file_avi, R.drawable.ic_file_gif,
                R.drawable.ic_file_jpg, R.drawable.ic_file_mp3, R.drawable.ic_file_mp4, R.drawable.ic_file_mpg,
                R.drawable.ic_file_png, R.drawable.ic_file_txt, R.drawable.ic_file_wav, R.drawable.ic_file_zip,
                R.drawable.ic_file_page, R.drawable.ic_file_page};
        LazyAdapter adapter = new LazyAdapter(activity, new ArrayList<>(urls), new ArrayList<>(urls));
        View row = null;
        for (int i = 0; i < icons.length; i++) {
            // After the first row, the previous row is passed as convertView so the recycling path
            // is exercised.
            View next = adapter.getView(i, row, null);
            assertTrue(row == null || next == row); // a recycled row is reused
            row = next;
            assertEquals(urls.get(i), ((TextView)row.findViewById(R.id.label)).getText().toString());
            ImageView icon = row.findViewById(R.id.icon);
            // Icons follow the URL suffix. "a.JPG" and "a.html" both expect ic_file_page, so
            // matching is case-sensitive and unknown suffixes fall back to the page icon.
            assertEquals(urls.get(i), icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void openFolderRefreshAndGoUp() throws Exception
    {
        start(base);
        click(0);
        click(1);
        assertEquals(Arrays.asList("../", "b.zip"), rows());
        assertEquals("/my docs/", subtitle());

        // Appends a link on the server, so the refresh must fetch again to show c.mp3.
        pages.put("/my%20docs/", pages.get("/my%20docs/") + "<a href=\"c.mp3\">c.mp3</a>\n");
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        idle();
        assertEquals(Arrays.asList("../", "b.zip", "c.mp3"), rows());

        click(0);
        assertEquals("/", subtitle());
        ListView lv = activity.findViewById(R.id.lvMain);
        // Clicked without idle(), so the following back() arrives while that load is still
        // pending.
        lv.performItemClick(null, 1, 1);
        back(); // while the folder is still loading
        assertEquals(Arrays.asList("../", "my docs/", "a long na..."), rows());
        assertEquals("/", subtitle());
        click(1);
        // Back first leaves the folder for the root listing, and a second back returns to the
        // saved locations.
        back();
        assertEquals(Arrays.asList("../", "my docs/", "a long na..."), rows());
        back();
        assertEquals(Arrays.asList(base), rows());

        click(0);
        // At the root, row 0 is "../", and opening it returns to the location list.
        click(0);
        assertEquals(Arrays.asList(base), rows());
    }

    @Test
    public void fileRowIsShared() throws Exception
    {
        start(base);
        click(0);
        // Row 2 is the file entry. It is shared by its resolved href, not by its displayed label,
        // as EXTRA_STREAM shows.
        click(2);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("*/*", share.getType());
        assertEquals(Uri.parse(base + "a%20long%20name.txt"), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteIsOfferedOnHomeRowsOnly() throws Exception
    {
        start(base, "http://other.test/");
        ListView lv = activity.findViewById(R.id.lvMain);
        String gone = "http://other.test/";
        // The rows come from a stored set with no fixed order, so the row to delete is located by
        // index.
        lv.showContextMenuForChild(lv.getChildAt(rows().indexOf(gone)));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 of the context menu is the delete action.
        shadowOf(menu).clickOnItem(0);
        idle();
        assertEquals(String.format("Location %s deleted", gone), ShadowToast.getTextOfLatestToast());
        assertFalse(rows().contains(gone));
        assertEquals(new HashSet<>(rows()), activity.getSharedPreferences("prefs", 0).getStringSet("locations", null));

        // Clearing the recorded dialogs lets the null check below see only a dialog opened after
        // this point.
        ShadowAlertDialog.reset();
        click(0);
        // Row 1 of a folder listing must open no context menu.
        lv.showContextMenuForChild(lv.getChildAt(1));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void backOnHomeExitsOnSecondPress() throws Exception
    {
        start();
        // The first Back on the home list only shows a toast; the second, checked below, finishes
        // the activity.
        back();
        assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreatedActivityReloadsItsFolder() throws Exception
    {
        start(base);
        click(0);
        click(1);
        // recreate() destroys and rebuilds the activity, so the open folder must survive and load
        // again.
        controller.recreate();
        activity = controller.get();
        idle();
        assertEquals(Arrays.asList("../", "b.zip"), rows());
        assertEquals("/my docs/", subtitle());
    }

    @Test
    public void unreachableLocationToastsErrorAndStaysUsable() throws Exception
    {
        int closed;
        // Binding port 0 and then closing the socket yields a port with no listener, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        String location = "http://127.0.0.1:" + closed + "/";
        start(location);
        click(0);
        assertEquals("Can't load the page", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_spinner).getVisibility());
        // After the failed load, the home button still returns to the saved locations.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(Arrays.asList(location), rows());
    }
}
