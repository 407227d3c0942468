/*
 * Stand-in for the maker's libgleffect.so (it cannot be had): binds com.evterex.gleffect.
 * GLEffectNative's natives. GL is a stand-in renderer here and no pixels can be read back, so
 * saveJPEG writes, on a worker thread, a real JPEG of the size given to init with plain, uniform
 * (mid-grey) pixels; waitForJPEGs returns once every queued JPEG is written; clear forgets the
 * size (a saveJPEG after it writes nothing); isSupoortedNative answers true.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <jpeglib.h>

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_done = PTHREAD_COND_INITIALIZER;
static int g_width, g_height, g_pending;

struct job {
    char *path;
    int width, height;
};

static void *write_jpeg(void *arg)
{
    struct job *job = arg;
    FILE *out = fopen(job->path, "wb");
    if (out) {
        struct jpeg_compress_struct cinfo;
        struct jpeg_error_mgr jerr;
        cinfo.err = jpeg_std_error(&jerr);
        jpeg_create_compress(&cinfo);
        jpeg_stdio_dest(&cinfo, out);
        cinfo.image_width = job->width;
        cinfo.image_height = job->height;
        cinfo.input_components = 3;
        cinfo.in_color_space = JCS_RGB;
        jpeg_set_defaults(&cinfo);
        jpeg_start_compress(&cinfo, TRUE);
        JSAMPLE *row = malloc(job->width * 3);
        memset(row, 128, job->width * 3);
        while (cinfo.next_scanline < cinfo.image_height) jpeg_write_scanlines(&cinfo, &row, 1);
        jpeg_finish_compress(&cinfo);
        jpeg_destroy_compress(&cinfo);
        free(row);
        fclose(out);
    }
    free(job->path);
    free(job);
    pthread_mutex_lock(&g_lock);
    g_pending--;
    pthread_cond_broadcast(&g_done);
    pthread_mutex_unlock(&g_lock);
    return NULL;
}

JNIEXPORT void JNICALL Java_com_evterex_gleffect_GLEffectNative_clear(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&g_lock);
    g_width = g_height = 0;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jboolean JNICALL Java_com_evterex_gleffect_GLEffectNative_isSupoortedNative(JNIEnv *env, jclass cls)
{
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_evterex_gleffect_GLEffectNative_init(JNIEnv *env, jclass cls, jint texture, jint width, jint height)
{
    pthread_mutex_lock(&g_lock);
    g_width = width;
    g_height = height;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_evterex_gleffect_GLEffectNative_saveJPEG(JNIEnv *env, jclass cls, jstring jpath)
{
    pthread_mutex_lock(&g_lock);
    if (g_width > 0 && g_height > 0) {
        struct job *job = malloc(sizeof *job);
        const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
        job->path = strdup(path);
        (*env)->ReleaseStringUTFChars(env, jpath, path);
        job->width = g_width;
        job->height = g_height;
        pthread_t thread;
        if (pthread_create(&thread, NULL, write_jpeg, job) == 0) {
            pthread_detach(thread);
            g_pending++;
        } else {
            free(job->path);
            free(job);
        }
    }
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_evterex_gleffect_GLEffectNative_waitForJPEGs(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&g_lock);
    while (g_pending > 0) pthread_cond_wait(&g_done, &g_lock);
    pthread_mutex_unlock(&g_lock);
}
