/*
 * Robolectric tests that drive ActivityMain's options menu to open each ActivitySettings screen
 * and then check what the preferences hold. They also check that the two mode checkboxes always
 * leave their flags opposite in the default shared preferences, that dragging a seek bar stores
 * its value and reaches the engine's gain array, and that boost mode strings parse to engine mode
 * indices. Every test gets a fresh main activity from start(). Only one settings activity is alive
 * at a time, because open() tears down the previous one and close() destroys both.
 */
package com.garviza.crisp.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.os.Looper;
import android.view.*;

import androidx.preference.*;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The order matters: index i is the engine mode that parseBoostMode must return for
     * s(MODES[i]), and the list preferences must show their entries in this same order.
     */
    private static final int[] MODES = {R.string.boost_uniformly, R.string.boost_high_freq_early,
            R.string.boost_high_freq_middle, R.string.boost_high_freq_advanced, R.string.boost_low_freq};
    private ActivityController<ActivityMain> main;
    private ActivityController<ActivitySettings> settings;
    private SharedPreferences prefs;

    @Before
    public void start() {
        main = Robolectric.buildActivity(ActivityMain.class).setup();
        prefs = PreferenceManager.getDefaultSharedPreferences(main.get());
    }

    @After
    public void close() {
        // settings stays null when a test never opens a settings screen.
        if (settings != null) settings.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    private String s(int id) {
        return main.get().getString(id);
    }

    /**
     * Clicking the menu item on main only records the intent it started, so the settings activity
     * is built from that intent here. Idling the main looper lets the fragment attach before
     * findFragmentById looks it up.
     */
    private PreferenceFragmentCompat open(int menuId) {
        if (settings != null) settings.pause().stop().destroy();
        shadowOf(main.get()).clickMenuItem(menuId);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        settings = Robolectric.buildActivity(ActivitySettings.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) settings.get().getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /**
     * The preference adapter gives the key's position. That row must be laid out, or the view
     * holder lookup gives null.
     */
    private View item(PreferenceFragmentCompat f, String key) {
        RecyclerView list = f.getListView();
        int at = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        return list.findViewHolderForAdapterPosition(at).itemView;
    }

    @Test
    public void menuOpensTheThreeScreens() {
        PreferenceFragmentCompat f = open(R.id.simple_settings_button);
        // The simple box starts checked and the customized box starts unchecked, so a fresh
        // install uses simple mode.
        assertTrue(((CheckBoxPreference) f.findPreference(s(R.string.use_simple_settings_key))).isChecked());
        for (int key : new int[] {R.string.left_key, R.string.right_key}) {
            ListPreference p = f.findPreference(s(key));
            for (int i = 0; i < 5; i++) {
                assertEquals(s(MODES[i]), p.getEntries()[i].toString());
                assertEquals(s(MODES[i]), p.getEntryValues()[i].toString());
            }
        }
        f = open(R.id.customized_settings_button);
        assertFalse(((CheckBoxPreference) f.findPreference(s(R.string.use_customized_settings_key))).isChecked());
        for (int i = 0; i < 10; i++) {
            // Ten seek bars, one per HearingTestTest.key index, each ranging over 0 to 100.
            SeekBarPreference p = f.findPreference(HearingTestTest.key(main.get(), i));
            assertEquals(0, p.getMin());
            assertEquals(100, p.getMax());
        }
        f = open(R.id.misc_settings_button);
        assertTrue(f.findPreference(s(R.string.wired_headset_key)) instanceof SwitchPreferenceCompat);
    }

    @Test
    public void modeBoxesKeepFlagsOppositeAndGainsReachEngine() throws Exception {
        // Stored before the screen opens, so band 0 starts at 30 and that value must survive into
        // the gains.
        prefs.edit().putInt(HearingTestTest.key(main.get(), 0), 30).apply();
        PreferenceFragmentCompat f = open(R.id.customized_settings_button);
        // Checking the customized box must also clear the simple flag.
        item(f, s(R.string.use_customized_settings_key)).performClick();
        assertTrue(prefs.getBoolean(s(R.string.use_customized_settings_key), false));
        assertFalse(prefs.getBoolean(s(R.string.use_simple_settings_key), true));
        View bar = item(f, HearingTestTest.key(main.get(), 1)).findViewById(R.id.seekbar);
        // A down then an up at x = bar width puts the thumb at the right end, which is the
        // maximum, 100.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, bar.getWidth(), 1, 0));
        assertEquals(100, prefs.getInt(HearingTestTest.key(main.get(), 1), 0));
        // Band 0 keeps the stored 30, band 1 gets the dragged 100, and the other entries stay at
        // 1.
        assertArrayEquals(new int[] {30, 100, 1, 1, 1}, HearingTestTest.gains(main.get(), "customLeftGains"));
        // Checking the simple box must clear the customized flag again.
        f = open(R.id.simple_settings_button);
        item(f, s(R.string.use_simple_settings_key)).performClick();
        assertTrue(prefs.getBoolean(s(R.string.use_simple_settings_key), false));
        assertFalse(prefs.getBoolean(s(R.string.use_customized_settings_key), true));
    }

    @Test
    public void boostModeStringsMapToEngineModes() throws Exception {
        // parseBoostMode is private, so it is reached through reflection.
        java.lang.reflect.Method parse = ActivityMain.class.getDeclaredMethod("parseBoostMode", String.class);
        parse.setAccessible(true);
        for (int i = 0; i < 5; i++) assertEquals(i, parse.invoke(main.get(), s(MODES[i])));
        // A string that matches no mode falls back to 0, the same as boost_uniformly.
        assertEquals(0, parse.invoke(main.get(), "unknown"));
    }
}
