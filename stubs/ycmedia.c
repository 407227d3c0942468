/*
 * Stand-in for the maker's native media engine, libycmedia.so (it cannot be had). It binds the
 * natives of com.zalsaza.mediarecord2.MediaNative and com.zalsaza.gpufilter.LibGpuFilter and hands
 * the real work to Debian's ffmpeg and ffprobe, run as child processes:
 *   media_process       runs ffmpeg with the Java command line, reporting its progress as events;
 *   libffmpeg_cmd_probe runs ffprobe and answers with MediaInfo's field names, one field=value a line;
 *   get_frame_filename  names frame n as ffmpeg's image2 muxer does;
 *   media_recorder_*    keep the PCM and the frames they get in files beside the output, and at
 *                       stop hand them to ffmpeg to encode as the parameters ask.
 * The maker's ffmpeg has filters that Debian's lacks (gpubeauty, filterseffect, mopi, screenfusion,
 * nlm): for those, and only those, this stand-in passes frames through unchanged (filter "null").
 * The maker's concat demuxer took absolute paths in its list files; Debian's wants "-safe 0" for that.
 */
#include <jni.h>
#include <pthread.h>
#include <stddef.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

#define CMD_PROBE 4

static jobject g_event_handler;
static jmethodID g_post_event;
static jobject g_gpufilter;
static volatile pid_t g_child;

/* progress event type that the calling class handles for each cmd */
static int progress_event(int cmd)
{
    switch (cmd) {
    case 2: return 1001; /* snapshot_multiple */
    case 3: return 2000; /* video_concat */
    case 5: return 4000; /* filter */
    case 6: return 5000; /* transcode */
    default: return 0;
    }
}

/* Splits like a shell does with double quotes; a backslash stays as it is (ffmpeg must see it). */
static int split_args(const char *line, char ***out)
{
    size_t len = strlen(line);
    char **argv = calloc(len / 2 + 2, sizeof(char *));
    char *buf = malloc(len + 1);
    int argc = 0, quoted = 0, in_arg = 0;
    char *w = buf;
    for (const char *p = line;; p++) {
        if (*p == '\0' || (!quoted && (*p == ' ' || *p == '\t' || *p == '\n'))) {
            if (in_arg) {
                *w++ = '\0';
                argv[argc++] = strdup(buf);
                w = buf;
                in_arg = 0;
            }
            if (*p == '\0') break;
        } else if (*p == '"') {
            quoted = !quoted;
            in_arg = 1;
        } else {
            *w++ = *p;
            in_arg = 1;
        }
    }
    free(buf);
    *out = argv;
    return argc;
}

/* Replaces the maker's own filters in a filter graph by "null" (pass-through). */
static char *replace_maker_filters(const char *graph)
{
    static const char *names[] = {"gpubeauty", "filterseffect", "mopi", "screenfusion", "nlm"};
    char *out = malloc(strlen(graph) * 4 + 1), *w = out;
    const char *p = graph;
    while (*p) {
        int at_start = p == graph || strchr(",;] ", p[-1]) != NULL;
        size_t n = 0;
        for (size_t i = 0; at_start && i < sizeof(names) / sizeof(names[0]); i++) {
            size_t l = strlen(names[i]);
            if (strncmp(p, names[i], l) == 0 && (p[l] == '\0' || strchr("=,;[ ", p[l]))) n = l;
        }
        if (n) {
            p += n;
            if (*p == '=')
                while (*p && !strchr(",;[", *p)) p++;
            memcpy(w, "null", 4);
            w += 4;
        } else {
            *w++ = *p++;
        }
    }
    *w = '\0';
    return out;
}

static void post_event(JNIEnv *env, int type, int frame, long pts_ms)
{
    if (type && g_event_handler)
        (*env)->CallVoidMethod(env, g_event_handler, g_post_event, type, frame, (jlong)pts_ms);
}

