/*
 * Application entry point that runs a start hook and then a one-time setup. The setup covers app
 * modules, the security provider, the network layer and its HTTP cache directory, the default
 * EventBus with a subscriber index, icon fonts and the native boost engine. initOnce is
 * synchronized and guarded by a static flag that is set only after every step returns. Once setup
 * has completed, repeat calls do nothing.
 */
package com.garviza.crisp.app;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.joanzapata.iconify.fonts.MaterialModule;
import com.garviza.crisp.app.base.data.DataModule;
import com.garviza.crisp.app.base.net.NetModule;
import com.garviza.crisp.app.base.net.HttpCache;
import com.garviza.crisp.app.base.util.AppStartHook;
import com.garviza.crisp.app.base.util.ContextModule;
import com.garviza.crisp.app.base.util.ResourceModule;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusBuilder;

public class AppCrispSound extends Application {
    private static class ModelInfo {
        public String name;
        public ModelInfo(String name, String description) {
            this.name = name;
        }
    }

    private static boolean initialized = false;

    private int modelIndex = 0;
    /**
     * Deep-model assets for the engine; modelIndex picks the entry whose file name is read from
     * assets.
     */
    private ModelInfo[] models = new ModelInfo[] {
            new ModelInfo("model_41_v2.tflite", "Mask Net")
    };

    @Override
    public void onCreate() {
        super.onCreate();
        AppStartHook.onAppStart();
        initOnce();
    }

    /**
     * Updates the security provider through Google Play services when needed; both failures are
     * only printed, so startup goes on.
     */
    private static void installProvider(Context context) {
        try {
            ProviderInstaller.installIfNeeded(context);
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }

    private byte[] modelBytes;
    /**
     * Creates the native engine, loads the selected model into it, picks the audio API and passes
     * the device's preferred output rate and burst size. A model failure is logged and setup
     * continues without a model.
     */
    private void setupEngine() {
        BoostEngine.create();
        try {
            modelBytes = AudioUtil.readAsset(getAssets(), models[modelIndex].name);
            BoostEngine.setupDeepModel(modelBytes);
        } catch (Exception ex) {
            Log.e("crisp", "crispfail Model setup failed, exception: " + ex.toString());
        }
        int apiType;
        // API 1 is chosen when the engine reports AAudio as unsupported, otherwise 0.
        if(!BoostEngine.getAAudioSupported())
            apiType = 1;
        else apiType = 0;
        BoostEngine.setAPI(apiType);
        // obtain the recommended stream rates and apply them
        AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        // AudioManager reports these properties as strings, so they are parsed before use.
        int sampleRate = Integer.parseInt(audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
        int framesPerBurst = Integer.parseInt(audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
        BoostEngine.setDefaultStreamRates(sampleRate, framesPerBurst);
    }

    public synchronized void initOnce() {
        if (initialized) return;

        DataModule.init(this);
        ContextModule.init(this);
        ResourceModule.init(this);
        installProvider(this);
        NetModule.init(this);
        File httpCacheDirectory = new File(getCacheDir(), "okhttp");
        HttpCache.setDirectory(httpCacheDirectory);

        EventBusBuilder builder = EventBus.builder();
        builder.addIndex(new EventSubscriberIndex());
        builder.logNoSubscriberMessages(false);
        builder.sendNoSubscriberEvent(false);
        // Makes this configured bus the one EventBus.getDefault returns. This must happen before
        // the first getDefault call, such as the posts from ActivityMain.
        builder.installDefaultEventBus();

        Iconify.with(new FontAwesomeModule());
        Iconify.with(new MaterialModule());

        setupEngine();

        initialized = true;
    }
}
