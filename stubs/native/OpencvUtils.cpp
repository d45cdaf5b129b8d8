// Replacement for libOpencvUtils, the plug-in's image utilities: each call hands its work to
// OpenCV (Debian's libopencv-imgproc-dev).
#include <jni.h>

#include <opencv2/imgproc.hpp>

// Turns the image at data clockwise by degree about its centre, in place, at the same size.
static void rotate(unsigned char *data, int width, int height, int type, float degree) {
    cv::Mat image(height, width, type, data);
    // OpenCV turns counter-clockwise for a positive angle; the pixel grid's centre keeps a
    // quarter or half turn on whole pixels.
    cv::Mat turn = cv::getRotationMatrix2D(cv::Point2f((width - 1) / 2.0f, (height - 1) / 2.0f), -degree, 1.0);
    cv::warpAffine(image.clone(), image, turn, image.size());
}

static void rotateArray(JNIEnv *env, jbyteArray data, int width, int height, int type, float degree) {
    jbyte *pixels = env->GetByteArrayElements(data, nullptr);
    rotate((unsigned char *) pixels, width, height, type, degree);
    env->ReleaseByteArrayElements(data, pixels, 0);
}

// A YUV 4:2:0 frame of height * 3 / 2 rows becomes RGBA in outData (width x height x 4 bytes).
static void toRgba(JNIEnv *env, jbyteArray data, jbyteArray outData, int width, int height, int code) {
    jbyte *yuv = env->GetByteArrayElements(data, nullptr);
    jbyte *rgba = env->GetByteArrayElements(outData, nullptr);
    cv::Mat src(height * 3 / 2, width, CV_8UC1, yuv);
    cv::Mat dst(height, width, CV_8UC4, rgba);
    cv::cvtColor(src, dst, code);
    env->ReleaseByteArrayElements(data, yuv, JNI_ABORT);
    env->ReleaseByteArrayElements(outData, rgba, 0);
}

extern "C" {

JNIEXPORT void JNICALL
Java_com_lanleria_nexcamera_utils_OpencvUtils_rotateYUV420P(JNIEnv *env, jclass, jbyteArray data, jint width, jint height, jfloat degree) {
    jbyte *frame = env->GetByteArrayElements(data, nullptr);
    auto *plane = (unsigned char *) frame;
    // Y, then U and V at half the width and height, each turned at its own size.
    rotate(plane, width, height, CV_8UC1, degree);
    plane += width * height;
    rotate(plane, width / 2, height / 2, CV_8UC1, degree);
    plane += (width / 2) * (height / 2);
    rotate(plane, width / 2, height / 2, CV_8UC1, degree);
    env->ReleaseByteArrayElements(data, frame, 0);
}

JNIEXPORT void JNICALL
Java_com_lanleria_nexcamera_utils_OpencvUtils_rotateRGB(JNIEnv *env, jclass, jbyteArray data, jint width, jint height, jfloat degree) {
    rotateArray(env, data, width, height, CV_8UC3, degree);
}

JNIEXPORT void JNICALL
Java_com_lanleria_nexcamera_utils_OpencvUtils_rotateRGBA(JNIEnv *env, jclass, jbyteArray data, jint width, jint height, jfloat degree) {
    rotateArray(env, data, width, height, CV_8UC4, degree);
}

JNIEXPORT void JNICALL
Java_com_lanleria_nexcamera_utils_OpencvUtils_I420ToRGBA(JNIEnv *env, jclass, jbyteArray data, jbyteArray outData, jint width, jint height) {
    toRgba(env, data, outData, width, height, cv::COLOR_YUV2RGBA_I420);
}

JNIEXPORT void JNICALL
Java_com_lanleria_nexcamera_utils_OpencvUtils_YV12ToRGBA(JNIEnv *env, jclass, jbyteArray data, jbyteArray outData, jint width, jint height) {
    toRgba(env, data, outData, width, height, cv::COLOR_YUV2RGBA_YV12);
}

JNIEXPORT void JNICALL
Java_com_lanleria_nexcamera_utils_OpencvUtils_NV12ToRGBA(JNIEnv *env, jclass, jbyteArray data, jbyteArray outData, jint width, jint height) {
    toRgba(env, data, outData, width, height, cv::COLOR_YUV2RGBA_NV12);
}

JNIEXPORT void JNICALL
Java_com_lanleria_nexcamera_utils_OpencvUtils_NV21ToRGBA(JNIEnv *env, jclass, jbyteArray data, jbyteArray outData, jint width, jint height) {
    toRgba(env, data, outData, width, height, cv::COLOR_YUV2RGBA_NV21);
}

}