/* Runs argv with its stdout read line by line through on_line; returns the exit status. */
static int run_child(char **argv, void (*on_line)(const char *, void *), void *ctx)
{
    int fds[2];
    if (pipe(fds) != 0) return -1;
    pid_t pid = fork();
    if (pid == 0) {
        dup2(fds[1], 1);
        close(fds[0]);
        close(fds[1]);
        execvp(argv[0], argv);
        _exit(127);
    }
    close(fds[1]);
    if (pid < 0) {
        close(fds[0]);
        return -1;
    }
    g_child = pid;
    FILE *in = fdopen(fds[0], "r");
    char line[4096];
    while (fgets(line, sizeof line, in)) {
        line[strcspn(line, "\r\n")] = '\0';
        on_line(line, ctx);
    }
    fclose(in);
    int status = 0;
    waitpid(pid, &status, 0);
    g_child = 0;
    return WIFEXITED(status) ? WEXITSTATUS(status) : 128 + WTERMSIG(status);
}

struct progress {
    JNIEnv *env;
    int type, frame;
    long pts_ms;
};

static void on_progress(const char *line, void *ctx)
{
    struct progress *pr = ctx;
    if (strncmp(line, "frame=", 6) == 0)
        pr->frame = atoi(line + 6);
    else if (strncmp(line, "out_time_us=", 12) == 0)
        pr->pts_ms = atol(line + 12) / 1000;
    else if (strncmp(line, "progress=", 9) == 0)
        post_event(pr->env, pr->type, pr->frame, pr->pts_ms);
}

static char *append(char *buf, size_t *len, const char *key, const char *value)
{
    size_t add = strlen(key) + strlen(value) + 2;
    buf = realloc(buf, *len + add + 1);
    *len += sprintf(buf + *len, "%s=%s\n", key, value);
    return buf;
}

struct probe {
    char *text;
    size_t len;
    double frame_rate;
    int has_frames;
};

static double ratio(const char *v)
{
    double num = atof(v);
    const char *slash = strchr(v, '/');
    double den = slash ? atof(slash + 1) : 1;
    return den != 0 ? num / den : 0;
}

/* One ffprobe "compact" line a stream or format: section|key=value|... */
static void on_probe_line(const char *line, void *ctx)
{
    struct probe *pr = ctx;
    int video = strstr(line, "|codec_type=video") != NULL;
    int audio = strstr(line, "|codec_type=audio") != NULL;
    int format = strncmp(line, "format|", 7) == 0;
    if (!video && !audio && !format) return;
    char *copy = strdup(line), *save = NULL;
    for (char *tok = strtok_r(copy, "|", &save); tok; tok = strtok_r(NULL, "|", &save)) {
        char *eq = strchr(tok, '=');
        if (!eq || strcmp(eq + 1, "N/A") == 0) continue;
        *eq = '\0';
        const char *k = tok, *v = eq + 1;
        char num[64];
        const char *key = NULL;
        if (format) {
            if (!strcmp(k, "filename") || !strcmp(k, "format_name") || !strcmp(k, "duration") ||
                !strcmp(k, "size") || !strcmp(k, "bit_rate") || !strcmp(k, "nb_streams"))
                key = k;
            else if (!strcmp(k, "tag:comment")) key = "comment";
            else if (!strcmp(k, "tag:creation_time")) key = "creation_time";
        } else if (video) {
            if (!strcmp(k, "codec_name")) key = "v_codec_name";
            else if (!strcmp(k, "width") || !strcmp(k, "height")) key = k;
            else if (!strcmp(k, "duration")) key = "video_duration";
            else if (!strcmp(k, "nb_frames")) { key = "total_frame"; pr->has_frames = 1; }
            else if (!strcmp(k, "avg_frame_rate")) {
                pr->frame_rate = ratio(v);
                snprintf(num, sizeof num, "%f", pr->frame_rate);
                key = "frame_rate";
                v = num;
            } else if (!strcmp(k, "rotation") || !strcmp(k, "tag:rotate")) {
                /* the display matrix turns counterclockwise, the rotate tag clockwise */
                int deg = atoi(v) * (k[0] == 'r' ? -1 : 1);
                snprintf(num, sizeof num, "%d", ((deg % 360) + 360) % 360);
                key = "v_rotate";
                v = num;
            }
        } else {
            if (!strcmp(k, "codec_name")) key = "audio_codec_name";
            else if (!strcmp(k, "duration")) key = "audio_duration";
        }
        if (key) pr->text = append(pr->text, &pr->len, key, v);
        if (video && !strcmp(k, "duration") && !pr->has_frames && pr->frame_rate > 0) {
            /* streams without a frame count (e.g. MPEG-TS): duration times frame rate */
            snprintf(num, sizeof num, "%d", (int)(atof(v) * pr->frame_rate + 0.5));
            pr->text = append(pr->text, &pr->len, "total_frame", num);
        }
    }
    free(copy);
}

