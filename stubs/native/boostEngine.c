/*
 * Stand-in for the native library "boostEngine" behind BoostEngine's JNI methods: the device-level
 * audio engine can't be had here. It keeps the state the methods set and, with no microphone,
 * processes silence: every level is 0 and a recording holds zero samples only.
 */
#include <jni.h>
#include <time.h>

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_garviza_crisp_app_BoostEngine_##name

static int created, boostOn, api, denoise, repeatOnly, sampleRate = 48000, framesPerBurst;
static float boostLeft, boostRight;
static double saveStart;

static double now(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec + t.tv_nsec / 1e9;
}

JNI(jboolean, create)(JNIEnv *env, jclass c) { created = 1; return JNI_TRUE; }
JNI(void, setUseSimpleResponses)(JNIEnv *env, jclass c, jint left, jint right) {}
JNI(void, setUseCustomizedResponses)(JNIEnv *env, jclass c, jintArray left, jintArray right) {}

JNI(jboolean, setBoostOn)(JNIEnv *env, jclass c, jboolean on, jint delayInSeconds) {
    if (!created) return JNI_FALSE;
    boostOn = on;
    return JNI_TRUE;
}

/* The model bytes are accepted as they are; an empty model is fine. */
JNI(void, setupDeepModel)(JNIEnv *env, jclass c, jbyteArray data) {}
JNI(jfloat, getInputLevel)(JNIEnv *env, jclass c) { return 0; }
JNI(jfloat, getOutputLevel)(JNIEnv *env, jclass c) { return 0; }
JNI(jfloat, getInstantOutputLevel)(JNIEnv *env, jclass c) { return 0; }
JNI(void, retract)(JNIEnv *env, jclass c, jfloat level) {}
JNI(void, setBoostLevel)(JNIEnv *env, jclass c, jfloat left, jfloat right) { boostLeft = left; boostRight = right; }
JNI(void, startSave)(JNIEnv *env, jclass c) { saveStart = now(); }

/* As many zero samples as the time since startSave lasted at the set sample rate. */
JNI(jshortArray, stopAndGetRecording)(JNIEnv *env, jclass c) {
    jsize n = saveStart > 0 ? (jsize) ((now() - saveStart) * sampleRate) : 0;
    saveStart = 0;
    return (*env)->NewShortArray(env, n);
}

JNI(void, setEnableDenoise)(JNIEnv *env, jclass c, jboolean enabled) { denoise = enabled; }
JNI(void, setRepeatOnly)(JNIEnv *env, jclass c, jboolean on) { repeatOnly = on; }

JNI(jboolean, setAPI)(JNIEnv *env, jclass c, jint type) {
    if (type != 0 && type != 1) return JNI_FALSE;
    api = type;
    return JNI_TRUE;
}

JNI(void, setDefaultStreamRates)(JNIEnv *env, jclass c, jint rate, jint frames) {
    if (rate > 0) sampleRate = rate;
    framesPerBurst = frames;
}

/* No AAudio on the host. */
JNI(jboolean, getAAudioSupported)(JNIEnv *env, jclass c) { return JNI_FALSE; }
JNI(jboolean, getInSpeech)(JNIEnv *env, jclass c) { return JNI_FALSE; }
