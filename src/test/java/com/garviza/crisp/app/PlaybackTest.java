/*
 * Robolectric tests of podcast playback in FragmentPodcast. Each test serves generated WAV files
 * from a TestServer, saves a feed pointing at them through PodcastStore, and opens ActivityMain on
 * pager page 1. It then drives the episode rows, big play button, boost toggle, seek bar and jump
 * buttons. The fragment's private player, boost processor and timer are read by reflection. `step`
 * advances the main looper in 10 ms slices until a condition holds, because ExoPlayer loading and
 * UI updates finish asynchronously. One test also checks VolumeBoostProcessor's sample scaling
 * directly.
 */
package com.garviza.crisp.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garviza.crisp.app.core.data.PodcastStore;
import com.garviza.crisp.app.core.util.DurationFormat;
import com.garviza.crisp.app.podcast.feeds.FeedItem;
import com.garviza.crisp.app.podcast.feeds.FeedMedia;
import com.garviza.crisp.app.podcast.feeds.Podcast;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioProcessor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private TestServer server;
    private ActivityController<ActivityMain> controller;
    private ActivityMain activity;
    private FragmentPodcast podcast;
    private SimpleExoPlayer player;
    /**
     * Id of the first saved episode, the one with the newest date.
     */
    private long itemId;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // short.wav is 1 s of stereo and long.wav is 60 s of mono, both 8000 Hz 16-bit.
        server.files.put("/short.wav", wav(2, 1));
        server.files.put("/long.wav", wav(1, 60));
    }

    @After
    public void tearDown() {
        // controller is null when no activity was opened or the test already destroyed it.
        if (controller != null) controller.pause().stop().destroy();
        server.close();
    }

    @Test
    public void playsWithStoredLevelsToTheEnd() throws Exception {
        // Committed synchronously before the activity exists, so the fragment starts with left
        // level 10 and right level 20.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putFloat("boost_level_left", 10).putFloat("boost_level_right", 20).commit();
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Collects every PCM buffer the player writes, for comparison with the source samples.
        ShadowAudioTrack.addAudioDataListener((t, data, f) -> written.write(data, 0, data.length));
        open("/short.wav");
        action(0).performClick();
        assertEquals(itemId, playingId());
        assertTrue(activity.isPlaying() && shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getBooleanExtra("com.garviza.crisp.app.BoostingStatus", false));
        step(() -> "Pause".equals(action(0).getContentDescription()));
        // 400 bytes is 200 samples, that is 100 stereo frames, enough to compare.
        step(() -> text(R.id.text_view_length).equals("0:01") && written.size() >= 400);
        // Offset 44 skips the WAV header that `wav` writes.
        short[] in = samples(ByteBuffer.wrap(server.files.get("/short.wav"), 44, 400));
        short[] out = samples(ByteBuffer.wrap(written.toByteArray(), 0, 400));
        // Even indexes are left samples and odd are right. Levels 10 and 20 give ×1 on the left
        // and ×2 on the right, so 295 becomes 295 and 590.
        for (int i = 0; i < in.length; i++) assertEquals(in[i] * (1 + i % 2), out[i]);

        activity.findViewById(R.id.seek_up_text).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0));
        // After this touch playback stops at the end: position 0:01, bar at 1000, Play shown and
        // the playing id cleared to 0.
        step(() -> !activity.isPlaying());
        assertEquals("0:01", text(R.id.text_view_position));
        assertEquals(1000, ((SeekBar) activity.findViewById(R.id.seek_bar_player)).getProgress());
        assertEquals("Play", action(0).getContentDescription());
        assertEquals(0, playingId());
        // With one input channel the fragment's processor emits a stereo pair whose right sample
        // is twice the left.
        assertArrayEquals(new short[] {1025, 2050},
                process(field("boostProcessor"), 1, C.ENCODING_PCM_16BIT, 1000));
    }

    @Test
    public void seeksByBarAndJumps() throws Exception {
        open("/long.wav");
        action(0).performClick();
        step(() -> "Pause".equals(action(0).getContentDescription()));
        action(0).performClick();
        assertEquals(0, playingId());
        // Tapping the row action again pauses: playWhenReady is false and the stored playing id is
        // 0.
        assertFalse(player.getPlayWhenReady());
        step(() -> text(R.id.text_view_length).equals("1:00"));

        SeekBar bar = activity.findViewById(R.id.seek_bar_player);
        // A down and up at three quarters of the width seeks; the expected position is derived
        // from the resulting progress over a 60000 ms length.
        bar.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, bar.getWidth() * 3 / 4));
        bar.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, bar.getWidth() * 3 / 4));
        int position = (int) ((float) bar.getProgress() / bar.getMax() * 60000);
        assertEquals(DurationFormat.format(position), text(R.id.text_view_position));
        assertPosition(position);
        activity.findViewById(R.id.button_reverse).performClick();
        // Reverse and fast-forward move by 30000 ms. From roughly 45000 this stays inside the
        // file, so neither end is reached.
        assertPosition(position - 30000);
        activity.findViewById(R.id.button_ff).performClick();
        assertPosition(position);
    }

    @Test
    public void boostOffPausesAndSameItemResumes() throws Exception {
        open("/long.wav");
        // Clicking the row selects it, and the big play button then starts that episode with boost
        // on.
        rows().getChildAt(0).performClick();
        activity.findViewById(R.id.button_play_stop).performClick();
        assertTrue(player.getPlayWhenReady() && activity.isBoosting());
        activity.findViewById(R.id.button_toggle_effect).performClick();
        // Turning boost off pauses the player, and fast-forward from 0 then lands at 30000.
        assertFalse(player.getPlayWhenReady());
        step(() -> text(R.id.text_view_length).equals("1:00"));
        activity.findViewById(R.id.button_ff).performClick();
        assertPosition(30000);

        MediaItem item = player.getCurrentMediaItem();
        activity.findViewById(R.id.button_play_stop).performClick();
        assertTrue(player.getPlayWhenReady());
        // Pressing play for the same item resumes the same MediaItem at 30000 rather than
        // reloading it.
        assertSame(item, player.getCurrentMediaItem());
        assertEquals(30000, player.getCurrentPosition());
        activity.findViewById(R.id.button_play_stop).performClick();
        assertFalse(player.getPlayWhenReady() || activity.isPlaying());
        assertEquals(0, playingId());
    }

    @Test
    public void bigPlayPassesOverItemWithoutMedia() throws Exception {
        // The empty path makes the second row an item without media; the big play button must
        // leave the player stopped.
        open("/long.wav", "");
        rows().getChildAt(1).performClick();
        activity.findViewById(R.id.button_play_stop).performClick();
        assertFalse(player.getPlayWhenReady() || activity.isPlaying());
        assertEquals(0, playingId());
    }

    @Test
    public void destroyCancelsPositionTimer() throws Exception {
        open("/long.wav");
        action(0).performClick();
        Timer timer = field("positionTimer");
        controller.pause().stop().destroy();
        controller = null;
        // Timer.schedule throws IllegalStateException once the timer is cancelled, which proves
        // destroy cancelled positionTimer.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            public void run() {}
        }, 0));
    }

    @Test
    public void failingEpisodeIsLoggedNextPlays() throws Exception {
        // /missing.wav is not on the server, so the first episode fails. The error must be logged
        // under tag "Podcast" with an ExoPlaybackException, and the second episode must still play
        // to its end.
        open("/missing.wav", "/short.wav");
        action(0).performClick();
        step(() -> !ShadowLog.getLogsForTag("Podcast").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("Podcast").get(0).throwable instanceof ExoPlaybackException);
        action(1).performClick();
        step(() -> text(R.id.text_view_length).equals("0:01"));
        step(() -> !activity.isPlaying());
    }

    @Test
    public void processorScales16BitByGainOverTen() throws Exception {
        VolumeBoostProcessor p = new VolumeBoostProcessor();
        // The default processor turns stereo 1000 and 3000 into 10 and 90.
        assertArrayEquals(new short[] {10, 90}, process(p, 2, C.ENCODING_PCM_16BIT, 1000, 3000));
        p.setBoostLevels(10, 20);
        // Levels 10 and 20 give ×1 and ×2. 20000 × 2 = 40000 is stored as a 16-bit value and reads
        // back as 40000 − 65536 = −25536.
        assertArrayEquals(new short[] {1000, 2000, 20000, -25536},
                process(p, 2, C.ENCODING_PCM_16BIT, 1000, 1000, 20000, 20000));
        // Mono input is expanded to a left/right pair, and −20000 × 2 = −40000 reads back as
        // 25536.
        assertArrayEquals(new short[] {1000, 2000, -20000, 25536},
                process(p, 1, C.ENCODING_PCM_16BIT, 1000, -20000));
        // Float input produces no output samples.
        assertArrayEquals(new short[0], process(p, 2, C.ENCODING_PCM_FLOAT, 1000, 1000));
    }

    private static short[] process(VolumeBoostProcessor p, int channels, int encoding, int... in)
            throws Exception {
        // flush after configure makes the new format the active one before input is queued.
        p.configure(new AudioProcessor.AudioFormat(8000, channels, encoding));
        p.flush();
        ByteBuffer buffer = ByteBuffer.allocateDirect(in.length * 2).order(ByteOrder.nativeOrder());
        for (int s : in) buffer.putShort((short) s);
        buffer.flip();
        p.queueInput(buffer);
        // The processor must consume the whole input buffer.
        assertFalse(buffer.hasRemaining());
        return samples(p.getOutput());
    }

    private static short[] samples(ByteBuffer bytes) {
        // slice starts at the buffer's position, so a buffer wrapped at offset 44 skips the
        // header. 400 bytes yields 200 shorts.
        ShortBuffer shorts = bytes.slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        short[] s = new short[shorts.remaining()];
        shorts.get(s);
        return s;
    }

    private void open(String... paths) throws Exception {
        List<FeedItem> items = new ArrayList<>();
        for (int i = 0; i < paths.length; i++) {
            // Dates fall by 1 ms per path, so the first path is the newest item; an empty path
            // gives an item without media.
            items.add(new FeedItem(0, paths[i], paths[i], new Date(100 - i), null, null,
                    paths[i].isEmpty() ? null : new FeedMedia(0, server.url(paths[i]), 0, false, 0)));
        }
        // The nanoTime suffix makes each feed URL distinct, so every call stores a new podcast.
        Podcast feed = new Podcast(0, "Test", server.url("/feed" + System.nanoTime()), null, null, null);
        feed.setItems(items);
        long id = PodcastStore.save(feed);
        itemId = PodcastStore.findById(id).getItems().get(0).getId();
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        activity = controller.get();
        ((CrispViewPager) activity.findViewById(R.id.fragment_pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        for (Object f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentPodcast) podcast = (FragmentPodcast) f;
        }
        player = field("player");
        podcast.onFeedOpened(id);
        // Waits until the list shows one row per path, so tests can click rows by index.
        step(() -> rows().getChildCount() == paths.length);
    }

    private long playingId() {
        // Returns −1 when nothing was ever stored; after stopping, tests expect 0.
        return activity.getSharedPreferences("FragmentPodcast", 0).getLong("FeedItemInPlaying", -1);
    }

    private RecyclerView rows() {
        return activity.findViewById(R.id.feed_items_view);
    }

    private View action(int row) {
        return rows().getChildAt(row).findViewById(R.id.secondaryActionButton);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static MotionEvent touch(int action, float x) {
        return MotionEvent.obtain(0, 0, action, x, 10, 0);
    }

    private void assertPosition(int position) throws Exception {
        // Waits until the player is ready and not loading, so the position reflects the finished
        // seek.
        step(() -> player.getPlaybackState() == Player.STATE_READY && !player.isLoading());
        assertEquals(position, player.getCurrentPosition());
    }

    @SuppressWarnings("unchecked")
    private <T> T field(String name) throws Exception {
        Field f = FragmentPodcast.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(podcast);
    }

    private static void step(BooleanSupplier done) throws InterruptedException {
        // Up to 5000 rounds, each advancing the looper by 10 ms and sleeping 1 ms so the server
        // and player threads can progress.
        for (int i = 0; i < 5000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(1);
        }
        assertTrue(done.getAsBoolean());
    }

    private static byte[] wav(int channels, int seconds) {
        // n counts samples over all channels: for example 2 channels × 1 s gives 16000 samples and
        // 32000 data bytes.
        int n = 8000 * seconds * channels;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        // 44-byte PCM header: RIFF size 36 + data bytes, format 1, byte rate 16000 × channels,
        // block align 2 × channels, 16 bits.
        b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(8000)
                .putInt(16000 * channels).putShort((short) (2 * channels)).putShort((short) 16)
                .put("data".getBytes()).putInt(2 * n);
        for (int i = 0; i < n; i++) {
            // Integer division i / channels gives both channels of a frame the same value: with 2
            // channels, i = 2 and 3 both give 1000 × sin(0.3) ≈ 295.
            b.putShort((short) (1000 * Math.sin(i / channels * 0.3)));
        }
        return b.array();
    }
}
