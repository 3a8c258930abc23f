/*
 * Stand-in for the program's Windows audio capture library (the JNI library that
 * io.medrecord.desktop.service.AudioCapture loads from the classpath as /native/AudioCapture.dll).
 * It is the device's stand-in: startCapture streams the WAV file named by the AUDIO_CAPTURE_WAV
 * setting (16-bit PCM or 32-bit float, mono or stereo, 48 kHz) to the registered callback, as
 * buffers of 48 kHz, 2-channel, 32-bit float little-endian samples at real-time pace, then
 * silence once the file ends, until stopCapture. Without a file it streams silence.
 * When AUDIO_CAPTURE_STUB_LOG names a file, each startCapture appends the microphone name and the
 * include-system-audio flag it was given.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

enum { RATE = 48000, FRAMES = 480 }; /* 10 ms per buffer */

static JavaVM *vm;
static jobject callback;
static pthread_t worker;
static volatile int running;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

typedef struct { float *samples; size_t frames; } Audio; /* interleaved stereo */

static uint32_t u32(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t) p[3] << 24; }
static uint16_t u16(const unsigned char *p) { return (uint16_t) (p[0] | p[1] << 8); }

static Audio load_wav(const char *path) {
    Audio audio = {NULL, 0};
    FILE *f = path ? fopen(path, "rb") : NULL;
    if (!f) { if (path) fprintf(stderr, "AudioCapture stand-in: cannot open %s\n", path); return audio; }
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    fseek(f, 0, SEEK_SET);
    unsigned char *data = malloc(size > 0 ? (size_t) size : 1);
    size_t got = data ? fread(data, 1, (size_t) size, f) : 0;
    fclose(f);
    uint16_t format = 0, channels = 0, bits = 0;
    uint32_t rate = 0;
    for (size_t pos = 12; data && got >= 12 && pos + 8 <= got;) {
        uint32_t length = u32(data + pos + 4);
        const unsigned char *body = data + pos + 8;
        if (!memcmp(data + pos, "fmt ", 4) && length >= 16) {
            format = u16(body); channels = u16(body + 2); rate = u32(body + 4); bits = u16(body + 14);
        } else if (!memcmp(data + pos, "data", 4)) {
            if (length > got - pos - 8) length = (uint32_t) (got - pos - 8);
            int pcm16 = format == 1 && bits == 16, float32 = format == 3 && bits == 32;
            if (rate != RATE || (channels != 1 && channels != 2) || !(pcm16 || float32)) {
                fprintf(stderr, "AudioCapture stand-in: %s must be 48 kHz mono or stereo, 16-bit PCM or 32-bit float\n", path);
                break;
            }
            size_t width = bits / 8 * channels;
            audio.frames = length / width;
            audio.samples = malloc(audio.frames * 2 * sizeof(float) + 1);
            for (size_t i = 0; audio.samples && i < audio.frames; i++) {
                for (int c = 0; c < 2; c++) {
                    const unsigned char *s = body + i * width + (channels == 2 ? c : 0) * (bits / 8);
                    float v;
                    if (pcm16) v = (int16_t) u16(s) / 32768.0f;
                    else { uint32_t raw = u32(s); memcpy(&v, &raw, 4); }
                    audio.samples[i * 2 + c] = v;
                }
            }
            break;
        }
        pos += 8 + length + (length & 1);
    }
    free(data);
    return audio;
}

static void *stream(void *arg) {
    Audio *audio = arg;
    JNIEnv *env;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    float buffer[FRAMES * 2];
    size_t position = 0;
    struct timespec next;
    clock_gettime(CLOCK_MONOTONIC, &next);
    while (running) {
        for (size_t i = 0; i < FRAMES; i++, position++) {
            int inside = position < audio->frames;
            buffer[i * 2] = inside ? audio->samples[position * 2] : 0.0f;
            buffer[i * 2 + 1] = inside ? audio->samples[position * 2 + 1] : 0.0f;
        }
        pthread_mutex_lock(&lock);
        jobject target = callback;
        pthread_mutex_unlock(&lock);
        if (target) {
            jobject bytes = (*env)->NewDirectByteBuffer(env, buffer, sizeof buffer);
            jclass type = (*env)->GetObjectClass(env, target);
            jmethodID method = (*env)->GetMethodID(env, type, "onAudioDataAvailable", "(Ljava/nio/ByteBuffer;)V");
            if (method) (*env)->CallVoidMethod(env, target, method, bytes);
            if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
            (*env)->DeleteLocalRef(env, bytes);
            (*env)->DeleteLocalRef(env, type);
        }
        next.tv_nsec += 10000000L;
        if (next.tv_nsec >= 1000000000L) { next.tv_nsec -= 1000000000L; next.tv_sec++; }
        clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &next, NULL);
    }
    free(audio->samples);
    free(audio);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT void JNICALL Java_io_medrecord_desktop_service_AudioCapture_registerAudioDataCallback(JNIEnv *env, jobject self, jobject target) {
    (void) self;
    (*env)->GetJavaVM(env, &vm);
    pthread_mutex_lock(&lock);
    if (callback) (*env)->DeleteGlobalRef(env, callback);
    callback = target ? (*env)->NewGlobalRef(env, target) : NULL;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_io_medrecord_desktop_service_AudioCapture_stopCapture(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    if (!running) return;
    running = 0;
    pthread_join(worker, NULL);
}

JNIEXPORT void JNICALL Java_io_medrecord_desktop_service_AudioCapture_startCapture(JNIEnv *env, jobject self, jboolean includeSystemAudio, jstring microphoneName) {
    (void) self;
    const char *log = getenv("AUDIO_CAPTURE_STUB_LOG");
    FILE *f = log ? fopen(log, "a") : NULL;
    if (f) {
        const char *name = microphoneName ? (*env)->GetStringUTFChars(env, microphoneName, NULL) : NULL;
        fprintf(f, "startCapture microphone=\"%s\" includeSystemAudio=%s\n", name ? name : "", includeSystemAudio ? "true" : "false");
        if (name) (*env)->ReleaseStringUTFChars(env, microphoneName, name);
        fclose(f);
    }
    Java_io_medrecord_desktop_service_AudioCapture_stopCapture(env, self);
    (*env)->GetJavaVM(env, &vm);
    Audio *audio = malloc(sizeof *audio);
    *audio = load_wav(getenv("AUDIO_CAPTURE_WAV"));
    running = 1;
    pthread_create(&worker, NULL, stream, audio);
}
