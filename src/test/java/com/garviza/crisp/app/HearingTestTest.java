/*
 * Robolectric tests that walk ActivityMain's hearing-test dialog through its ten steps, five bands
 * for the left ear and then five for the right. They capture the tone the dialog writes to the
 * shadow AudioTrack and check its rate, channel, cycle count, loudness and drawn wave. They also
 * check that the results page and Apply store the gains in preferences. One audio data listener,
 * registered before each test, keeps the first buffer written after `tone` is reset to null.
 * `play` resets it, clicks Play and polls until the buffer arrives.
 */
package com.garviza.crisp.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.*;
import android.media.*;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import androidx.preference.PreferenceManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class HearingTestTest {
    /**
     * Index 0..4 picks the band for the left ear and 5..9 the same bands for the right; resource
     * names are built from these strings.
     */
    static final String[] BANDS = {"low", "lower_middle", "middle", "upper_middle", "high"};
    private ActivityController<ActivityMain> controller;
    private ActivityMain activity;
    /**
     * These three fields are written by the audio data listener and read by the polling test
     * thread, so they are volatile.
     */
    private volatile AudioTrack track;
    private volatile int rate;
    private volatile byte[] tone;

    @Before
    public void start() {
        // Only the first buffer after `tone` is cleared is kept, so later writes cannot replace
        // the one being measured. `track` is kept so tests can later check that playback was
        // released.
        ShadowAudioTrack.addAudioDataListener((t, data, f) -> {
            if (tone == null) { track = t; rate = f.getSampleRate(); tone = data.clone(); }
        });
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        activity = controller.get();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    static int res(Activity a, String type, String name) {
        return a.getResources().getIdentifier(name, type, a.getPackageName());
    }

    static String key(Activity a, int i) {
        // For example, i = 7 gives "right_" + BANDS[2], which resolves the string resource
        // right_middle_frequency_key.
        return a.getString(res(a, "string", (i < 5 ? "left_" : "right_") + BANDS[i % 5] + "_frequency_key"));
    }

    /**
     * Reads a private gains array of the activity by reflection and returns the field's array
     * reference.
     */
    static int[] gains(ActivityMain a, String name) throws Exception {
        java.lang.reflect.Field f = ActivityMain.class.getDeclaredField(name);
        f.setAccessible(true);
        return (int[]) f.get(a);
    }

    private <T extends View> T view(int id) {
        // Always searches the most recently shown dialog, so it follows whichever dialog the test
        // opened last.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        // Idles the main looper so work posted by the click handler has run before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(View bar, int action) {
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 0, 0));
    }

    private boolean ends(int id, String end) {
        return ((TextView) view(id)).getText().toString().endsWith(end);
    }

    /**
     * For step n the title must end with "\n" + n + "/10", and the left label shows only for n
     * 1..5 and the right only for n 6..10. The band label must end with the string for band (n -
     * 1) % 5; n = 7 uses "lower_middle" + "_frequency_nake".
     */
    private void step(int n) {
        assertTrue(ends(R.id.hearing_test_progress_title, "\n" + n + "/10"));
        assertEquals(n <= 5, view(R.id.hearing_test_left_textview).isShown());
        assertEquals(n > 5, view(R.id.hearing_test_right_textview).isShown());
        String band = activity.getString(res(activity, "string", BANDS[(n - 1) % 5] + "_frequency_nake"));
        assertTrue(ends(R.id.hearing_test_progress_freq, band));
    }

    private boolean waving() {
        View w = view(R.id.wave_view_sin);
        Bitmap b = Bitmap.createBitmap(w.getWidth(), w.getHeight(), Bitmap.Config.ARGB_8888);
        w.draw(new Canvas(b));
        // Scans the row at a quarter of the height for any non-transparent pixel. A drawn sine
        // wave crosses that row, while a cleared view leaves every pixel 0.
        for (int x = 0; x < w.getWidth(); x++) if (b.getPixel(x, w.getHeight() / 4) != 0) return true;
        return false;
    }

    private void play(int frequency, int gain, boolean left) throws Exception {
        tone = null;
        click(R.id.test_dialog_play_button);
        // Waits up to 500 × 10 ms for the listener to capture the new buffer.
        for (int i = 0; tone == null && i < 500; i++) Thread.sleep(10);
        assertEquals(24000, rate);
        int up = 0, last = 0;
        double sum = 0;
        // Samples are 16-bit little-endian stereo with 4 bytes per frame, the left channel at
        // offset 0 and the right at offset 2.
        for (int k = left ? 0 : 2; k < tone.length; k += 4) {
            // The cast to short sign-extends the two assembled bytes into a signed sample.
            int s = (short) ((tone[k] & 0xff) | (tone[k + 1] << 8));
            // k ^ 2 switches to the other channel's offset in the same frame, which must be
            // silent.
            assertEquals(0, tone[k ^ 2] | tone[(k ^ 2) + 1]);
            // Counts rising zero crossings, one per cycle of the tone.
            if (last <= 0 && s > 0) up++;
            last = s;
            sum += s * s;
        }
        // frequency / 10 cycles means 0.1 s of tone, for example 100 crossings for 1000 Hz. That
        // is 2400 frames at 24000 Hz, the divisor used below.
        assertEquals(frequency / 10, up);
        // The expected RMS is amplitude / √2, where amplitude = 327.67 × 10^(gain/50), with a
        // tolerance of 3. Gain 40 gives about 2067.5 / 1.414 ≈ 1462; gain 1 gives about 343.1 /
        // 1.414 ≈ 242.6.
        assertEquals(327.67 * Math.pow(10, gain / 50.0) / Math.sqrt(2), Math.sqrt(sum / 2400), 3);
        assertTrue(waving());
    }

    private void openTest() {
        shadowOf(activity).clickMenuItem(R.id.hearing_test_button);
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.test_dialog_start_button);
    }

    @Test
    public void hearingTestMeasuresAndAppliesGains() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Stores 40 for the left middle band (index 2) before the dialog opens, so step 3's bar
        // starts at 40 while the other steps show 1.
        prefs.edit().putInt(key(activity, 2), 40).apply();
        Button toggle = activity.findViewById(R.id.button_toggle_effect);
        toggle.performClick();
        assertTrue(activity.isBoosting());
        openTest();
        // Boost was switched on above, so the toggle reading start_boost shows that opening the
        // test turned it off.
        assertEquals(activity.getString(R.string.start_boost), toggle.getText().toString());
        for (int n = 1; n <= 10; n++) {
            step(n);
            SeekBar bar = view(R.id.hearing_test_boost_bar);
            assertEquals(n == 3 ? 40 : 1, bar.getProgress());
            if (n == 3) {
                // Plays at step 3, then touches the bar and clicks Play again. The second click
                // must release the track and clear the wave.
                play(1000, 40, true);
                touch(bar, MotionEvent.ACTION_DOWN);
                touch(bar, MotionEvent.ACTION_UP);
                click(R.id.test_dialog_play_button);
                assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
                assertFalse(waving());
            }
            click(R.id.test_dialog_next_button);
        }
        for (int i = 0; i < 10; i++) {
            // The results page has one bar per ear and band, and the step-3 touches leave the left
            // middle band at 100. Holding a bar down shows 100; releasing it restores the recorded
            // value.
            SeekBar bar = view(res(activity, "id", "hearing_test_gain_" + (i < 5 ? "left_" : "right_") + (i % 5 + 1)));
            assertEquals(i == 2 ? 100 : 1, bar.getProgress());
            touch(bar, MotionEvent.ACTION_DOWN);
            assertEquals(100, bar.getProgress());
            touch(bar, MotionEvent.ACTION_UP);
            assertEquals(i == 2 ? 100 : 1, bar.getProgress());
        }
        // Apply must close the dialog, write all ten values, switch from simple to customized
        // settings and update customLeftGains.
        click(R.id.test_dialog_apply_button);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        for (int i = 0; i < 10; i++) assertEquals(i == 2 ? 100 : 1, prefs.getInt(key(activity, i), 0));
        assertFalse(prefs.getBoolean(activity.getString(R.string.use_simple_settings_key), true));
        assertTrue(prefs.getBoolean(activity.getString(R.string.use_customized_settings_key), false));
        assertArrayEquals(new int[] {1, 1, 100, 1, 1}, gains(activity, "customLeftGains"));
    }

    @Test
    public void prevWrapsBackAndCloseOrBackStopsTone() throws Exception {
        openTest();
        // Five Next clicks from step 1 cross from the left ear to the right ear at step 6.
        for (int i = 0; i < 5; i++) click(R.id.test_dialog_next_button);
        step(6);
        click(R.id.test_dialog_prev_button);
        step(5);
        // Five Prev clicks from step 5 go back past step 1 to the start screen, so Start must be
        // clicked again.
        for (int i = 0; i < 5; i++) click(R.id.test_dialog_prev_button);
        click(R.id.test_dialog_start_button);
        step(1);
        // Ten Next clicks from step 1 go past step 10, and one Prev returns to step 10.
        for (int i = 0; i < 10; i++) click(R.id.test_dialog_next_button);
        click(R.id.test_dialog_prev_button);
        step(10);
        // Plays 4000 Hz on the right channel, which gives 400 crossings in the buffer.
        play(4000, 1, false);
        click(R.id.imageView_close);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
        openTest();
        play(250, 1, true);
        // Back must release the tone just as the close icon does.
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
    }
}
