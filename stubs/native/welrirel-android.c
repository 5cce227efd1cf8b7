/*
 * Stand-in for libwelrirel-android, the recompiled game and its renderer, which are not rebuilt
 * here. It holds only the NativeBridge functions that the app calls and answers from what it is
 * given: init succeeds when the game root holds default.xex, frames are counted while initialised,
 * the last size and controls are kept, calls of note go to the log file, and nativeStatus reports it.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

static char log_path[1024];
static int initialized, frames, width, height, vk_scale, fxaa, perf;
static char driver[32], res[32], upscale[32];
static float axes[8];
static unsigned char buttons[32];

static void log_line(const char *fmt, ...) {
    FILE *f;
    va_list ap;
    if (!log_path[0] || !(f = fopen(log_path, "a"))) return;
    va_start(ap, fmt);
    vfprintf(f, fmt, ap);
    va_end(ap);
    fputc('\n', f);
    fclose(f);
}

static void copy_string(JNIEnv *env, jstring s, char *out, size_t size) {
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT void JNICALL Java_com_welrirel_recomp_NativeBridge_nativeSetLogFile(JNIEnv *env, jobject thiz, jstring path) {
    copy_string(env, path, log_path, sizeof log_path);
}

JNIEXPORT jint JNICALL Java_com_welrirel_recomp_NativeBridge_nativeInitCustom(
        JNIEnv *env, jobject thiz, jstring gameRoot, jstring driverMode, jstring internalRes, jint vkScale,
        jstring upscaleMode, jboolean enableFxaa, jboolean perfMode) {
    char root[1024], xex[1100];
    copy_string(env, gameRoot, root, sizeof root);
    copy_string(env, driverMode, driver, sizeof driver);
    copy_string(env, internalRes, res, sizeof res);
    copy_string(env, upscaleMode, upscale, sizeof upscale);
    vk_scale = vkScale;
    fxaa = enableFxaa;
    perf = perfMode;
    snprintf(xex, sizeof xex, "%s/default.xex", root);
    initialized = access(xex, R_OK) == 0;
    frames = 0;
    log_line("init root=%s driver=%s res=%s scale=%dx upscale=%s fxaa=%d perf=%d -> %s",
             root, driver, res, vk_scale, upscale, fxaa, perf, initialized ? "ok" : "no default.xex");
    return initialized;
}

JNIEXPORT void JNICALL Java_com_welrirel_recomp_NativeBridge_nativeResize(JNIEnv *env, jobject thiz, jint w, jint h) {
    width = w;
    height = h;
    log_line("resize %dx%d", w, h);
}

JNIEXPORT jint JNICALL Java_com_welrirel_recomp_NativeBridge_nativeFrame(JNIEnv *env, jobject thiz) {
    if (initialized) frames++;
    return frames;
}

JNIEXPORT void JNICALL Java_com_welrirel_recomp_NativeBridge_nativeSetControls(
        JNIEnv *env, jobject thiz, jfloatArray a, jbyteArray b) {
    jsize na = (*env)->GetArrayLength(env, a), nb = (*env)->GetArrayLength(env, b);
    (*env)->GetFloatArrayRegion(env, a, 0, na < 8 ? na : 8, axes);
    (*env)->GetByteArrayRegion(env, b, 0, nb < 32 ? nb : 32, (jbyte *) buttons);
}

JNIEXPORT jstring JNICALL Java_com_welrirel_recomp_NativeBridge_nativeStatus(JNIEnv *env, jobject thiz) {
    char s[512], pressed[128] = "";
    for (int i = 0; i < 32; i++) {
        if (buttons[i]) snprintf(pressed + strlen(pressed), sizeof pressed - strlen(pressed), "%s%d", pressed[0] ? "," : "", i);
    }
    snprintf(s, sizeof s,
             "%s frames=%d size=%dx%d driver=%s res=%s scale=%dx upscale=%s fxaa=%s perf=%s "
             "move=(%.2f,%.2f) look=(%.2f,%.2f) buttons=[%s]",
             initialized ? "running" : "stopped", frames, width, height, driver, res, vk_scale, upscale,
             fxaa ? "on" : "off", perf ? "on" : "off", axes[0], axes[1], axes[2], axes[3], pressed);
    return (*env)->NewStringUTF(env, s);
}

JNIEXPORT void JNICALL Java_com_welrirel_recomp_NativeBridge_nativeShutdown(JNIEnv *env, jobject thiz) {
    initialized = 0;
    log_line("shutdown after %d frames", frames);
}
