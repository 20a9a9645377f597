/*
 * Stand-in for the native core libraries (xray-joly, xray-last, uwuray, sing-box) that
 * GcXrayJolyCore, GcXrayLastCore, GcUwuCore and GcSbCore load with System.load; no registry
 * serves them. One library holds the JNI functions of all four: gcVersion names the core, gcInit
 * checks its home folder, gcStart checks that the core is not running yet, that the config is a
 * JSON object and that the TUN fd is open, gcStop ends the run. An empty string means success,
 * anything else is the error.
 * The build pads the library to at least 1,000,000 bytes, as the staged downloads require.
 */
#include <jni.h>
#include <ctype.h>
#include <fcntl.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

struct core {
    int initialised;
    int running;
};

static jstring init_core(JNIEnv *env, struct core *core, jstring home) {
    const char *path = (*env)->GetStringUTFChars(env, home, NULL);
    struct stat st;
    const char *error = "";
    if (stat(path, &st) != 0 || !S_ISDIR(st.st_mode)) error = "home folder does not exist";
    else if (access(path, W_OK) != 0) error = "home folder is not writable";
    (*env)->ReleaseStringUTFChars(env, home, path);
    core->initialised = error[0] == '\0';
    return (*env)->NewStringUTF(env, error);
}

static int is_json_object(const char *text) {
    size_t start = 0, end = strlen(text);
    while (start < end && isspace((unsigned char) text[start])) start++;
    while (end > start && isspace((unsigned char) text[end - 1])) end--;
    return end - start >= 2 && text[start] == '{' && text[end - 1] == '}';
}

static jstring start_core(JNIEnv *env, struct core *core, jstring config, jint fd) {
    const char *text = (*env)->GetStringUTFChars(env, config, NULL);
    const char *error = "";
    if (!core->initialised) error = "core is not initialised";
    else if (core->running) error = "core is already running";
    else if (!is_json_object(text)) error = "config is not a JSON object";
    else if (fcntl(fd, F_GETFD) == -1) error = "TUN fd is not open";
    (*env)->ReleaseStringUTFChars(env, config, text);
    if (error[0] == '\0') core->running = 1;
    return (*env)->NewStringUTF(env, error);
}

#define CORE_FUNCTIONS(CLASS, NAME)                                                              \
    static struct core CLASS##_state = {0, 0};                                             \
    JNIEXPORT jstring JNICALL Java_expo_modules_xraycore_##CLASS##_gcVersion(JNIEnv *env, jobject self) { \
        return (*env)->NewStringUTF(env, NAME " stand-in 1.0.0");                                 \
    }                                                                                            \
    JNIEXPORT jstring JNICALL Java_expo_modules_xraycore_##CLASS##_gcInit(JNIEnv *env, jobject self, jstring home) { \
        return init_core(env, &CLASS##_state, home);                                             \
    }                                                                                            \
    JNIEXPORT jstring JNICALL Java_expo_modules_xraycore_##CLASS##_gcStart(JNIEnv *env, jobject self, jstring config, jint fd) { \
        return start_core(env, &CLASS##_state, config, fd);                                      \
    }                                                                                            \
    JNIEXPORT void JNICALL Java_expo_modules_xraycore_##CLASS##_gcStop(JNIEnv *env, jobject self) { \
        CLASS##_state.running = 0;                                                               \
    }

CORE_FUNCTIONS(GcXrayJolyCore, "xray-joly")
CORE_FUNCTIONS(GcXrayLastCore, "xray-last")
CORE_FUNCTIONS(GcUwuCore, "uwuray")
CORE_FUNCTIONS(GcSbCore, "sing-box")
