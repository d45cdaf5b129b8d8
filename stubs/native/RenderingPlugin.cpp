// Stand-in for libRenderingPlugin, the game's native rendering plug-in (a renderer, not rebuilt
// here). It converts camera frames to RGBA for real and keeps the last one as the frame that the
// renderer would upload; its surface-texture calls only create, hand on and drop a Surface.
// When RENDERING_PLUGIN_FRAME names a file, each frame is also written there as a binary PPM.
#include <jni.h>

#include <cstdio>
#include <cstdlib>
#include <mutex>
#include <string>
#include <vector>

static std::mutex gFrameLock;
static std::vector<unsigned char> gFrame; // RGBA, gFrameWidth x gFrameHeight
static int gFrameWidth = 0;
static int gFrameHeight = 0;

static int gTextureWidth = 0;
static int gTextureHeight = 0;
static jobject gTextureSurface = nullptr;
static jobject gSurface = nullptr;

static unsigned char clamp(float value) {
    return value < 0 ? 0 : value > 255 ? 255 : (unsigned char) (value + 0.5f);
}

static void writePpm(const char *path) {
    // Written aside and renamed, so that a reader never sees half a frame.
    std::string tmp = std::string(path) + ".tmp";
    FILE *file = fopen(tmp.c_str(), "wb");
    if (file == nullptr) {
        return;
    }
    fprintf(file, "P6\n%d %d\n255\n", gFrameWidth, gFrameHeight);
    for (size_t i = 0; i < gFrame.size(); i += 4) {
        fwrite(&gFrame[i], 1, 3, file);
    }
    fclose(file);
    rename(tmp.c_str(), path);
}

static void dropRef(JNIEnv *env, jobject &ref) {
    if (ref != nullptr) {
        env->DeleteGlobalRef(ref);
        ref = nullptr;
    }
}

extern "C" {

JNIEXPORT jboolean JNICALL
Java_com_lanleria_nexcamera_utils_RenderingPlugin_yuv420toRgbaNative(JNIEnv *env, jclass, jint width, jint height,
        jobject yBuffer, jobject uBuffer, jobject vBuffer, jint yPixelStride, jint uvPixelStride,
        jint yRowStride, jint uvRowStride, jint sensorOrientation, jboolean isFrontFacing) {
    auto *yPlane = (unsigned char *) env->GetDirectBufferAddress(yBuffer);
    auto *uPlane = (unsigned char *) env->GetDirectBufferAddress(uBuffer);
    auto *vPlane = (unsigned char *) env->GetDirectBufferAddress(vBuffer);
    if (yPlane == nullptr || uPlane == nullptr || vPlane == nullptr || width <= 0 || height <= 0) {
        return JNI_FALSE;
    }
    int rotation = sensorOrientation == 90 || sensorOrientation == 180 || sensorOrientation == 270 ? sensorOrientation : 0;
    bool turned = rotation == 90 || rotation == 270;
    int outWidth = turned ? height : width;
    int outHeight = turned ? width : height;

    std::lock_guard<std::mutex> lock(gFrameLock);
    gFrame.resize((size_t) outWidth * outHeight * 4);
    gFrameWidth = outWidth;
    gFrameHeight = outHeight;
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            // BT.601, full range; the V plane is read with the U plane's strides.
            float luma = yPlane[y * yRowStride + x * yPixelStride];
            int chroma = (y / 2) * uvRowStride + (x / 2) * uvPixelStride;
            float u = uPlane[chroma] - 128.0f;
            float v = vPlane[chroma] - 128.0f;

            // Clockwise turn by the sensor orientation, then a mirror for the front camera.
            int outX = x, outY = y;
            if (rotation == 90) {
                outX = height - 1 - y;
                outY = x;
            } else if (rotation == 180) {
                outX = width - 1 - x;
                outY = height - 1 - y;
            } else if (rotation == 270) {
                outX = y;
                outY = width - 1 - x;
            }
            if (isFrontFacing) {
                outX = outWidth - 1 - outX;
            }
            unsigned char *pixel = &gFrame[((size_t) outY * outWidth + outX) * 4];
            pixel[0] = clamp(luma + 1.402f * v);
            pixel[1] = clamp(luma - 0.344136f * u - 0.714136f * v);
            pixel[2] = clamp(luma + 1.772f * u);
            pixel[3] = 255;
        }
    }
    const char *path = getenv("RENDERING_PLUGIN_FRAME");
    if (path != nullptr && *path != '\0') {
        writePpm(path);
    }
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_lanleria_nexcamera_utils_RenderingPlugin_setNativeSurfaceTextureSize(JNIEnv *, jclass, jint width, jint height) {
    gTextureWidth = width;
    gTextureHeight = height;
}

JNIEXPORT void JNICALL
Java_com_lanleria_nexcamera_utils_RenderingPlugin_initNativeSurfaceTexture(JNIEnv *env, jclass, jobject listener) {
    // The texture's Surface: new Surface(new SurfaceTexture(0)) at the size set before.
    jclass textureClass = env->FindClass("android/graphics/SurfaceTexture");
    jobject texture = env->NewObject(textureClass, env->GetMethodID(textureClass, "<init>", "(I)V"), 0);
    env->CallVoidMethod(texture, env->GetMethodID(textureClass, "setDefaultBufferSize", "(II)V"),
                        gTextureWidth, gTextureHeight);
    jclass surfaceClass = env->FindClass("android/view/Surface");
    jobject surface = env->NewObject(surfaceClass,
                                     env->GetMethodID(surfaceClass, "<init>", "(Landroid/graphics/SurfaceTexture;)V"), texture);
    dropRef(env, gTextureSurface);
    gTextureSurface = env->NewGlobalRef(surface);

    jmethodID onCreated = env->GetMethodID(env->GetObjectClass(listener), "OnSurfaceCreated", "(Landroid/view/Surface;)V");
    env->CallVoidMethod(listener, onCreated, surface);
}

JNIEXPORT void JNICALL
Java_com_lanleria_nexcamera_utils_RenderingPlugin_releaseNativeSurfaceTexture(JNIEnv *env, jclass) {
    if (gTextureSurface != nullptr) {
        jclass surfaceClass = env->GetObjectClass(gTextureSurface);
        env->CallVoidMethod(gTextureSurface, env->GetMethodID(surfaceClass, "release", "()V"));
    }
    dropRef(env, gTextureSurface);
}

JNIEXPORT void JNICALL
Java_com_lanleria_nexcamera_utils_RenderingPlugin_nativeSetSurface(JNIEnv *env, jclass, jobject surface) {
    dropRef(env, gSurface);
    gSurface = env->NewGlobalRef(surface);
}

JNIEXPORT void JNICALL
Java_com_lanleria_nexcamera_utils_RenderingPlugin_nativeReleaseSurface(JNIEnv *env, jclass) {
    dropRef(env, gSurface);
}

}
