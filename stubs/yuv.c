/*
 * Stand-in for the maker's libyuv.so (it cannot be had): binds com.zalsaza.yuv.YUV's natives and
 * hands the work to Debian's libyuv.
 *   YUVtoRBGA  I420 to pixels whose bytes in memory are R, G, B, A (libyuv's "ABGR");
 *   YUVtoARBG  I420 to Android colour ints 0xAARRGGBB (libyuv's "ARGB");
 *   RGBAtoI420 the reverse of YUVtoRBGA;
 *   ARGBScale  scales ARGB pixels; strides count pixels, so a row is stride pixels wide.
 */
#include <jni.h>
#include <libyuv.h>

#define PLANES(buf, w, h) buf, w, buf + (w) * (h), (w) / 2, buf + (w) * (h) + ((w) / 2) * ((h) / 2), (w) / 2

typedef int (*from_i420)(const uint8_t *, int, const uint8_t *, int, const uint8_t *, int, uint8_t *, int, int, int);

static void convert_from_i420(JNIEnv *env, jbyteArray yuv, jint width, jint height, jintArray out, from_i420 convert)
{
    uint8_t *src = (*env)->GetPrimitiveArrayCritical(env, yuv, NULL);
    uint8_t *dst = (*env)->GetPrimitiveArrayCritical(env, out, NULL);
    convert(PLANES(src, width, height), dst, width * 4, width, height);
    (*env)->ReleasePrimitiveArrayCritical(env, out, dst, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, yuv, src, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_zalsaza_yuv_YUV_YUVtoRBGA(JNIEnv *env, jclass cls, jbyteArray yuv, jint width, jint height, jintArray rgba)
{
    convert_from_i420(env, yuv, width, height, rgba, I420ToABGR);
}

JNIEXPORT void JNICALL Java_com_zalsaza_yuv_YUV_YUVtoARBG(JNIEnv *env, jclass cls, jbyteArray yuv, jint width, jint height, jintArray argb)
{
    convert_from_i420(env, yuv, width, height, argb, I420ToARGB);
}

JNIEXPORT void JNICALL Java_com_zalsaza_yuv_YUV_RGBAtoI420(JNIEnv *env, jclass cls, jintArray rgba, jint width, jint height, jbyteArray yuv)
{
    uint8_t *src = (*env)->GetPrimitiveArrayCritical(env, rgba, NULL);
    uint8_t *dst = (*env)->GetPrimitiveArrayCritical(env, yuv, NULL);
    ABGRToI420(src, width * 4, PLANES(dst, width, height), width, height);
    (*env)->ReleasePrimitiveArrayCritical(env, yuv, dst, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, rgba, src, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_zalsaza_yuv_YUV_ARGBScale(JNIEnv *env, jclass cls, jintArray src_addr, jint src_stride, jint src_height,
                                                           jintArray dst_addr, jint dst_stride, jint dst_height, jint filtering)
{
    uint8_t *src = (*env)->GetPrimitiveArrayCritical(env, src_addr, NULL);
    uint8_t *dst = (*env)->GetPrimitiveArrayCritical(env, dst_addr, NULL);
    ARGBScale(src, src_stride * 4, src_stride, src_height, dst, dst_stride * 4, dst_stride, dst_height, (enum FilterMode)filtering);
    (*env)->ReleasePrimitiveArrayCritical(env, dst_addr, dst, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, src_addr, src, JNI_ABORT);
}