static char *probe(const char *path)
{
    char *argv[] = {"ffprobe", "-v", "error", "-show_entries",
                    "stream=codec_name,codec_type,width,height,avg_frame_rate,nb_frames,duration"
                    ":stream_tags=rotate:stream_side_data=rotation"
                    ":format=filename,nb_streams,format_name,duration,size,bit_rate"
                    ":format_tags=comment,creation_time",
                    "-of", "compact", (char *)path, NULL};
    struct probe pr = {calloc(1, 1), 0, 0, 0};
    if (run_child(argv, on_probe_line, &pr) != 0) pr.text[0] = '\0';
    return pr.text;
}

static int run_ffmpeg(JNIEnv *env, int cmd, const char *cmdline)
{
    char **args;
    int argc = split_args(cmdline, &args);
    if (argc == 0) {
        free(args);
        return -1;
    }
    static const char *extra[] = {"-nostdin", "-nostats", "-loglevel", "error", "-progress", "pipe:1"};
    int n_extra = sizeof(extra) / sizeof(extra[0]);
    char **argv = calloc(2 * argc + n_extra + 1, sizeof(char *));
    int n = 0;
    argv[n++] = "ffmpeg";
    for (int i = 0; i < n_extra; i++) argv[n++] = (char *)extra[i];
    for (int i = 1; i < argc; i++) {
        const char *prev = args[i - 1];
        if (!strcmp(prev, "-vf") || !strcmp(prev, "-filter_complex") || !strcmp(prev, "-lavfi")) {
            char *graph = replace_maker_filters(args[i]);
            free(args[i]);
            args[i] = graph;
        }
        argv[n++] = args[i];
        if (!strcmp(prev, "-f") && !strcmp(args[i], "concat")) {
            argv[n++] = "-safe";
            argv[n++] = "0";
        }
    }
    struct progress pr = {env, progress_event(cmd), 0, 0};
    int ret = run_child(argv, on_progress, &pr);
    for (int i = 0; i < argc; i++) free(args[i]);
    free(args);
    free(argv);
    return ret;
}

JNIEXPORT void JNICALL Java_com_zalsaza_mediarecord2_MediaNative_attach_1event_1handler(JNIEnv *env, jobject thiz, jobject handler)
{
    if (g_event_handler) (*env)->DeleteGlobalRef(env, g_event_handler);
    g_event_handler = (*env)->NewGlobalRef(env, handler);
    g_post_event = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, handler), "postEvent", "(IIJ)V");
}

JNIEXPORT void JNICALL Java_com_zalsaza_mediarecord2_MediaNative_detach_1event_1handler(JNIEnv *env, jobject thiz)
{
    if (g_event_handler) (*env)->DeleteGlobalRef(env, g_event_handler);
    g_event_handler = NULL;
}

JNIEXPORT void JNICALL Java_com_zalsaza_mediarecord2_MediaNative_cancel_1media_1process(JNIEnv *env, jobject thiz)
{
    pid_t pid = g_child;
    if (pid > 0) kill(pid, SIGTERM);
}

JNIEXPORT jstring JNICALL Java_com_zalsaza_mediarecord2_MediaNative_media_1process(JNIEnv *env, jobject thiz, jint cmd, jstring jcmdline)
{
    const char *cmdline = (*env)->GetStringUTFChars(env, jcmdline, NULL);
    jstring result;
    if (cmd == CMD_PROBE) {
        char *text = probe(cmdline);
        result = (*env)->NewStringUTF(env, text);
        free(text);
    } else {
        char num[16];
        snprintf(num, sizeof num, "%d", run_ffmpeg(env, cmd, cmdline));
        result = (*env)->NewStringUTF(env, num);
    }
    (*env)->ReleaseStringUTFChars(env, jcmdline, cmdline);
    return result;
}

