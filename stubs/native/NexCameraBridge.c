// Stand-in for libNexCameraBridge, the bridge library that the game's scripts call. The Java
// class declares no native method, so the library only has to load.
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
