/*
 * Static native bindings to the boostEngine library, which is loaded when this enum is first
 * initialized, that is, on the first call to any method here. The single INSTANCE holds no state.
 */
package com.garviza.crisp.app;

public enum  BoostEngine {
   INSTANCE;

    static {
        System.loadLibrary("boostEngine");
    }

    static native boolean create();
    // Per-ear boost mode, as produced by ActivityMain#parseBoostMode
    static native void setUseSimpleResponses(int xLeft, int xRight);
    static native void setUseCustomizedResponses(int[] xLeft, int[] xRight);
    /**
     * Returns false when the engine cannot be turned on; ActivityMain then clears its boosting
     * state and does not start the service.
     */
    static native boolean setBoostOn(boolean on, int delayInSeconds);
    static native void setupDeepModel(byte[] data);
    static native float getInputLevel();
    static native float getOutputLevel();
    static native float getInstantOutputLevel();
    static native void retract(float level);
    static native void setBoostLevel(float left, float right);
    static native void startSave();
    static native short[] stopAndGetRecording();
    static native void setEnableDenoise(boolean enabled);
    static native void setRepeatOnly(boolean repeatOnly);
    static native boolean setAPI(int api);
    static native void setDefaultStreamRates(int sampleRate, int framesPerBurst);
    static native boolean getAAudioSupported();
    static native boolean getInSpeech();
}