/* As ffmpeg's av_get_frame_filename: %d or %Nd (zero-padded to N digits) takes n, %% is a %. */
JNIEXPORT jstring JNICALL Java_com_zalsaza_mediarecord2_MediaNative_get_1frame_1filename(JNIEnv *env, jobject thiz, jstring jformat, jint n)
{
    const char *format = (*env)->GetStringUTFChars(env, jformat, NULL);
    char out[4096];
    size_t w = 0;
    for (const char *p = format; *p && w < sizeof out - 32; p++) {
        if (*p == '%') {
            int width = 0;
            const char *q = p + 1;
            while (*q >= '0' && *q <= '9') width = width * 10 + (*q++ - '0');
            if (*q == 'd') {
                w += snprintf(out + w, sizeof out - w, "%0*d", width, n);
                p = q;
                continue;
            }
            if (*q == '%') p = q;
        }
        out[w++] = *p;
    }
    out[w] = '\0';
    (*env)->ReleaseStringUTFChars(env, jformat, format);
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT void JNICALL Java_com_zalsaza_gpufilter_LibGpuFilter_gpufilterctx(JNIEnv *env, jobject thiz)
{
    if (g_gpufilter) (*env)->DeleteGlobalRef(env, g_gpufilter);
    g_gpufilter = (*env)->NewGlobalRef(env, thiz);
}

JNIEXPORT void JNICALL Java_com_zalsaza_gpufilter_LibGpuFilter_gpufilterrelease(JNIEnv *env, jobject thiz)
{
    if (g_gpufilter) (*env)->DeleteGlobalRef(env, g_gpufilter);
    g_gpufilter = NULL;
}

/* ---- recorder ---- */

struct recorder {
    pthread_mutex_t lock;
    jboolean enable_audio, enable_video;
    char filename[4096];
    jint video_width, video_height, video_rotate_angle, video_crop_type, video_bitrate, video_crf,
        video_frame_rate, video_gop_size, surface_rotation, src_video_width, src_video_height,
        audio_sample_rate, audio_format, audio_channels, audio_bitrate, audio_frame_samples,
        src_audio_sample_rate, src_audio_channels;
    int n_meta;
    char **meta_keys, **meta_values;
    int started;
    FILE *audio, *video;
    long audio_bytes;
    int video_frames, video_pix; /* 1 rgba, 2 nv21: the kind of the first frame taken */
    jlong last_pts, *gaps; /* the time between each frame and the one before it */
};

#define AUDIO_FORMAT_MP3 65536

static const struct { const char *name; size_t offset; } int_fields[] = {
#define F(x) {#x, offsetof(struct recorder, x)}
    F(video_width), F(video_height), F(video_rotate_angle), F(video_crop_type), F(video_bitrate),
    F(video_crf), F(video_frame_rate), F(video_gop_size), F(surface_rotation), F(src_video_width),
    F(src_video_height), F(audio_sample_rate), F(audio_format), F(audio_channels), F(audio_bitrate),
    F(audio_frame_samples), F(src_audio_sample_rate), F(src_audio_channels),
#undef F
};
#define N_INT_FIELDS (sizeof(int_fields) / sizeof(int_fields[0]))

static void raw_path(char *out, size_t n, struct recorder *r, const char *kind)
{
    snprintf(out, n, "%s.%s.raw", r->filename, kind);
}

static void free_meta(struct recorder *r)
{
    for (int i = 0; i < r->n_meta; i++) {
        free(r->meta_keys[i]);
        free(r->meta_values[i]);
    }
    free(r->meta_keys);
    free(r->meta_values);
    r->n_meta = 0;
    r->meta_keys = r->meta_values = NULL;
}

JNIEXPORT jlong JNICALL Java_com_zalsaza_mediarecord2_MediaNative_media_1recorder_1create_1ctx(JNIEnv *env, jobject thiz)
{
    struct recorder *r = calloc(1, sizeof *r);
    pthread_mutex_init(&r->lock, NULL);
    r->enable_audio = r->enable_video = JNI_TRUE;
    r->video_width = r->src_video_width = 480;
    r->video_height = r->src_video_height = 640;
    r->video_bitrate = 600000;
    r->video_crf = 23;
    r->video_frame_rate = r->video_gop_size = 30;
    r->audio_sample_rate = r->src_audio_sample_rate = 44100;
    r->audio_channels = r->src_audio_channels = 1;
    r->audio_bitrate = 64000;
    r->audio_format = 65537;
    r->audio_frame_samples = 1024;
    return (jlong)(intptr_t)r;
}

JNIEXPORT void JNICALL Java_com_zalsaza_mediarecord2_MediaNative_media_1recorder_1destroy_1ctx(JNIEnv *env, jobject thiz, jlong handle)
{
    struct recorder *r = (struct recorder *)(intptr_t)handle;
    if (!r) return;
    if (r->audio) fclose(r->audio);
    if (r->video) fclose(r->video);
    free(r->gaps);
    free_meta(r);
    pthread_mutex_destroy(&r->lock);
    free(r);
}

static jobjectArray string_array(JNIEnv *env, char **values, int n)
{
    if (!n) return NULL;
    jobjectArray array = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < n; i++) (*env)->SetObjectArrayElement(env, array, i, (*env)->NewStringUTF(env, values[i]));
    return array;
}

