/*
 * Runs the booster screen: it shows and adjusts separate left and right boost levels, toggles
 * boosting through the hosting activity, and polls BoostEngine for levels to draw in a wave view.
 * Controls edit the fields, saveBoostLevels writes them to the default SharedPreferences, and the
 * fragment's own preference listener reads them back through the load methods into BoostEngine and
 * the labels, so preferences are the single path into the engine. An optional preference forces a
 * wired headset connection through hidden AudioManager methods called by reflection, and an audio
 * device callback keeps that state in step. Lifecycle pairs register and release things:
 * onStart/onStop the event bus, onResume/onPause the level timer, onViewCreated/onDestroyView the
 * device callback.
 */
package com.garviza.crisp.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BoosterFragment extends Fragment implements ActivityCompat.OnRequestPermissionsResultCallback,
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Logs are tagged with the activity's class name rather than this fragment's.
     */
    private static final String TAG = ActivityMain.class.getName();
    private Timer levelTimer;
    private TextView inputLevelText;
    private TextView outputLevelText;
    private TextView inSpeechText;
    private TextView boostLevelLeftText;
    private TextView boostLevelRightText;
    private Button toggleButton;
    private Button recordButton;
    private CheckBox repeatOnlyCheckBox;
    private Spinner modelSpinner;
    private ArrayAdapter<String> modelAdapter;
    private WaveView waveView;
    private SeekBar leftBoostBar;
    private SeekBar rightBoostBar;
    /**
     * Horizontal touch position on the wave view as a fraction of its width, set by onWaveTouch
     * and read by retractWave.
     */
    private float touchX = 0;
    /**
     * Both levels default to 2, the same default loadBoostLevels uses when no value is stored;
     * they are never lowered below 1 except by the small overshoot in the drag-down handler.
     */
    private float boostLevelLeft = 2;
    private float boostLevelRight = 2;
    private long lastTapTime = 0;
    /**
     * Counts consecutive quick taps beyond the first; see countDeveloperTap.
     */
    private int tapCount = 0;
    private boolean developerMode = false;
    private boolean recording = false;
    /**
     * Mirrors the wired headset preference and is refreshed only in loadWiredHeadset.
     */
    private boolean wiredHeadsetPref = false;
    /**
     * True only after enableWiredHeadset has completed all its reflective calls; cleared by
     * disableWiredHeadset or when wired headphones are reported removed.
     */
    private boolean wiredDeviceConnected = false;
    private ActivityMain activity;
    private AudioDeviceCallback deviceCallback;
    private AdView adView;
    private AdRequest adRequest;

    /**
     * Shows the stop icon and text while the activity reports boosting, otherwise the start ones.
     * Called after a toggle, on BoostStatusEvent, and from onResume and onStart, so it follows state changes
     * made elsewhere.
     */
    private void updateToggleButton() {
        if (activity.isBoosting()) {
            // stop icon
            toggleButton.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    getResources().getDrawable(R.drawable.ic_stop),
                    null,
                    null);
            toggleButton.setText(R.string.stop_boost);
        } else {
            // start icon
            toggleButton.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    getResources().getDrawable(R.drawable.ic_record),
                    null,
                    null);
            toggleButton.setText(R.string.start_boost);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                    final Bundle saved) {
        return inflater.inflate(R.layout.fragment_booster, container, false);
    }

    /**
     * Logs every input and output device, then registers a callback that keeps the forced wired
     * headset in step with device changes. Any exception, including a missing audio service, is
     * only logged, so deviceCallback may stay unset.
     */
    private void registerAudioDevices() {
        try {
            AudioManager m_amAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

            AudioDeviceInfo[] devices = m_amAudioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
            for (int i = 0; i < devices.length; i++) {
                // AudioDeviceInfo.getAddress needs API 28, so the detailed listing is skipped on
                // older releases.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    String s = "adress: " + devices[i].getAddress()
                            + " type: " + devices[i].getType()
                            + " id: " + devices[i].getId();
                    Log.d("input devices, ", s);
                }
            }

            devices = m_amAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (int i = 0; i < devices.length; i++) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    String s = "adress: " + devices[i].getAddress()
                            + " type: " + devices[i].getType()
                            + " id: " + devices[i].getId();
                    Log.d("output devices, ", s);
                }
            }

            deviceCallback = new AudioDeviceCallback() {
                @Override
                public void onAudioDevicesRemoved(final AudioDeviceInfo[] deviceInfo) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        for (final AudioDeviceInfo info : deviceInfo) {
                            String s = "audiodevice removed, "
                                    + "id: " + info.getId()
                                    + " type: " + info.getType()
                                    + " address: " + info.getAddress()
                                    + " isSource: " + info.isSource();
                            Log.d(TAG, s);
                        }
                    }

                    // Removals matter only when the preference is on and this fragment has forced
                    // the connection.
                    if (!wiredHeadsetPref) {
                        return;
                    }
                    if (!wiredDeviceConnected) {
                        return;
                    }

                    for (final AudioDeviceInfo info : deviceInfo) {
                        Log.i(TAG, "device removed, type: " + info.getType());
                        // The first wired headphone device in the batch clears the flag, so the
                        // next addition or preference load can force it on again.
                        if (info.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                            wiredDeviceConnected = false;
                            return;
                        }
                    }
                }

                @Override
                public void onAudioDevicesAdded(final AudioDeviceInfo[] deviceInfo) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        for (final AudioDeviceInfo info : deviceInfo) {
                            String s = "audiodevice added, "
                                    + "id: " + info.getId()
                                    + " type: " + info.getType()
                                    + " address: " + info.getAddress()
                                    + " isSource: " + info.isSource();
                            Log.d(TAG, s);
                        }
                    }
                    // Called whenever any device appears while the preference is on, even if the
                    // flag is already set; enableWiredHeadset returns early when no wired headset
                    // is on.
                    if (wiredHeadsetPref) {
                        enableWiredHeadset();
                    }
                }
            };
            // A null handler delivers the callbacks on the main looper. onDestroyView unregisters the
            // callback, so each view has exactly one.
            m_amAudioManager.registerAudioDeviceCallback(deviceCallback, null);

        } catch (Exception e) {
            Log.e("crisp", "AudioManager failed: " + e);
        }
    }

    /**
     * The listener is registered before the loads. loadBoostLevels writes to the boost level
     * texts, so onViewCreated must bind them before calling this.
     */
    private void initPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefs.registerOnSharedPreferenceChangeListener(this);
        loadDenoise(prefs);
        loadBoostLevels(prefs);
        activity.applyBoostSettings(prefs);
        loadWiredHeadset(prefs);
    }

    /**
     * Forces wired headset routing only when AudioManager reports a wired headset on. Three hidden
     * setWiredDeviceConnectionState calls run in a fixed order, and only if all succeed is
     * wiredDeviceConnected set; a missing method or failed invoke is logged and leaves the flag
     * unchanged.
     */
    private void enableWiredHeadset() {
        try {
            AudioManager m_amAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

            int AUDIO_DEVICE_IN_WIRED_HEADPHONES = AudioDeviceInfo.TYPE_WIRED_HEADPHONES;
            Method method = AudioManager.class.getMethod("isWiredHeadsetOn");
            boolean wiredHeadsetOn = (Boolean) method.invoke(m_amAudioManager);

            if (!wiredHeadsetOn) {
                return;
            }


            method = AudioManager.class.getMethod(
                    "setWiredDeviceConnectionState",
                    new Class[]{int.class, int.class, String.class, String.class});
            // The first two calls pass state 0 and the third passes state 1; disableWiredHeadset
            // sends the same device codes with each state swapped.
            method.invoke(m_amAudioManager, 0x80000010, 0, "", "");
            method.invoke(m_amAudioManager, AUDIO_DEVICE_IN_WIRED_HEADPHONES, 0, "", "");
            method.invoke(m_amAudioManager, 8, 1, "", "");

            Log.i("crisp", "AudioManager successed, DEVICE_IN_WIRED_HEADSET");
            wiredDeviceConnected = true;

        } catch (Exception e) {
            Log.e("crisp", e.toString());
        }
    }

    /**
     * Reverses enableWiredHeadset with the same three device codes in the same order. The flag is
     * cleared only after every call succeeds, so on an exception it stays true.
     */
    private void disableWiredHeadset() {
        try {
            AudioManager m_amAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

            int AUDIO_DEVICE_IN_WIRED_HEADPHONES = AudioDeviceInfo.TYPE_WIRED_HEADPHONES;
            Method method = AudioManager.class.getMethod(
                    "setWiredDeviceConnectionState",
                    new Class[]{int.class, int.class, String.class, String.class});
            method.invoke(m_amAudioManager, 0x80000010, 1, "", "");
            method.invoke(m_amAudioManager, AUDIO_DEVICE_IN_WIRED_HEADPHONES, 1, "", "");
            method.invoke(m_amAudioManager, 8, 0, "", "");

            Log.i("crisp", "AudioManager successed, DEVICE_IN_WIRED_HEADSET");
            wiredDeviceConnected = false;

        } catch (Exception e) {
            Log.e("crisp", e.toString());
        }
    }

    /**
     * Writes both levels in one edit; apply is asynchronous on disk, but the registered listener
     * is told of changed keys on the main thread, which routes them into loadBoostLevels.
     */
    private void saveBoostLevels() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefs
                .edit()
                .putFloat(getResources().getString(R.string.boost_level_left_key), boostLevelLeft)
                .putFloat(getResources().getString(R.string.boost_level_right_key), boostLevelRight)
                .apply();
    }

    /**
     * Uses getView, so it must run after the view exists, as it does from onViewCreated.
     */
    private void initAds() {
        adView = getView().findViewById(R.id.adView_booster);
        adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Reads both levels with default 2, hands them to BoostEngine, notifies the activity's
     * listener if one is set, and relabels both texts. The format gives one decimal place in the
     * default locale with the unit on a second line. The texts must already be bound, or the
     * setText calls fail.
     */
    private void loadBoostLevels(final SharedPreferences prefs) {
        boostLevelLeft = prefs.getFloat(getResources().getString(R.string.boost_level_left_key), 2);
        boostLevelRight = prefs.getFloat(getResources().getString(R.string.boost_level_right_key), 2);
        BoostEngine.setBoostLevel(boostLevelLeft, boostLevelRight);

        if (activity.getListener() != null) {
            activity.getListener().onProgress(boostLevelLeft, boostLevelRight);
        }

        String s = String.format("%.1f\ndb", AudioUtil.amplitudeToDecibels(boostLevelLeft));
        boostLevelLeftText.setText(s);

        s = String.format("%.1f\ndb", AudioUtil.amplitudeToDecibels(boostLevelRight));
        boostLevelRightText.setText(s);
    }

    private void initDenoiseCheckbox() {
        CheckedTextView btn = getView().findViewById(R.id.enable_denoise);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // The checkbox starts from the stored value, false when absent, and its click handler
        // below keeps the two in step.
        btn.setChecked(prefs.getBoolean(getResources().getString(R.string.enable_denoise_key), false));

        btn.setOnClickListener(view -> onDenoiseClicked(btn, prefs, view));
    }

    private void loadDenoise(final SharedPreferences prefs) {
        // Absent preference means denoise off.
        Boolean enable = prefs.getBoolean(getResources().getString(R.string.enable_denoise_key), false);

        Log.i("crisp", "enableDenoise: " + enable);
        BoostEngine.setEnableDenoise(enable);
    }

    /**
     * Keeps the previous value to tell a switch from on to off apart from a preference that was
     * already off. When on and not yet forced, it tries to force the headset; it releases only
     * when the preference has just been turned off and this fragment had forced the connection.
     * Loading the same off value twice therefore never calls disableWiredHeadset.
     */
    private void loadWiredHeadset(final SharedPreferences prefs) {
        boolean wiredHeadsetPrefOld = wiredHeadsetPref;
        wiredHeadsetPref = prefs.getBoolean(getResources().getString(R.string.wired_headset_key), false);

        if (wiredHeadsetPref && !wiredDeviceConnected) {
            enableWiredHeadset();
        } else if (wiredHeadsetPrefOld && !wiredHeadsetPref && wiredDeviceConnected) {
            disableWiredHeadset();
        }

        AudioManager m_amAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        m_amAudioManager.unloadSoundEffects();
    }


    /**
     * Flips the box and stores the new value; BoostEngine is updated through the preference
     * listener calling loadDenoise, not here.
     */
    private void onDenoiseClicked(CheckedTextView btn, final SharedPreferences prefs, View view) {
        Boolean enableDenoise = !btn.isChecked();
        btn.setChecked(enableDenoise);
        prefs
                .edit()
                .putBoolean(getResources().getString(R.string.enable_denoise_key), enableDenoise)
                .apply();
    }

    private void initRepeatOnlyCheckbox() {
        repeatOnlyCheckBox = getView().findViewById(R.id.repeate_only);
        // Unlike denoise, the repeat-only choice goes straight to BoostEngine and is not stored in
        // preferences.
        repeatOnlyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                BoostEngine.setRepeatOnly(isChecked);
            }
        });
    }

    private void noOpInit() {
    }

    /**
     * The spinner starts with an empty list; its adapter is kept in modelAdapter.
     */
    private void initModelSpinner() {
        ArrayList<String> models = new ArrayList<>();

        modelAdapter = new ArrayAdapter<>(
                activity, android.R.layout.simple_spinner_item, models);
        modelAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        modelSpinner.setAdapter(modelAdapter);
    }

    /**
     * Request code 0 is the one onRequestPermissionsResult checks for.
     */
    private void requestRecordPermission() {
        requestPermissions(
                new String[]{Manifest.permission.RECORD_AUDIO},
                0);
    }

    /**
     * The period is 1000 divided by the wave view's rate in whole milliseconds, so 20 samples per
     * second gives 50 ms and 30 gives 33 ms. The rate must be between 1 and 1000: zero divides by
     * zero and a rate above 1000 gives period 0, which Timer rejects. The first update runs after
     * 100 ms.
     */
    private void startLevelTimer() {
        levelTimer = new Timer();
        levelTimer.scheduleAtFixedRate(
                new LevelUpdateTask(),
                100,
                1000 / waveView.getSamplePerSecond());
    }

    private void startSaving() {
        Log.d(TAG, "Attempting to start saving");
        BoostEngine.startSave();
        recordButton.setText(R.string.stop_save);
        recording = true;
    }

    /**
     * The button and flag are reset before writing, so a failed write still leaves the fragment
     * out of recording mode. The samples go as a WAV file to a fixed name at the root of external
     * storage, replacing any earlier file there; failures are only logged.
     */
    private void stopSavingAndWrite() {
        Log.d(TAG, "Recording, attempting to stopBoost");
        short[] data = BoostEngine.stopAndGetRecording();
        recordButton.setText(R.string.start_save);
        recording = false;

        try {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            String filePath = path + "/crisp_sound_debug.wav";
            WavWriter wavWriter = new WavWriter(data);
            wavWriter.write(filePath);
            Log.e("crisp", "write to: " + path + "    len: " + data.length);
        } catch (Exception e) {
            Log.e("crisp", e.toString());
        }
    }

    private void onToggleClick(View view) {
        // The second argument is passed as false here and in onRequestPermissionsResult. The
        // button is refreshed at once, and again later if the activity posts a BoostStatusEvent.
        activity.setBoosting(!activity.isBoosting(), false);
        updateToggleButton();
    }

    /**
     * Returns false so the touch does not consume the event for other handling.
     */
    private boolean onViewTouch(View view, MotionEvent ev) {
        countDeveloperTap();
        return false;
    }

    private void onRecordClick(View view) {
        toggleRecording();
    }

    /**
     * Returns false so the click listener still fires; as the touch event comes before the click,
     * retractWave sees the position of the same gesture. For example, a tap at x = 300 on a 1200
     * pixel view gives 0.25.
     */
    private boolean onWaveTouch(View view, MotionEvent ev) {
        touchX = ev.getX() / view.getWidth();
        return false;
    }

    private void onWaveClick(View view) {
        retractWave();
    }

    private void onModelSelected(int position) {
    }

    /**
     * Treats the bar as a relative control centred at 50: when the drag ends, the level changes by
     * (progress - 50) percent of itself, then the bar snaps back to 50.
     */
    private class BoostBarListener extends VerticalSeekBar.OnSeekChangeListener {
        private boolean isLeft;

        BoostBarListener(boolean isLeft) {
            this.isLeft = isLeft;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            float level = isLeft ? boostLevelLeft : boostLevelRight;
            // With level 2, releasing at progress 80 gives 2 + 30 * 2 / 100 = 2.6, and releasing
            // at 0 gives 2 - 50 * 2 / 100 = 1.
            level += (seekBar.getProgress() - 50) * level / 100;
            // Level 1 is the floor, so a level at 1 cannot be lowered further by the bar.
            level = level > 1 ? level : 1;
            if (isLeft) {
                boostLevelLeft = level;
            } else {
                boostLevelRight = level;
            }

            seekBar.setProgress(50);

            // Saving, not a direct BoostEngine call, is what updates the engine and labels through
            // the preference listener.
            saveBoostLevels();
        }
    }

    /**
     * Works only while boosting. The engine and the wave view get the same touch fraction; the
     * repeat-only box appears now and is hidden again when the wave view runs the callback it was
     * given.
     */
    private void retractWave() {
        if (activity.isBoosting()) {
            BoostEngine.retract(touchX);
            waveView.retract(touchX, new Runnable() {
                public void run() {
                    repeatOnlyCheckBox.setVisibility(View.INVISIBLE);
                }
            });
            repeatOnlyCheckBox.setVisibility(View.VISIBLE);
            // The box keeps its old checked state while hidden, so it is re-applied to the engine
            // each time it reappears.
            BoostEngine.setRepeatOnly(repeatOnlyCheckBox.isChecked());
        }
    }

    /**
     * A touch more than the system double-tap timeout after the previous one restarts the count at
     * 0; each quicker one adds 1, and at 6 developer mode flips and the count restarts. So seven
     * touches in a row, each within the timeout of the last, toggle it: the first sets 0 and the
     * seventh reaches 6.
     */
    private void countDeveloperTap() {
        long taptime = System.currentTimeMillis();
        long timeInterval = taptime - lastTapTime;
        long maxTapIntervals = ViewConfiguration.getDoubleTapTimeout();
        lastTapTime = taptime;
        if (timeInterval > maxTapIntervals) {
            tapCount = 0;
        } else {
            tapCount++;
            if (tapCount >= 6) {
                tapCount = 0;
                developerMode = !developerMode;
                updateDeveloperVisibility();
            }
        }
    }

    /**
     * Hidden views use INVISIBLE, so the layout keeps their space when developer mode is off.
     */
    private void updateDeveloperVisibility() {
        Log.e("crisp", "developer view: " + developerMode);
        int visibility = developerMode ? View.VISIBLE : View.INVISIBLE;
        inputLevelText.setVisibility(visibility);
        outputLevelText.setVisibility(visibility);
        recordButton.setVisibility(visibility);
        modelSpinner.setVisibility(visibility);
    }

    /**
     * Switches between starting a capture in BoostEngine and stopping it to write the WAV file,
     * using the recording flag.
     */
    public void toggleRecording() {
        if (recording) {
            stopSavingAndWrite();
        } else {
            startSaving();
        }
    }

    /**
     * Delivered on the main thread, and only between onStart and onStop, when this fragment is
     * registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBoostStatusChanged(final BoostStatusEvent ev) {
        updateToggleButton();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Code 0 matches requestRecordPermission; other codes go to the superclass.
        if (requestCode == 0) {
            if (grantResults.length == 1 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i("crisp", "onRequestPermissionsResult");
                // Passes the unchanged boosting state back to the activity once recording is
                // granted.
                activity.setBoosting(activity.isBoosting(), false);
            } else {
                Toast.makeText(
                        activity.getApplicationContext(),
                        getString(R.string.need_record_audio_permission),
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(
                    requestCode,
                    permissions,
                    grantResults);
        }
    }

    /**
     * Keeps a reference to the hosting activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (ActivityMain) getActivity();
    }

    /**
     * Binds all views and listeners, then loads preferences, which need the boost level texts
     * already bound, and finally asks for the record permission on every view creation.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setLogo(R.drawable.ic_launcher);
            actionBar.setDisplayUseLogoEnabled(true);
        }

        toggleButton = view.findViewById(R.id.button_toggle_effect);
        toggleButton.setOnClickListener(clickedView -> onToggleClick(clickedView));

        view.findViewById(R.id.seek_up_text)
                .setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Each touch event, not each tap, raises both levels by a fortieth: 2
                        // becomes 2.05. Returning true consumes the event, so the view keeps
                        // getting the rest of the gesture and every move step adds again.
                        boostLevelLeft += boostLevelLeft / 40;
                        boostLevelRight += boostLevelRight / 40;
                        saveBoostLevels();
                        return true;
                    }
                });

        view.findViewById(R.id.drag_down_text)
                .setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Lowers by a fortieth while above 1 and sets exactly 1 otherwise. The
                        // check comes before the subtraction, so 1.02 becomes 0.9945; the next
                        // event then sets 1.
                        boostLevelLeft = boostLevelLeft > 1 ? boostLevelLeft - boostLevelLeft / 40 : 1;
                        boostLevelRight = boostLevelRight > 1 ? boostLevelRight - boostLevelRight / 40 : 1;
                        saveBoostLevels();
                        return true;
                    }
                });

        boostLevelLeftText = view.findViewById(R.id.boostLevelLeft);
        // Shows the default level of 2 until initPreferences loads the stored values further down.
        String s = String.format("%.1f\ndb", AudioUtil.amplitudeToDecibels(boostLevelLeft));
        boostLevelLeftText.setText(s);

        boostLevelRightText = view.findViewById(R.id.boostLevelRight);
        s = String.format("%.1f\ndb", AudioUtil.amplitudeToDecibels(boostLevelRight));
        boostLevelRightText.setText(s);

        leftBoostBar = view.findViewById(R.id.boostBarLeft);
        // Both bars start at their neutral midpoint; see BoostBarListener.
        leftBoostBar.setProgress(50);
        leftBoostBar.setOnSeekBarChangeListener(new BoostBarListener(true));

        rightBoostBar = view.findViewById(R.id.boostBarRight);
        rightBoostBar.setProgress(50);
        rightBoostBar.setOnSeekBarChangeListener(new BoostBarListener(false));

        // Every touch on the root view feeds the developer-mode tap counter.
        view.setOnTouchListener((touchedView, ev) -> onViewTouch(touchedView, ev));

        inputLevelText = view.findViewById(R.id.inputLevel);
        outputLevelText = view.findViewById(R.id.outputLevel);

        recordButton = view.findViewById(R.id.button_record);
        recordButton.setOnClickListener(clickedView -> onRecordClick(clickedView));

        inSpeechText = view.findViewById(R.id.in_speech);

        waveView = view.findViewById(R.id.wave_view);
        waveView.setOnTouchListener((touchedView, ev) -> onWaveTouch(touchedView, ev));
        waveView.setOnClickListener(clickedView -> onWaveClick(clickedView));

        modelSpinner = view.findViewById(R.id.model_selection);
        initModelSpinner();
        modelSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view,
                                               int position,
                                               long id) {
                        onModelSelected(position);
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                }
        );

        // Registered before the preferences load, so later device changes are tracked while
        // loadWiredHeadset may force the headset on.
        registerAudioDevices();

        initPreferences();
        initDenoiseCheckbox();
        initAds();
        initRepeatOnlyCheckbox();
        noOpInit();

        // Called after the view is built; the permission reply arrives in
        // onRequestPermissionsResult.
        setHasOptionsMenu(true);
        requestRecordPermission();

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refresh the toggle button for the current boost state
        updateToggleButton();

        // Start listening to events on the event bus
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stop listening to events on the event bus
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals(getResources().getString(R.string.use_simple_settings_key))) {
            activity.applyBoostSettings(sharedPreferences);
            return;
        }

        if (key.equals(getResources().getString(R.string.use_customized_settings_key))) {
            return;
        }

        if (key.equals(getResources().getString(R.string.enable_denoise_key))) {
            loadDenoise(sharedPreferences);
            return;
        }

        if (key.equals(getResources().getString(R.string.boost_level_left_key))
                || key.equals(getResources().getString(R.string.boost_level_right_key))) {
            loadBoostLevels(sharedPreferences);
            return;
        }

        if (key.equals(getResources().getString(R.string.wired_headset_key))) {
            loadWiredHeadset(sharedPreferences);
            return;
        }

        activity.applyBoostSettings(sharedPreferences);
    }

    /**
     * Runs on the Timer's background thread and only posts the work, because the level texts and
     * wave view must be touched on the UI thread.
     */
    private class LevelUpdateTask extends TimerTask {
        public void run() {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    float inputLevel = BoostEngine.getInputLevel();
                    float outputLevel = BoostEngine.getOutputLevel();
                    // The instant level drives the wave, while the averaged input and output
                    // levels go only to the developer texts, shown with five decimals.
                    float instantOutputLevel = BoostEngine.getInstantOutputLevel();
                    boolean inSpeech = BoostEngine.getInSpeech();
                    inputLevelText.setText(String.format("%.5f", inputLevel));
                    outputLevelText.setText(String.format("%.5f", outputLevel));
                    waveView.addLevel(instantOutputLevel);
                    inSpeechText.setVisibility(inSpeech ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    /**
     * Each call creates a new Timer, and onPause cancels it; the two must stay paired or an earlier
     * timer keeps updating the views.
     */
    @Override
    public void onResume() {
        super.onResume();
        startLevelTimer();
        updateToggleButton();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling stops further runs but not a Runnable already posted to the UI thread, which
        // can still run once after the pause.
        levelTimer.cancel();
        levelTimer = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            boolean ignoringOptimizations = pm.isIgnoringBatteryOptimizations(activity.getPackageName());
            Toast.makeText(
                    activity.getApplicationContext(),
                    getString(R.string.ignore_battery_optimization) + ignoringOptimizations,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Pairs with the registration in registerAudioDevices, so each view keeps exactly one
     * callback.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).unregisterAudioDeviceCallback(deviceCallback);
    }

    /**
     * Called when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered here rather than in onDestroyView, so preference changes still reach this
        // fragment while its view is gone.
        PreferenceManager.getDefaultSharedPreferences(activity).unregisterOnSharedPreferenceChangeListener(this);

        // A headset that this fragment forced on is switched off, and the preference flag cleared
        // with it.
        if (wiredDeviceConnected) {
            // Clearing the mirrored flag means a later loadWiredHeadset will not try to force the
            // headset again.
            wiredHeadsetPref = false;
            disableWiredHeadset();
        }

        Log.i("crisp", "onDestroy");
    }

}
