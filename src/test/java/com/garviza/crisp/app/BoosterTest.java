/*
 * Drives the main screen under Robolectric by dispatching touch events through the window, then
 * checks views, stored preferences, started service intents, toasts and logs. Each test starts
 * from a freshly set-up ActivityMain, and view lookups search its BoosterFragment view. The main
 * looper is paused, so helpers idle it after each interaction; tests that wait on other threads
 * sleep first and then idle.
 */
package com.garviza.crisp.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BoosterTest {
    private ActivityController<ActivityMain> c;
    private ActivityMain a;
    private View root;
    private SharedPreferences p;
    private ShadowApplication app;

    @Before
    public void setUp() {
        // setup() runs create, start and resume; the idle below runs work they posted, so the
        // fragment view exists before it is looked up.
        c = Robolectric.buildActivity(ActivityMain.class).setup();
        a = c.get();
        idle();
        root = page(BoosterFragment.class).getView();
        p = PreferenceManager.getDefaultSharedPreferences(a);
        app = shadowOf(a.getApplication());
    }

    @After
    public void tearDown() {
        c.pause().stop().destroy();
    }

    @Test
    public void toggleRunsBoostAndService() {
        Button t = v(R.id.button_toggle_effect);
        tap(t);
        assertTrue(a.isBoosting());
        assertEquals(a.getString(R.string.stop_boost), t.getText().toString());
        assertEquals(R.drawable.ic_stop, shadowOf(t.getCompoundDrawables()[1]).getCreatedFromResId());
        ShadowService s = service(true);
        assertEquals(a.getString(R.string.notification_boosting),
                s.getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        assertFalse(s.isStoppedBySelf());
        tap(t);
        assertFalse(a.isBoosting());
        assertEquals(a.getString(R.string.start_boost), t.getText().toString());
        s = service(false);
        assertTrue(s.isStoppedBySelf() && s.isForegroundStopped());
        assertTrue(EventBus.getDefault().isRegistered(page(FragmentPodcast.class)));
        tap(t);
        shadowOf(a).clickMenuItem(R.id.hearing_test_button);
        assertEquals(a.getString(R.string.start_boost), t.getText().toString());
    }

    @Test
    public void barsAndTextsSetStoredLevels() {
        assertNotNull(a.getListener());
        release(v(R.id.boostBarLeft), 80);
        levels(2.6f, 2f);
        assertEquals("4.1\ndb", this.<TextView>v(R.id.boostLevelLeft).getText().toString());
        SeekBar r = v(R.id.boostBarRight);
        release(r, 0);
        release(r, 0);
        levels(2.6f, 1f);
        assertEquals(50, r.getProgress());
        assertEquals("0.0\ndb", this.<TextView>v(R.id.boostLevelRight).getText().toString());
        // One tap on each text is expected to apply two steps of a fortieth of the level. Left
        // goes 2.6 to 2.535 to 2.471625 down, then back up to about 2.5967. Right stays 1 going
        // down and becomes 1.025 squared, 1.050625, going up.
        tap(v(R.id.drag_down_text));
        float l = 2.6f;
        l -= l / 40;
        l -= l / 40;
        levels(l, 1f);
        tap(v(R.id.seek_up_text));
        l += l / 40;
        l += l / 40;
        levels(l, 1.050625f);
    }

    @Test
    public void denoiseRepeatAndReplay() {
        a.getSystemService(AudioManager.class).setWiredHeadsetOn(true);
        p.edit().putBoolean(a.getString(R.string.wired_headset_key), true).commit();
        CheckedTextView d = v(R.id.enable_denoise);
        tap(d);
        assertTrue(d.isChecked());
        assertTrue(p.getBoolean(a.getString(R.string.enable_denoise_key), false));
        CheckBox box = v(R.id.repeate_only);
        View w = v(R.id.wave_view);
        tap(w);
        assertEquals(View.INVISIBLE, box.getVisibility());
        tap(v(R.id.button_toggle_effect));
        tap(w);
        assertEquals(View.VISIBLE, box.getVisibility());
        tap(box);
        assertTrue(box.isChecked());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(View.VISIBLE, box.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.INVISIBLE, box.getVisibility());
        assertTrue(a.isBoosting());
    }

    @Test
    public void developerModeShowsLevels() throws Exception {
        TextView in = v(R.id.inputLevel), out = v(R.id.outputLevel);
        // Seven taps near the root's left edge reveal the developer views.
        devTaps(7);
        for (int id : new int[] {R.id.inputLevel, R.id.outputLevel, R.id.button_record, R.id.model_selection}) {
            assertEquals(View.VISIBLE, v(id).getVisibility());
        }
        // Clearing the texts and the invalidated flag makes the checks below prove updates made
        // after developer mode started.
        in.setText("");
        out.setText("");
        View w = v(R.id.wave_view);
        shadowOf(w).clearWasInvalidated();
        // Polls for up to about 2 s; each sleep lets other threads post to the main looper, and
        // idle runs what they posted.
        for (int i = 0; i < 40 && in.length() == 0; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals("0.00000", in.getText().toString());
        assertEquals("0.00000", out.getText().toString());
        assertTrue(shadowOf(w).wasInvalidated());
    }

    @Test
    public void developerTapCount() throws Exception {
        View in = v(R.id.inputLevel);
        // Six taps fall one short. Waiting past the double-tap timeout must reset the count, so
        // six more still leave the views hidden, and only the seventh tap in the new run shows
        // them.
        devTaps(6);
        assertEquals(View.INVISIBLE, in.getVisibility());
        Thread.sleep(ViewConfiguration.getDoubleTapTimeout() + 100);
        devTaps(6);
        assertEquals(View.INVISIBLE, in.getVisibility());
        devTaps(1);
        assertEquals(View.VISIBLE, in.getVisibility());
    }

    @Test
    public void recordWritesWav() throws Exception {
        // Records for about 50 ms in developer mode, then reads the file back and checks its
        // 44-byte header.
        devTaps(7);
        Button r = v(R.id.button_record);
        tap(r);
        assertEquals(a.getString(R.string.stop_save), r.getText().toString());
        Thread.sleep(50);
        tap(r);
        assertEquals(a.getString(R.string.start_save), r.getText().toString());
        byte[] f = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "crisp_sound_debug.wav").toPath());
        ByteBuffer b = ByteBuffer.wrap(f).order(ByteOrder.LITTLE_ENDIAN);
        // Offsets follow the canonical PCM WAV layout: RIFF size is the length minus 8, then
        // format 1 (PCM), 1 channel, 16 bits, and a data size of the length minus 44.
        assertEquals("RIFF", new String(f, 0, 4));
        assertEquals(f.length - 8, b.getInt(4));
        assertEquals("WAVEfmt ", new String(f, 8, 8));
        assertEquals(1, b.getShort(20));
        assertEquals(1, b.getShort(22));
        assertEquals(16, b.getShort(34));
        assertEquals("data", new String(f, 36, 4));
        int size = b.getInt(40);
        assertEquals(f.length - 44, size);
        // 2 * 48000 / 20 is 4800 bytes, or 2400 16-bit samples, which is 50 ms of mono audio at
        // 48000 per second; an odd size would split a sample.
        assertTrue(size % 2 == 0 && size >= 2 * 48000 / 20);
    }

    @Test
    public void recordPermission() {
        // The activity asked for RECORD_AUDIO during setup; a denial must show the need-permission
        // toast.
        PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, r.requestedPermissions);
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(a.getString(R.string.need_record_audio_permission), ShadowToast.getTextOfLatestToast());
        tearDown();
        setUp();
        r = shadowOf(a).getLastRequestedPermission();
        tap(v(R.id.button_toggle_effect));
        // Drops any start the tap queued, so the check below sees only a start made after the
        // grant.
        app.clearStartedServices();
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        service(true);
        assertTrue(a.isBoosting());
    }

    @Test
    public void pagerAndBack() {
        CrispViewPager pager = a.findViewById(R.id.fragment_pager);
        // Two pages: back on the second returns to the first without finishing, and back on the
        // first finishes the activity.
        assertEquals(2, pager.getAdapter().getCount());
        assertNotNull(page(FragmentPodcast.class).getView());
        pager.setCurrentItem(1);
        idle();
        a.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void deviceCallbackGoesWithTheView() {
        AudioManager m = a.getSystemService(AudioManager.class);
        c.recreate();
        a = c.get();
        // Recreate destroyed the first instance; clearing the log makes only output caused by the
        // new headphones count.
        ShadowLog.clear();
        shadowOf(m).addOutputDevice(AudioDeviceInfoBuilder.newBuilder()
                .setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build(), true);
        idle();
        // Exactly one entry under ActivityMain's tag means the destroyed instance did not react to
        // the device as well.
        assertEquals(1, ShadowLog.getLogsForTag(ActivityMain.class.getName()).size());
    }

    @Test
    public void exitMenuEndsTask() {
        shadowOf(a).clickMenuItem(R.id.exit_app);
        assertTrue(a.isFinishing());
    }

    private ShadowService service(boolean on) {
        // Takes the next started intent, so calls must follow the starts in order; the default !on
        // makes a missing extra fail. The service is then created with that intent and given one
        // start command for foreground and stop checks.
        Intent i = app.getNextStartedService();
        assertEquals(ServiceCrispSound.class.getName(), i.getComponent().getClassName());
        assertEquals(on, i.getBooleanExtra("com.garviza.crisp.app.BoostingStatus", !on));
        return shadowOf(Robolectric.buildService(ServiceCrispSound.class, i).create().startCommand(0, 1).get());
    }

    private void levels(float l, float r) {
        // Floats are compared within 1e-5, since the stepped levels are not exact; a missing key
        // reads as 0.
        assertEquals(l, p.getFloat(a.getString(R.string.boost_level_left_key), 0), 1e-5);
        assertEquals(r, p.getFloat(a.getString(R.string.boost_level_right_key), 0), 1e-5);
    }

    private void release(SeekBar s, int progress) {
        int h = s.getHeight(), pl = s.getPaddingLeft();
        // Maps a percentage to a touch y using the paddings: with height 200 and both paddings 10,
        // progress 80 gives 190 - 0.8 * 180 = 46, and progress 0 gives 190.
        tap(s, s.getWidth() / 2f, h - pl - progress / 100f * (h - pl - s.getPaddingRight()));
    }

    private void devTaps(int n) {
        for (int i = 0; i < n; i++) {
            // Taps at x = 2 and mid height on the root; the looper is idled only after the whole
            // series.
            touch(root, MotionEvent.ACTION_DOWN, 2, root.getHeight() / 2f);
            touch(root, MotionEvent.ACTION_UP, 2, root.getHeight() / 2f);
        }
        idle();
    }

    private void tap(View v) {
        tap(v, v.getWidth() / 2f, v.getHeight() / 2f);
    }

    private void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    private void touch(View v, int action, float x, float y) {
        int[] at = new int[2];
        // Coordinates are view-local, so the view's window position is added before dispatching
        // through the decor view, as a real touch is routed; recycle returns the event to its
        // pool.
        v.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, at[0] + x, at[1] + y, 0);
        a.getWindow().getDecorView().dispatchTouchEvent(e);
        e.recycle();
    }

    private <T extends View> T v(int id) {
        return root.findViewById(id);
    }

    private <T> T page(Class<T> k) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (k.isInstance(f)) return k.cast(f);
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