JNIEXPORT jint JNICALL Java_com_zalsaza_mediarecord2_MediaNative_media_1recorder_1get_1params(JNIEnv *env, jobject thiz, jlong handle, jobject params)
{
    struct recorder *r = (struct recorder *)(intptr_t)handle;
    if (!r || !params) return -1;
    jclass cls = (*env)->GetObjectClass(env, params);
    pthread_mutex_lock(&r->lock);
    for (size_t i = 0; i < N_INT_FIELDS; i++)
        (*env)->SetIntField(env, params, (*env)->GetFieldID(env, cls, int_fields[i].name, "I"),
                            *(jint *)((char *)r + int_fields[i].offset));
    (*env)->SetBooleanField(env, params, (*env)->GetFieldID(env, cls, "enable_audio", "Z"), r->enable_audio);
    (*env)->SetBooleanField(env, params, (*env)->GetFieldID(env, cls, "enable_video", "Z"), r->enable_video);
    (*env)->SetObjectField(env, params, (*env)->GetFieldID(env, cls, "filename", "Ljava/lang/String;"),
                           r->filename[0] ? (*env)->NewStringUTF(env, r->filename) : NULL);
    (*env)->SetObjectField(env, params, (*env)->GetFieldID(env, cls, "metadata_keys", "[Ljava/lang/String;"),
                           string_array(env, r->meta_keys, r->n_meta));
    (*env)->SetObjectField(env, params, (*env)->GetFieldID(env, cls, "metadata_values", "[Ljava/lang/String;"),
                           string_array(env, r->meta_values, r->n_meta));
    pthread_mutex_unlock(&r->lock);
    return 0;
}

static char **strings_of(JNIEnv *env, jobjectArray array, int n)
{
    char **out = calloc(n, sizeof(char *));
    for (int i = 0; i < n; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, array, i);
        const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : "";
        out[i] = strdup(c);
        if (s) (*env)->ReleaseStringUTFChars(env, s, c);
    }
    return out;
}

