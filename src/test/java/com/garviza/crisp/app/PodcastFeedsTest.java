/*
 * Robolectric tests of podcast subscriptions and episode lists. They build RSS documents and serve
 * them from a TestServer, then load them through FeedRefresher or the search dialog. They check
 * the grid of subscribed feeds and the episode list, refresh from the context menu and by swiping,
 * and removal with confirmation. They also check the feed info dialog, parsing and merging on
 * refetch, and FeedSorter ordering. tearDown deletes every podcast whose URL points at this test's
 * server, so feeds from one test are gone before the next starts. `waitFor` advances the main
 * looper in 10 ms slices while background fetches finish.
 */
package com.garviza.crisp.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.*;
import android.widget.*;

import androidx.fragment.app.*;
import androidx.recyclerview.widget.RecyclerView;

import com.garviza.crisp.app.base.data.DataModule;
import com.garviza.crisp.app.base.util.ContextModule;
import com.garviza.crisp.app.core.data.*;
import com.garviza.crisp.app.core.util.*;
import com.garviza.crisp.app.podcast.feeds.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PodcastFeedsTest {
    private TestServer server;
    private ActivityController<ActivityMain> ac;
    private ActivityMain a;
    private FragmentPodcast page;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // This is a static Robolectric setting, so it is turned back off in tearDown to keep it
        // from affecting other test classes.
        ShadowView.setUseRealDrawTraversals(true);
        // Initialized with the application because several tests call FeedRefresher before any
        // activity exists.
        ContextModule.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        if (ac != null) ac.pause().stop().destroy();
        // Only feeds whose URL starts with this server's base are deleted.
        for (Podcast p : PodcastStore.loadAll().podcasts)
            if (p.getFeedUrl().startsWith(server.url("/"))) PodcastStore.delete(p.getId());
        server.close();
        ShadowView.setUseRealDrawTraversals(false);
    }

    private String item(String guid, String title, String date, String len, String dur) {
        // The enclosure URL is the server path "/" + guid + ".mp3", and dur is the itunes:duration
        // value.
        return "<item><guid>" + guid + "</guid><title>" + title + "</title><pubDate>" + date + " 10:00:00 GMT</pubDate>"
                + "<enclosure url=\"" + server.url("/" + guid) + ".mp3\" length=\"" + len + "\"/><itunes:duration>" + dur + "</itunes:duration></item>";
    }

    private String feed(String path, String title, String... items) {
        // Serves the document at path, with the cover image at "/" + title + ".png" and the
        // description "About " + title. It returns the full URL.
        server.files.put(path, ("<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>" + title
                + "</title><description>About " + title + "</description><image><url>" + server.url("/" + title + ".png")
                + "</url></image>" + String.join("", items) + "</channel></rss>").getBytes());
        return server.url(path);
    }

    private String teaTalk(String path) {
        // Only g1's file is served, with 3000 bytes. g1 has an empty length, so its size must come
        // from the server; g2 declares 5000.
        server.files.put("/g1.mp3", new byte[3000]);
        // The two pubDate forms, with and without a weekday, and the durations "3725" seconds and
        // "1:05" exercise different parsing paths.
        return feed(path, "Tea", item("g1", "First", "Tue, 05 Mar 2024", "", "3725"), item("g2", "Second", "6 Mar 2024", "5000", "1:05"));
    }

    private void start() {
        ac = Robolectric.buildActivity(ActivityMain.class).setup();
        a = ac.get();
        ((CrispViewPager) a.findViewById(R.id.fragment_pager)).setCurrentItem(1);
        idle();
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof FragmentPodcast) page = (FragmentPodcast) f;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of a 10 ms looper advance plus a 1 ms sleep.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++, Thread.sleep(1)) idle();
        assertTrue(done.getAsBoolean());
    }

    private <T extends View> T view(int id) {
        return page.getView().findViewById(id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private View ep(int i) {
        RecyclerView.ViewHolder h = ((RecyclerView) view(R.id.feed_items_view)).findViewHolderForAdapterPosition(i);
        // Null until the row at position i has been laid out.
        return h == null ? null : h.itemView;
    }

    private boolean episodes(int n) {
        // Requires both the adapter count and a bound last row, so the data has arrived and the
        // list has been laid out.
        return ((RecyclerView) view(R.id.feed_items_view)).getAdapter().getItemCount() == n && (n == 0 || ep(n - 1) != null);
    }

    private View cell(String title) {
        ViewGroup grid = view(R.id.feed_grid);
        for (int i = 0; i < grid.getChildCount(); i++)
            if (text(grid.getChildAt(i), R.id.txtvTitle).equals(title)) return grid.getChildAt(i);
        return null;
    }

    private void menu(String title, int index) throws InterruptedException {
        waitFor(() -> cell(title) != null);
        cell(title).performLongClick();
        // A long click also opens the feed, so this waits for loading to end and for the first
        // row's placeholder to show the feed title before a menu item is picked.
        waitFor(() -> view(R.id.progLoading).getVisibility() == View.GONE && text(ep(0), R.id.txtvPlaceholder).equals(title));
        // Menu indexes used here: 0 refreshes, 1 removes and 2 shows feed info.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        idle();
    }

    private void swipe(int id) {
        View v = view(id);
        for (int i = 0; i <= 12; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, i == 0 ? 0 : i == 12 ? 1 : 2, 100, 5 + i * 50, 0));
    }

    private void confirm(int button) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    @Test
    public void subscribe() throws Exception {
        start();
        view(R.id.add_feed).performClick();
        idle();
        View search = ((DialogFragment) page.getChildFragmentManager().findFragmentByTag("Search")).getView();
        TextView error = search.findViewById(R.id.search_error), input = search.findViewById(R.id.feed_url_input);
        search.findViewById(R.id.subscribe_button).performClick();
        // An empty URL shows search_empty_url without fetching.
        assertEquals(a.getString(R.string.search_empty_url), error.getText().toString());
        input.setText(server.url("/missing.xml"));
        search.findViewById(R.id.subscribe_button).performClick();
        waitFor(() -> error.getText().toString().equals(a.getString(R.string.search_failed)));
        // A failed fetch stores nothing, and findIdByUrl returns 0.
        assertEquals(0, PodcastStore.findIdByUrl(server.url("/missing.xml")));
        input.setText(teaTalk("/sub.xml"));
        search.findViewById(R.id.subscribe_button).performClick();
        waitFor(() -> episodes(2) && cell("Tea") != null);
        // A successful subscribe dismisses the search dialog and lists the newest episode,
        // "Second", first.
        assertNull(page.getChildFragmentManager().findFragmentByTag("Search"));
        assertEquals("Second", text(ep(0), R.id.txtvTitle));
    }

    @Test
    public void gridAndEpisodes() throws Exception {
        server.files.put("/Tea.png", Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher.png")));
        long id = FeedRefresher.fetch(teaTalk("/grid.xml"));
        FeedRefresher.fetch(feed("/none.xml", "None"));
        // Setting sort_order 1 for Tea shows its older episode, "First", above "Second" later in
        // this test.
        DataModule.getDatabase().execSQL("UPDATE podcasts SET sort_order = 1 WHERE id = ?", new Object[]{id});
        Field f = FragmentPodcast.class.getDeclaredField("feedProvider");
        f.setAccessible(true);
        // A fragment that was never attached reports 0 feeds.
        assertEquals(0, ((FeedAdapter.FeedProvider) f.get(new FragmentPodcast())).getCount());
        start();
        // Tea has a cover on the server, so its title is hidden; None's image is missing, so its
        // title stays visible.
        waitFor(() -> cell("Tea") != null && cell("None") != null && cell("Tea").findViewById(R.id.txtvTitle).getVisibility() == View.GONE);
        assertNotNull(((ImageView) cell("Tea").findViewById(R.id.imgvCover)).getDrawable());
        assertEquals(View.VISIBLE, cell("None").findViewById(R.id.txtvTitle).getVisibility());
        FeedAdapter.FeedProvider p = (FeedAdapter.FeedProvider) f.get(page);
        // Out-of-range positions on both sides return null instead of throwing.
        assertNull(p.getItem(-1));
        assertNull(p.getItem(p.getCount()));

        cell("Tea").performClick();
        // Waits until the size text contains "3", meaning g1's size has been fetched from the
        // server.
        waitFor(() -> episodes(2) && text(ep(0), R.id.size).contains("3"));
        View first = ep(0);
        assertEquals("First", text(first, R.id.txtvTitle));
        // 1709632800000 ms is the instant of g1's pubDate at 10:00 GMT.
        assertEquals(PubDateFormat.format(a, new Date(1709632800000L)), text(first, R.id.txtvPubDate));
        assertEquals(DurationFormat.format(3725000), text(first, R.id.txtvDuration));
        assertEquals(Formatter.formatShortFileSize(a, 3000), text(first, R.id.size));
        // The fetched size is also stored; g1 is at index 1 in the stored item list.
        assertEquals(3000, PodcastStore.findById(id).getItems().get(1).getMedia().getSize());
        assertEquals(Formatter.formatShortFileSize(a, 5000), text(ep(1), R.id.size));
        assertEquals("1:05", text(ep(1), R.id.txtvDuration));
        assertEquals(a.getString(R.string.play_label), first.findViewById(R.id.secondaryActionButton).getContentDescription());
        first.performClick();
        idle();
        // Clicking an episode marks its row with the blue rounded background.
        assertEquals(R.drawable.bg_round_corner_blue, shadowOf(ep(0).findViewById(R.id.feed_item_container).getBackground()).getCreatedFromResId());
        ac.pause().stop().destroy();
        // A recreated activity shows the same two episodes again.
        start();
        waitFor(() -> episodes(2));
    }

    @Test
    public void refresh() throws Exception {
        FeedRefresher.fetch(teaTalk("/ref.xml"));
        start();
        // The new document revises g1, adds g3 and drops g2. After the menu refresh three episodes
        // remain, with Third first and Revised last.
        feed("/ref.xml", "Tea", item("g1", "Revised", "5 Mar 2024", "1", "1"), item("g3", "Third", "7 Mar 2024", "1", "1"));
        menu("Tea", 0);
        waitFor(() -> episodes(3));
        assertEquals("Third", text(ep(0), R.id.txtvTitle));
        assertEquals("Revised", text(ep(2), R.id.txtvTitle));
        feed("/ref.xml", "Tea", item("g4", "Fourth", "8 Mar 2024", "1", "1"));
        // Swiping the episode list refetches the open feed, so Fourth appears at the top.
        swipe(R.id.swipe_refresh_layout_2);
        waitFor(() -> text(ep(0), R.id.txtvTitle).equals("Fourth"));
        FeedRefresher.fetch(feed("/new.xml", "New"));
        // Swiping the grid reloads the stored feeds and shows New, which was fetched outside the
        // UI.
        swipe(R.id.swipe_refresh_layout);
        waitFor(() -> cell("New") != null);
    }

    @Test
    public void remove() throws Exception {
        long keep = FeedRefresher.fetch(teaTalk("/keep.xml"));
        long gone = FeedRefresher.fetch(feed("/gone.xml", "Gone", item("x", "X", "", "1", "1")));
        start();
        long playing = PodcastStore.findById(keep).getItems().get(0).getId();
        a.getSharedPreferences("FragmentPodcast", 0).edit().putLong("FeedItemInPlaying", playing).apply();
        menu("Gone", 1);
        // The negative button leaves the feed stored.
        confirm(AlertDialog.BUTTON_NEGATIVE);
        idle();
        assertNotNull(PodcastStore.findById(gone));
        menu("Gone", 1);
        confirm(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> cell("Gone") == null);
        assertNull(PodcastStore.findById(gone));
        // Removing a feed also deletes its rows in the items table.
        assertEquals(0, DatabaseUtils.queryNumEntries(DataModule.getDatabase(), "items", "podcast_id = ?", new String[]{"" + gone}));
        // The playing episode belongs to Tea, so removing Gone keeps PlaybackState's current id.
        assertEquals(playing, PlaybackState.getCurrentId());
        assertTrue(episodes(0));
        menu("Tea", 1);
        confirm(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> cell("Tea") == null);
        // Removing the feed that holds the playing episode resets the current id to 0.
        assertEquals(0, PlaybackState.getCurrentId());
    }

    @Test
    public void feedInfo() throws Exception {
        String url = teaTalk("/info.xml");
        FeedRefresher.fetch(url);
        start();
        menu("Tea", 2);
        View v = ((DialogFragment) page.getChildFragmentManager().findFragmentByTag("Feed")).getView();
        assertEquals("Tea", text(v, R.id.feed_info_title));
        assertEquals(url, text(v, R.id.feed_info_url));
        assertEquals("About Tea", text(v, R.id.feed_info_description));
        // The episode count line is the feed_info_episodes string formatted with 2.
        assertEquals(a.getString(R.string.feed_info_episodes, 2), text(v, R.id.feed_info_episodes));
    }

    @Test
    public void parsingAndMerging() throws Exception {
        String url = feed("/rules.xml", "R", item("a", "Old", "Tue, 05 Mar 2024", "", "1:02:05"), "<item><guid>b</guid></item>");
        long id = FeedRefresher.fetch(url);
        FeedItem a = PodcastStore.findById(id).getItems().get(0);
        // An item without an enclosure is stored with null media.
        assertNull(PodcastStore.findById(id).getItems().get(1).getMedia());
        // "1:02:05" parses as 1 h 2 min 5 s, which is 3725000 ms.
        assertEquals(3725000, a.getMedia().getDuration());
        PodcastStore.setMediaSize(a.getId(), 777);
        feed("/rules.xml", "R", item("a", "New", "5 Mar 2024", "", "1"), "<item><guid>b</guid></item>");
        // Refetching the same URL updates the existing podcast and returns its id.
        assertEquals(id, FeedRefresher.fetch(url));
        List<FeedItem> items = PodcastStore.findById(id).getItems();
        assertEquals(2, items.size());
        // Items are matched by guid, so "a" keeps its id and takes the new title. Both pubDate
        // forms give the same instant, 1709632800000.
        assertEquals(a.getId(), items.get(0).getId());
        assertEquals("New", items.get(0).getTitle());
        assertEquals(a.getPubDate(), items.get(0).getPubDate());
        assertEquals(1709632800000L, a.getPubDate().getTime());
        // The size set locally survives a refetch whose enclosure length is empty.
        assertEquals(777, items.get(0).getMedia().getSize());
    }

    @Test
    public void sortOrders() {
        FeedItem late = new FeedItem(1, "1", "b", new Date(2), null, null, null);
        FeedItem undated = new FeedItem(2, "2", "A", null, null, null, null);
        FeedItem untitled = new FeedItem(3, "3", null, new Date(1), null, null, null);
        List<FeedItem> items = Arrays.asList(late, undated, untitled);
        // Order 2 sorts by title with the null title first. Order 0 sorts newest first with the
        // undated item last.
        FeedSorter.forSortOrder(2).sort(items);
        assertEquals(Arrays.asList(untitled, undated, late), items);
        FeedSorter.forSortOrder(0).sort(items);
        assertEquals(Arrays.asList(late, untitled, undated), items);
    }
}
