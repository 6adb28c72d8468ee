/*
 * Hosts a two-page swipe pager, with the booster page first and the podcast page second. It also
 * drives the native boost engine and its foreground service, and runs a two-ear, five-frequency
 * hearing test as a chain of full-screen dialogs. The menu starts the test by stopping boosting
 * and copying the saved custom gains into scratch test arrays. Each dialog edits those arrays
 * through a slider while a tone plays, and only Apply on the final dialog writes them back and
 * switches the settings to customized. The dialogs share frequencyIndex, leftEar and tonePlayer,
 * so each transition stops the tone and updates the position before it opens the next dialog.
 */
package com.garviza.crisp.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.garviza.crisp.app.podcast.view.PlaybackAction;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class ActivityMain extends AppCompatActivity {

    private CrispViewPager pager;
    private PagerAdapter pagerAdapter;
    /**
     * Shared with the pager's fragments through getRecycledViewPool so their lists can reuse item
     * views; onCreate sets the capacity for each view type.
     */
    private RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();
    /**
     * Page count reported by FeedPagerAdapter; index 0 is the booster page and every other index
     * is the podcast page.
     */
    private int pageCount = 2;

    /**
     * Set to the requested state by setBoosting, but startBoosting clears it when the engine
     * refuses to start, so readers see the outcome rather than the request.
     */
    private boolean boosting = false;

    public boolean isBoosting() {
        return boosting;
    }

    private boolean playing = false;

    public boolean isPlaying() {
        return playing;
    }

    /**
     * A playing podcast keeps the boost service up (serviceOnly starts no engine); stopping it stops
     * boosting as setBoosting does.
     */
    public void updatePlaying(boolean playing, boolean serviceOnly) {
        this.playing = playing;
        setBoosting(playing, serviceOnly);
    }

    /**
     * Stored and returned as given; nothing in this class calls it.
     */
    private PlaybackAction.PlaybackListener listener;

    public PlaybackAction.PlaybackListener getListener() {
        return listener;
    }

    public void setListener(PlaybackAction.PlaybackListener listener) {
        this.listener = listener;
    }

    public ActivityMain() {
        super();
    }

    public RecyclerView.RecycledViewPool getRecycledViewPool() {
        return recycledViewPool;
    }

    /**
     * Fills gains from the per-ear preference keys in frequency order, and a key that was never
     * saved reads as 1. gains must hold at least frequencies.length entries.
     */
    private void loadGains(SharedPreferences preferences, boolean left, int[] gains) {
        int[] keys = left ? leftKeys : rightKeys;
        for(int i = 0; i < frequencies.length; ++ i)
            gains[i] = preferences.getInt(getResources().getString(keys[i]), 1);
    }

    /**
     * Maps a stored mode label to the engine's integer mode: early gives 1, middle 2, advanced 3
     * and low frequency 4. Any other label, boost_uniformly included, gives 0. The labels differ,
     * so at most one branch matches; for example, the middle label sets 2 and nothing later
     * changes it.
     */
    private int parseBoostMode(String boost) {
        int mode = 0;
        if(boost.equals(getResources().getString(R.string.boost_high_freq_early)))
            mode = 1;
        if(boost.equals(getResources().getString(R.string.boost_high_freq_middle)))
            mode = 2;
        if(boost.equals(getResources().getString(R.string.boost_high_freq_advanced)))
            mode = 3;
        else if(boost.equals(getResources().getString(R.string.boost_low_freq)))
            mode = 4;
        return mode;
    }

    /**
     * Refreshes both custom gain arrays in place from preferences.
     */
    private void loadCustomGains() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        loadGains(preferences, true, customLeftGains);
        loadGains(preferences, false, customRightGains);
    }

    /**
     * Pushes the stored response settings into the engine. When the simple flag is set, which is
     * the default if it was never saved, each ear's mode label (default uniform) is parsed and
     * sent. Otherwise the saved per-frequency gains are reloaded and sent.
     */
    public void applyBoostSettings(SharedPreferences preferences) {
        if(preferences.getBoolean(getResources().getString(R.string.use_simple_settings_key), true)) {
            String leftMode = preferences.getString(getResources().getString(R.string.left_key), getResources().getString(R.string.boost_uniformly));
            String rightMode = preferences.getString(getResources().getString(R.string.right_key), getResources().getString(R.string.boost_uniformly));
            BoostEngine.setUseSimpleResponses(parseBoostMode(leftMode), parseBoostMode(rightMode));
        } else {
            loadCustomGains();
            BoostEngine.setUseCustomizedResponses(customLeftGains, customRightGains);
        }
    }

    /**
     * Non-null while a test tone plays; every path that stops the tone also nulls this field, so
     * the play toggle and the close handlers can test it.
     */
    private ToneGenerator tonePlayer;
    /**
     * Current test position: frequencyIndex indexes frequencies, frequencyNames and the gain
     * arrays, and leftEar picks which ear's test array the dialogs read and write.
     */
    private int frequencyIndex = 0;
    private boolean leftEar = true;
    /**
     * Custom gains mirror the saved preferences, while the test gains are scratch copies that the
     * hearing test edits and saves only on Apply.
     */
    private int[] customLeftGains = new int[5];
    private int[] customRightGains = new int[5];
    private int[] testLeftGains = new int[5];
    private int[] testRightGains = new int[5];
    /**
     * Test frequencies in hertz. frequencyNames, leftKeys and rightKeys are parallel arrays in the
     * same order, and each five-element gain array is indexed by position here.
     */
    private int[] frequencies = {250,500,1000,2000,4000};
    private int[] frequencyNames = {
            R.string.low_frequency_nake,
            R.string.lower_middle_frequency_nake,
            R.string.middle_frequency_nake,
            R.string.upper_middle_frequency_nake,
            R.string.high_frequency_nake
    };
    private int[] leftKeys = {
            R.string.left_low_frequency_key,
            R.string.left_lower_middle_frequency_key,
            R.string.left_middle_frequency_key,
            R.string.left_upper_middle_frequency_key,
            R.string.left_high_frequency_key
    };
    private int[] rightKeys = {
            R.string.right_low_frequency_key,
            R.string.right_lower_middle_frequency_key,
            R.string.right_middle_frequency_key,
            R.string.right_upper_middle_frequency_key,
            R.string.right_high_frequency_key
    };
    /**
     * Starts or stops boosting, then posts BoostStatusEvent with the field as it stands
     * afterwards. A failed engine start, which resets the field inside startBoosting, is therefore
     * reported as false. paused is forwarded as startServiceOnly.
     */
    public void setBoosting(boolean boosted, boolean paused) {
        boosting = boosted;
        if(boosted) {
            startBoosting(paused);
        } else {
            stopBoosting();
        }
        EventBus.getDefault().post(new BoostStatusEvent(boosting));
    }

    /**
     * Writes each gain under its ear's key, using one editor and one asynchronous apply per
     * frequency.
     */
    private void saveGains(boolean left, int[] gains) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        int[] keys = left ? leftKeys : rightKeys;
        for(int i = 0; i < frequencies.length; ++ i)
            preferences.edit().putInt(getResources().getString(keys[i]), gains[i]).apply();
    }

    /**
     * Full-screen dialog. next chooses the forward or reverse animation, and the close icon and a
     * cancel also stop any playing tone so it cannot outlive the dialog.
     */
    private Dialog createDialog(int layoutId, boolean next) {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(layoutId);
        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.getAttributes().windowAnimations = (next ? R.style.SequentialAnimation : R.style.ReversalAnimation);
        ImageView closeButton = dialog.findViewById(R.id.imageView_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(tonePlayer != null) {
                    tonePlayer.stop();
                    tonePlayer = null;
                }
                dialog.dismiss();
            }
        });
        // The back key or a tap outside cancels the dialog; that stops the tone as the icon does.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                closeButton.performClick();
            }
        });
        return dialog;
    }

    /**
     * Turns the simple flag off and the customized flag on, keeping the two keys opposite just as
     * the settings screen does when either checkbox changes.
     */
    private void markCustomizedSettings() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().putBoolean(getResources().getString(R.string.use_simple_settings_key), false).apply();
        preferences.edit().putBoolean(getResources().getString(R.string.use_customized_settings_key), true).apply();
    }

    /**
     * Final dialog showing all ten test gains, with the left ear in the first five bars and the
     * right ear in the last five. The bars are display only, because releasing a bar snaps it back
     * to its captured value.
     */
    public void showTestFinish() {
        final Dialog dialog = createDialog(R.layout.dialog_hearing_test_finish, true);
        int[] gains = {
                R.id.hearing_test_gain_left_1,
                R.id.hearing_test_gain_left_2,
                R.id.hearing_test_gain_left_3,
                R.id.hearing_test_gain_left_4,
                R.id.hearing_test_gain_left_5,
                R.id.hearing_test_gain_right_1,
                R.id.hearing_test_gain_right_2,
                R.id.hearing_test_gain_right_3,
                R.id.hearing_test_gain_right_4,
                R.id.hearing_test_gain_right_5,
        };

        for(int i = 0; i < gains.length; ++ i) {
            VerticalSeekBar bar = dialog.findViewById(gains[i]);
            // Example: i = 7 reads testRightGains[2], the right ear's middle frequency.
            int freq = i < 5 ? testLeftGains[i] : testRightGains[i - 5];
            bar.setProgress(freq);
            bar.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // freq was captured for this bar alone, so any drag is undone when the touch
                    // ends.
                    seekBar.setProgress(freq);
                }
            });
        }
        Button apply = dialog.findViewById(R.id.test_dialog_apply_button);
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The saved values come from the test arrays, which the bars in this dialog cannot
                // change.
                saveGains(true, testLeftGains); saveGains(false, testRightGains);
                markCustomizedSettings();
            }
        });
        Button prev = dialog.findViewById(R.id.test_dialog_prev_button);
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Back from the summary returns to the last step, the right ear's highest
                // frequency, using the reverse animation.
                frequencyIndex = frequencies.length - 1;
                leftEar = false;
                showTestProgress(false);
            }
        });
        dialog.show();
    }

    /**
     * One dialog per test step, showing the ear under test, the step number, the frequency name, a
     * gain slider and a play toggle. Next and back dismiss it, stop any tone and reopen this
     * method for the neighbouring step. At either end of the test they open the finish or start
     * dialog instead.
     */
    public void showTestProgress(boolean next) {
        final Dialog dialog = createDialog(R.layout.dialog_hearing_test_proceed, next);
        TextView leftTextView = dialog.findViewById(R.id.hearing_test_left_textview);
        TextView rightTextView = dialog.findViewById(R.id.hearing_test_right_textview);
        leftTextView.setVisibility(leftEar ? View.VISIBLE : View.INVISIBLE);
        rightTextView.setVisibility(leftEar? View.INVISIBLE : View.VISIBLE);
        final TextView progressTextView = dialog.findViewById(R.id.hearing_test_progress_title);
        final TextView frequencyTextView = dialog.findViewById(R.id.hearing_test_progress_freq);
        // Steps 1 to 5 are the left ear and 6 to 10 the right. Example: right ear at
        // frequencyIndex 2 gives 2 + 1 + 5 = 8, shown as 8/10.
        int progressInt = frequencyIndex + 1 + (leftEar ? 0 : frequencies.length);
        progressTextView.setText(String.format("%s\n%d/10", getResources().getString(R.string.test_progress), progressInt));
        frequencyTextView.setText(String.format("%s: %s", getResources().getString(R.string.test_frequency), getResources().getString(frequencyNames[frequencyIndex])));

        VerticalSeekBar bar = dialog.findViewById(R.id.hearing_test_boost_bar);
        bar.setProgress(leftEar? testLeftGains[frequencyIndex] : testRightGains[frequencyIndex]);
        bar.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.e("tone", "progress: " + progress);
                if(leftEar) {
                    testLeftGains[frequencyIndex] = progress;
                    Log.e("tone", "test progress, left: " + frequencyIndex + ", " + progress);
                } else {
                    testRightGains[frequencyIndex] = progress;
                    Log.e("tone", "test progress, right: " + ", " + progress);
                }
                if(tonePlayer != null) tonePlayer.setVolumeBoost(progress);
            }
        });

        final WaveViewSin waveView = dialog.findViewById(R.id.wave_view_sin);
        Button playButton = dialog.findViewById(R.id.test_dialog_play_button);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the tone. A press while playing stops it; otherwise a tone is created
                // for this frequency and ear at the stored gain, and the wave view starts for the
                // same index.
                if(tonePlayer != null) {
                    tonePlayer.stop(); tonePlayer = null;
                    waveView.stopWave();
                } else {
                    tonePlayer = ToneGenerator.create(frequencies[frequencyIndex], leftEar);
                    tonePlayer.setVolumeBoost(leftEar ? testLeftGains[frequencyIndex] : testRightGains[frequencyIndex]);
                    waveView.startWave(frequencyIndex);
                }
            }
        });

        Button nextButton = dialog.findViewById(R.id.test_dialog_next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // dismiss does not fire the cancel listener, so the tone is stopped here
                // explicitly.
                if(tonePlayer != null) { tonePlayer.stop(); tonePlayer = null; waveView.stopWave(); }
                // Wrapping to 0 means the ear's last frequency was passed. After the right ear the
                // finish dialog opens; after the left ear the test moves on to the right ear's
                // first frequency.
                frequencyIndex = (frequencyIndex + 1) % frequencies.length;
                if(frequencyIndex == 0) {
                    if(!leftEar) { showTestFinish(); return; }
                    leftEar = false;
                }
                showTestProgress(true);
            }
        });

        Button prevButton = dialog.findViewById(R.id.test_dialog_prev_button);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(tonePlayer != null) { tonePlayer.stop(); tonePlayer = null; waveView.stopWave(); }
                // Adding the length before the modulo keeps the index non-negative, so 0 becomes
                // (0 - 1 + 5) % 5 = 4. Landing on 4 means the ear's first frequency was left: from
                // the left ear this returns to the start dialog, and from the right ear it moves
                // to the left ear's highest frequency.
                frequencyIndex = (frequencyIndex - 1 + frequencies.length) % frequencies.length;
                if(frequencyIndex == frequencies.length - 1) {
                    if(leftEar) { showTestStart(false); return; }
                    leftEar = true;
                }
                showTestProgress(false);
            }
        });
        dialog.show();
    }

    /**
     * Intro dialog. Start resets the position to the left ear's first frequency, so the test
     * begins at step 1 whatever an earlier run left behind.
     */
    public void showTestStart(boolean next) {
        Dialog dialog = createDialog(R.layout.dialog_hearing_test_start, next);
        Button startButton = dialog.findViewById(R.id.test_dialog_start_button);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                frequencyIndex = 0;
                leftEar = true;
                showTestProgress(true);
            }
        });
        dialog.show();
    }

    /**
     * Unless only the service is wanted, turns the engine on first; if it refuses, boosting is
     * cleared and the service is not started. The service learns the state from the intent extra
     * and is started in the foreground.
     */
    public void startBoosting(boolean startServiceOnly) {
        if(startServiceOnly == false) {
            if (!BoostEngine.setBoostOn(true, 10)) {
                boosting = false;
                return;
            }
        }
        Intent intent = new Intent(this, ServiceCrispSound.class);
        intent.putExtra("com.garviza.crisp.app.BoostingStatus", true);
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Creates the two pager fragment classes with their no-argument constructors and leaves every
     * other class to the default reflective path. Because onCreate installs it before the
     * superclass call, fragments restored from saved state are also built here.
     */
    class PagerFragmentFactory extends FragmentFactory {
        public PagerFragmentFactory() {
            super();
        }

        @Override
        public Fragment instantiate(ClassLoader classLoader, String className) {
            Class<? extends Fragment> fragmentClass = FragmentFactory.loadFragmentClass(classLoader, className);
            if(fragmentClass == BoosterFragment.class) {
                return new BoosterFragment();
            } else if(fragmentClass == FragmentPodcast.class) {
                return new FragmentPodcast();
            } else {
                return super.instantiate(classLoader, className);
            }
        }
    }

    private PagerFragmentFactory fragmentFactory = new PagerFragmentFactory();

    @Override
    public void onBackPressed() {
        // Back moves the pager one page left and leaves the activity only from the first page.
        if(pager.getCurrentItem() == 0) super.onBackPressed();
        else pager.setCurrentItem(pager.getCurrentItem() - 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The factory must be set before super.onCreate, which restores saved fragments through
        // it.
        getSupportFragmentManager().setFragmentFactory(fragmentFactory);
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);

        pager = findViewById(R.id.fragment_pager);
        pagerAdapter = new FeedPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        // Ads are initialized with an empty completion callback, and the request configuration
        // lists no test devices.
        MobileAds.initialize(this, initializationStatus -> {
        });

        ArrayList<String> testDeviceIds = new ArrayList<>();
        RequestConfiguration.Builder builder = new RequestConfiguration.Builder();
        builder.setTestDeviceIds(testDeviceIds);
        MobileAds.setRequestConfiguration(builder.build());

        // Pool capacities per view type: up to 25 feed-item views and 10 feed views are kept for
        // reuse.
        recycledViewPool.setMaxRecycledViews(R.id.view_type_feed_item, 25);
        recycledViewPool.setMaxRecycledViews(R.id.view_type_feed, 10);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns false after acting, and unmatched items fall through to the
        // superclass. Three of the items open ActivitySettings, passing the preference XML id that
        // selects its page.
        switch(item.getItemId()) {
            case R.id.exit_app: {
                finishAndRemoveTask();
                return false;
            } case R.id.simple_settings_button: {
                Intent intent = new Intent(this, ActivitySettings.class);
                intent.putExtra("preference_id", R.xml.hearing_preferences);
                startActivity(intent);
                return false;
            } case R.id.customized_settings_button: {
                Intent intent = new Intent(this, ActivitySettings.class);
                intent.putExtra("preference_id", R.xml.customized_preferences);
                startActivity(intent);
                return false;
            } case R.id.hearing_test_button: {
                // The test starts from the saved custom gains with boosting stopped. The test
                // arrays are copies, so leaving the test without Apply changes nothing saved.
                setBoosting(false, false);
                loadCustomGains();
                for(int i = 0; i < frequencies.length; ++ i) {
                    testLeftGains[i] = customLeftGains[i];
                    testRightGains[i] = customRightGains[i];
                }
                showTestStart(true);
                return false;
            } case R.id.misc_settings_button: {
                Intent intent = new Intent(this, ActivitySettings.class);
                intent.putExtra("preference_id", R.xml.misc_preferences);
                startActivity(intent);
                return false;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tells the engine and the service to stop, whatever the current boost state.
        stopBoosting();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Turns the engine off, then delivers a false boosting status to the service through the same
     * foreground-start call that startBoosting uses.
     */
    public void stopBoosting() {
        BoostEngine.setBoostOn(false, 0);
        Intent intent = new Intent(this, ServiceCrispSound.class);
        intent.putExtra("com.garviza.crisp.app.BoostingStatus", false);
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Builds a new fragment for a page when the pager asks: index 0 is the booster, and any other
     * index is the podcast page. Only the current page's fragment is resumed.
     */
    private class FeedPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Create a pager adapter for the booster and podcast pages.
         *
         * @param manager Fragment manager to manage fragment instances
         */
        public FeedPagerAdapter(FragmentManager manager) {
            super(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
           return pageCount;
       }

        @Override
        public Fragment getItem(int index) {
            if(index != 0) {
                return new FragmentPodcast();
            } else {
                return new BoosterFragment();
            }
        }
    }
}