JNIEXPORT jint JNICALL Java_com_zalsaza_mediarecord2_MediaNative_media_1recorder_1set_1params(JNIEnv *env, jobject thiz, jlong handle, jobject params)
{
    struct recorder *r = (struct recorder *)(intptr_t)handle;
    if (!r || !params) return -1;
    jclass cls = (*env)->GetObjectClass(env, params);
    pthread_mutex_lock(&r->lock);
    for (size_t i = 0; i < N_INT_FIELDS; i++)
        *(jint *)((char *)r + int_fields[i].offset) =
            (*env)->GetIntField(env, params, (*env)->GetFieldID(env, cls, int_fields[i].name, "I"));
    r->enable_audio = (*env)->GetBooleanField(env, params, (*env)->GetFieldID(env, cls, "enable_audio", "Z"));
    r->enable_video = (*env)->GetBooleanField(env, params, (*env)->GetFieldID(env, cls, "enable_video", "Z"));
    jstring name = (*env)->GetObjectField(env, params, (*env)->GetFieldID(env, cls, "filename", "Ljava/lang/String;"));
    r->filename[0] = '\0';
    if (name) {
        const char *c = (*env)->GetStringUTFChars(env, name, NULL);
        snprintf(r->filename, sizeof r->filename, "%s", c);
        (*env)->ReleaseStringUTFChars(env, name, c);
    }
    jobjectArray keys = (*env)->GetObjectField(env, params, (*env)->GetFieldID(env, cls, "metadata_keys", "[Ljava/lang/String;"));
    jobjectArray values = (*env)->GetObjectField(env, params, (*env)->GetFieldID(env, cls, "metadata_values", "[Ljava/lang/String;"));
    free_meta(r);
    if (keys && values) {
        int n = (*env)->GetArrayLength(env, keys);
        if ((*env)->GetArrayLength(env, values) < n) n = (*env)->GetArrayLength(env, values);
        r->meta_keys = strings_of(env, keys, n);
        r->meta_values = strings_of(env, values, n);
        r->n_meta = n;
    }
    pthread_mutex_unlock(&r->lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zalsaza_mediarecord2_MediaNative_media_1recorder_1start(JNIEnv *env, jobject thiz, jlong handle)
{
    struct recorder *r = (struct recorder *)(intptr_t)handle;
    if (!r || !r->filename[0]) return -1;
    char path[4200];
    pthread_mutex_lock(&r->lock);
    raw_path(path, sizeof path, r, "audio");
    r->audio = fopen(path, "wb");
    raw_path(path, sizeof path, r, "video");
    r->video = fopen(path, "wb");
    r->audio_bytes = 0;
    r->video_frames = r->video_pix = 0;
    r->started = r->audio && r->video;
    pthread_mutex_unlock(&r->lock);
    return r->started ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_zalsaza_mediarecord2_MediaNative_media_1recorder_1receive_1audio_1data(JNIEnv *env, jobject thiz, jlong handle, jbyteArray data, jint len, jlong pts)
{
    struct recorder *r = (struct recorder *)(intptr_t)handle;
    if (!r || !data) return -1;
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    pthread_mutex_lock(&r->lock);
    int ret = -1;
    if (r->started && r->enable_audio && fwrite(bytes, 1, len, r->audio) == (size_t)len) {
        r->audio_bytes += len;
        ret = 0;
    }
    pthread_mutex_unlock(&r->lock);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return ret;
}

/* One frame: RGBA when len is 4*w*h, NV21 when 3*w*h/2 (w x h: the source size); other lengths,
 * or frames of another kind than the first, are skipped. */
JNIEXPORT jint JNICALL Java_com_zalsaza_mediarecord2_MediaNative_media_1recorder_1receive_1video_1data(JNIEnv *env, jobject thiz, jlong handle, jbyteArray data, jint len, jlong pts)
{
    struct recorder *r = (struct recorder *)(intptr_t)handle;
    if (!r || !data) return -1;
    long pixels = (long)r->src_video_width * r->src_video_height;
    int pix = len == 4 * pixels ? 1 : len == 3 * pixels / 2 ? 2 : 0;
    pthread_mutex_lock(&r->lock);
    int ret = -1;
    if (r->started && r->enable_video && pix && (!r->video_pix || pix == r->video_pix)) {
        jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
        if (fwrite(bytes, 1, len, r->video) == (size_t)len) {
            if (r->video_frames) {
                r->gaps = realloc(r->gaps, r->video_frames * sizeof *r->gaps);
                r->gaps[r->video_frames - 1] = pts - r->last_pts;
            }
            r->last_pts = pts;
            r->video_pix = pix;
            r->video_frames++;
            ret = 0;
        }
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    }
    pthread_mutex_unlock(&r->lock);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_zalsaza_mediarecord2_MediaNative_media_1recorder_1receive_1video_1data2(JNIEnv *env, jobject thiz, jlong handle, jbyteArray data, jint len, jlong pts)
{
    return Java_com_zalsaza_mediarecord2_MediaNative_media_1recorder_1receive_1video_1data(env, thiz, handle, data, len, pts);
}

static void ignore_line(const char *line, void *ctx)
{
}

static int compare_gaps(const void *a, const void *b)
{
    jlong x = *(const jlong *)a, y = *(const jlong *)b;
    return x < y ? -1 : x > y;
}

#define ARG(...) do { snprintf(num[n_num], sizeof num[0], __VA_ARGS__); argv[argc++] = num[n_num++]; } while (0)

/* Encodes what was received into filename; 0 on success, negative on failure. */
JNIEXPORT jint JNICALL Java_com_zalsaza_mediarecord2_MediaNative_media_1recorder_1stop(JNIEnv *env, jobject thiz, jlong handle, jint force)
{
    struct recorder *r = (struct recorder *)(intptr_t)handle;
    if (!r) return -1;
    pthread_mutex_lock(&r->lock);
    if (!r->started) {
        pthread_mutex_unlock(&r->lock);
        return -1;
    }
    r->started = 0;
    fclose(r->audio);
    fclose(r->video);
    r->audio = r->video = NULL;
    char audio_path[4200], video_path[4200], num[40][64];
    raw_path(audio_path, sizeof audio_path, r, "audio");
    raw_path(video_path, sizeof video_path, r, "video");
    int has_audio = r->audio_bytes > 0, has_video = r->video_frames > 0;
    char *argv[80 + 2 * 64];
    int argc = 0, n_num = 0;
    argv[argc++] = "ffmpeg";
    argv[argc++] = "-y";
    argv[argc++] = "-nostdin";
    argv[argc++] = "-loglevel";
    argv[argc++] = "error";
    if (has_audio) {
        argv[argc++] = "-f";
        argv[argc++] = "s16le";
        argv[argc++] = "-ar";
        ARG("%d", r->src_audio_sample_rate);
        argv[argc++] = "-ac";
        ARG("%d", r->src_audio_channels);
        argv[argc++] = "-i";
        argv[argc++] = audio_path;
    }
    if (has_video) {
        argv[argc++] = "-f";
        argv[argc++] = "rawvideo";
        argv[argc++] = "-pix_fmt";
        argv[argc++] = r->video_pix == 1 ? "rgba" : "nv21";
        argv[argc++] = "-s";
        ARG("%dx%d", r->src_video_width, r->src_video_height);
        argv[argc++] = "-framerate";
        /* the rate at which the frames came: the median gap, so that a pause does not count */
        qsort(r->gaps, r->video_frames - 1, sizeof *r->gaps, compare_gaps);
        jlong gap = r->video_frames > 1 ? r->gaps[(r->video_frames - 1) / 2] : 0;
        if (gap > 0)
            ARG("1000/%ld", (long)gap);
        else
            ARG("%d", r->video_frame_rate);
        argv[argc++] = "-i";
        argv[argc++] = video_path;
        argv[argc++] = "-vf";
        ARG("scale=%d:%d", r->video_width, r->video_height);
        argv[argc++] = "-c:v";
        argv[argc++] = "libx264";
        argv[argc++] = "-preset";
        argv[argc++] = "ultrafast";
        argv[argc++] = "-pix_fmt";
        argv[argc++] = "yuv420p";
        argv[argc++] = "-r";
        ARG("%d", r->video_frame_rate);
        argv[argc++] = "-b:v";
        ARG("%d", r->video_bitrate);
    }
    if (has_audio) {
        argv[argc++] = "-c:a";
        argv[argc++] = r->audio_format == AUDIO_FORMAT_MP3 ? "libmp3lame" : "aac";
        argv[argc++] = "-ar";
        ARG("%d", r->audio_sample_rate);
        argv[argc++] = "-ac";
        ARG("%d", r->audio_channels);
        argv[argc++] = "-b:a";
        ARG("%d", r->audio_bitrate);
    }
    char *meta[64];
    int n_meta = r->n_meta < 64 ? r->n_meta : 64;
    for (int i = 0; i < n_meta; i++) {
        meta[i] = malloc(strlen(r->meta_keys[i]) + strlen(r->meta_values[i]) + 2);
        sprintf(meta[i], "%s=%s", r->meta_keys[i], r->meta_values[i]);
        argv[argc++] = "-metadata";
        argv[argc++] = meta[i];
    }
    argv[argc++] = r->filename;
    argv[argc] = NULL;
    int ret = -1;
    if (has_audio || has_video) {
        int status = run_child(argv, ignore_line, NULL);
        ret = status == 0 ? 0 : -abs(status);
    }
    for (int i = 0; i < n_meta; i++) free(meta[i]);
    remove(audio_path);
    remove(video_path);
    pthread_mutex_unlock(&r->lock);
    return ret;
}
