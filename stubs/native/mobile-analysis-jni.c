/*
 * Stand-in for the maker's analysis library (libmobile-analysis-jni), which cannot be had. It
 * implements the native methods of com.alvatia.analysis.StreamingAnalysis, SmartAlarmTrigger and
 * BatchAnalysis with plain signal processing; every value it returns is computed from its input.
 *
 * Streaming: the "normal" bed-sensor channel (uint16) and the "noise" microphone channel (float32
 * RMS, 0..1) are cut into 30 s epochs. Each epoch gives the tracks activity (share of 1 s windows
 * with movement), presence (0/1), heart_rate and respiration_rate (per minute, from the
 * autocorrelation of the pulse envelope and of the breathing wave; -1 when not found) and snoring
 * (seconds of loud noise), timed in seconds from the recording's start.
 * Smart alarm: rings once the alarm time has come, or within 30 min of it when the latest epoch
 * shows movement.
 * Batch: the epochs of all recordings are staged W (awake in bed), S (sleep), R (restless sleep)
 * or A (away), with a G closing each stretch of data (channel sleep_stages), and scored: whole-point
 * score_* parts summing to total_sleep_score, stage durations, vitals, the channels heart_rate_curve,
 * sleep_cycles and snoring_episodes, and the flags short_sleep, snoring and restless_sleep.
 */
#include <jni.h>
#include <float.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define EPOCH 30.0
#define MOVEMENT_DIFF 150.0
#define PRESENCE_STD 40.0
#define LOUD_NOISE 0.05f
#define ALARM_WINDOW 1800.0

/* ---- JNI helpers ---- */

static void fail(JNIEnv *env, const char *message) {
    jclass cls = (*env)->FindClass(env, "com/alvatia/analysis/AnalysisException");
    if (cls != NULL) {
        (*env)->ThrowNew(env, cls, message);
    }
}

static void *get_handle(JNIEnv *env, jobject self) {
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "nativeHandle", "J");
    return (void *) (intptr_t) (*env)->GetLongField(env, self, id);
}

static void set_handle(JNIEnv *env, jobject self, void *handle) {
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "nativeHandle", "J");
    (*env)->SetLongField(env, self, id, (jlong) (intptr_t) handle);
}

static jmethodID method(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    return (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
}

static int list_size(JNIEnv *env, jobject list) {
    return (*env)->CallIntMethod(env, list, method(env, list, "size", "()I"));
}

static jobject list_get(JNIEnv *env, jobject list, int i) {
    return (*env)->CallObjectMethod(env, list, method(env, list, "get", "(I)Ljava/lang/Object;"), i);
}

static int string_is(JNIEnv *env, jstring s, const char *value) {
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    int same = strcmp(chars, value) == 0;
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return same;
}

/* A track fragment's bytes and item type; NULL data when the fragment lacks the track. */
typedef struct {
    jbyte *data;
    int length;
    int is_float;
} Bytes;

static Bytes track_bytes(JNIEnv *env, jobject fragment, const char *name, const char *getter_sig) {
    Bytes b = {NULL, 0, 0};
    jstring jname = (*env)->NewStringUTF(env, name);
    jobject track = (*env)->CallObjectMethod(env, fragment,
            method(env, fragment, "getTrackFragment", getter_sig), jname);
    if (track == NULL) {
        return b;
    }
    jbyteArray array = (*env)->CallObjectMethod(env, track, method(env, track, "getData", "()[B"));
    jstring type = (*env)->CallObjectMethod(env, track,
            method(env, track, "getItemType", "()Ljava/lang/String;"));
    b.length = (*env)->GetArrayLength(env, array);
    b.data = malloc(b.length + 1);
    (*env)->GetByteArrayRegion(env, array, 0, b.length, b.data);
    b.is_float = string_is(env, type, "float32");
    return b;
}

/* Growable list of [float64 time][value] records, value float32 or uint8. */
typedef struct {
    unsigned char *data;
    int length;
    int capacity;
    int value_size;
} Records;

static void records_add(Records *r, double time, double value) {
    int size = 8 + r->value_size;
    if (r->length + size > r->capacity) {
        r->capacity = r->capacity * 2 + size * 64;
        r->data = realloc(r->data, r->capacity);
    }
    memcpy(r->data + r->length, &time, 8);
    if (r->value_size == 4) {
        float f = (float) value;
        memcpy(r->data + r->length + 8, &f, 4);
    } else {
        r->data[r->length + 8] = (unsigned char) value;
    }
    r->length += size;
}

static jobject new_track(JNIEnv *env, Records *r) {
    jclass cls = (*env)->FindClass(env, "com/alvatia/analysis/TimeValueTrackFragment");
    jbyteArray array = (*env)->NewByteArray(env, r->length);
    (*env)->SetByteArrayRegion(env, array, 0, r->length, (jbyte *) r->data);
    jstring type = (*env)->NewStringUTF(env, r->value_size == 4 ? "float32" : "uint8");
    return (*env)->NewObject(env, cls,
            (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V"), array, type);
}

/* ---- signal measures ---- */

static double mean_of(const double *x, int n) {
    double s = 0;
    for (int i = 0; i < n; i++) s += x[i];
    return n > 0 ? s / n : 0;
}

/*
 * Period in samples of the repetition in x: the first autocorrelation peak within
 * [min_lag, max_lag] that reaches 0.8 of the highest one, refined between lags; 0 if none reaches
 * min_corr.
 */
static double period(const double *x, int n, int min_lag, int max_lag, double min_corr) {
    if (min_lag < 2 || max_lag + 1 >= n) return 0;
    double m = mean_of(x, n), energy = 0, best = 0;
    double *c = malloc(sizeof(double) * (max_lag + 2));
    for (int i = 0; i < n; i++) energy += (x[i] - m) * (x[i] - m);
    for (int lag = min_lag - 1; lag <= max_lag + 1; lag++) {
        c[lag] = 0;
        for (int i = 0; i + lag < n; i++) c[lag] += (x[i] - m) * (x[i + lag] - m);
        c[lag] = energy > 0 ? c[lag] / energy : 0;
    }
    for (int lag = min_lag; lag <= max_lag; lag++) {
        if (c[lag] >= c[lag - 1] && c[lag] >= c[lag + 1] && c[lag] > best) best = c[lag];
    }
    double result = 0;
    for (int lag = min_lag; lag <= max_lag && best >= min_corr; lag++) {
        if (c[lag] >= c[lag - 1] && c[lag] >= c[lag + 1] && c[lag] >= 0.8 * best) {
            double curve = c[lag - 1] - 2 * c[lag] + c[lag + 1];
            result = lag + (curve < 0 ? 0.5 * (c[lag - 1] - c[lag + 1]) / curve : 0);
            break;
        }
    }
    free(c);
    return result;
}

typedef struct {
    double activity, presence, heart_rate, respiration_rate, snoring;
} Epoch;

/* Measures one epoch of n sensor samples at rate sr and nn noise values, each lasting noise_dt. */
static Epoch measure(const double *x, int n, double sr, const float *noise, int nn, double noise_dt) {
    Epoch e = {0, 0, -1, -1, 0};
    int window = (int) sr, windows = n / window;
    if (windows == 0) return e;
    char *moving = calloc(windows, 1);
    int moving_count = 0;
    for (int w = 0; w < windows; w++) {
        double diff = 0;
        for (int i = w * window + 1; i < (w + 1) * window; i++) diff += fabs(x[i] - x[i - 1]);
        moving[w] = diff / (window - 1) > MOVEMENT_DIFF;
        moving_count += moving[w];
    }
    e.activity = (double) moving_count / windows;
    double m = mean_of(x, n), var = 0;
    for (int i = 0; i < n; i++) var += (x[i] - m) * (x[i] - m);
    e.presence = sqrt(var / n) > PRESENCE_STD ? 1 : 0;

    if (e.presence > 0 && e.activity < 0.5) {
        int half = (int) (sr / 4), breath_step = sr >= 10 ? (int) (sr / 5) : 1;
        double *pulse = malloc(sizeof(double) * n), *breath = malloc(sizeof(double) * n);
        double pulse_mean = 0;
        /* pulse envelope: squared deviation from a 0.5 s moving average, smoothed over 0.1 s */
        for (int i = 0; i < n; i++) {
            int a = i - half < 0 ? 0 : i - half, b = i + half >= n ? n - 1 : i + half;
            double s = 0;
            for (int j = a; j <= b; j++) s += x[j];
            double h = x[i] - s / (b - a + 1);
            pulse[i] = h * h;
        }
        int smooth = (int) (sr / 10) > 0 ? (int) (sr / 10) : 1;
        for (int i = 0; i + smooth <= n; i++) {
            double s = 0;
            for (int j = 0; j < smooth; j++) s += pulse[i + j];
            pulse[i] = s / smooth;
        }
        /* movement windows are set to the quiet mean, so they add nothing to the correlation */
        int quiet = 0;
        for (int i = 0; i < windows * window; i++) {
            if (!moving[i / window]) {
                pulse_mean += pulse[i];
                quiet++;
            }
        }
        pulse_mean = quiet > 0 ? pulse_mean / quiet : 0;
        for (int i = 0; i < n; i++) {
            if (i >= windows * window || moving[i / window]) pulse[i] = pulse_mean;
        }
        double lag = period(pulse, n, (int) (sr * 60 / 180), (int) (sr * 60 / 40), 0.2);
        if (lag > 0) e.heart_rate = 60 * sr / lag;

        /* breathing wave: 1 s moving average, taken every breath_step samples */
        int nb = 0;
        for (int i = 0; i + window <= n; i += breath_step) {
            breath[nb++] = mean_of(x + i, window);
        }
        double breath_rate = sr / breath_step;
        lag = period(breath, nb, (int) (breath_rate * 1.5), (int) (breath_rate * 10), 0.3);
        if (lag > 0) e.respiration_rate = 60 * breath_rate / lag;
        free(pulse);
        free(breath);
    }
    free(moving);
    for (int i = 0; i < nn; i++) {
        if (noise[i] > LOUD_NOISE) e.snoring += noise_dt;
    }
    return e;
}

/* ---- StreamingAnalysis ---- */

typedef struct {
    double frame_length, sample_rate;
    int spf_normal, spf_noise, epoch_frames, filled;
    long frames;
    double *signal;
    float *noise;
} Streaming;

JNIEXPORT void JNICALL Java_com_alvatia_analysis_StreamingAnalysis_initialise(
        JNIEnv *env, jobject self, jobject spec) {
    Streaming *s = calloc(1, sizeof(Streaming));
    s->frame_length = (*env)->CallDoubleMethod(env, spec, method(env, spec, "getFrameLength", "()D"));
    jobject names = (*env)->CallObjectMethod(env, spec,
            method(env, spec, "getChannelNames", "()Ljava/util/List;"));
    jmethodID spf = method(env, spec, "getSamplesPerFrame", "(Ljava/lang/String;)I");
    for (int i = 0, n = list_size(env, names); i < n; i++) {
        jstring name = list_get(env, names, i);
        if (string_is(env, name, "normal")) s->spf_normal = (*env)->CallIntMethod(env, spec, spf, name);
        if (string_is(env, name, "noise")) s->spf_noise = (*env)->CallIntMethod(env, spec, spf, name);
    }
    if (s->frame_length <= 0 || s->spf_normal <= 0) {
        free(s);
        fail(env, "The input needs a \"normal\" channel and a positive frame length");
        return;
    }
    s->sample_rate = s->spf_normal / s->frame_length;
    s->epoch_frames = (int) (EPOCH / s->frame_length + 0.5);
    s->signal = malloc(sizeof(double) * s->epoch_frames * s->spf_normal);
    s->noise = malloc(sizeof(float) * (s->epoch_frames * s->spf_noise + 1));
    set_handle(env, self, s);
}

static void emit_epoch(Streaming *s, Records *out) {
    int frames = s->filled;
    double start = (s->frames - frames) * s->frame_length;
    double noise_dt = s->spf_noise > 0 ? s->frame_length / s->spf_noise : 0;
    Epoch e = measure(s->signal, frames * s->spf_normal, s->sample_rate, s->noise,
            frames * s->spf_noise, noise_dt);
    records_add(&out[0], start, e.activity);
    records_add(&out[1], start, e.presence);
    records_add(&out[2], start, e.heart_rate);
    records_add(&out[3], start, e.respiration_rate);
    records_add(&out[4], start, e.snoring);
    s->filled = 0;
}

static const char *TRACKS[] = {"activity", "presence", "heart_rate", "respiration_rate", "snoring"};

static jobject to_fragment(JNIEnv *env, Records *out) {
    jclass cls = (*env)->FindClass(env, "com/alvatia/analysis/TimeValueFragment");
    jobject fragment = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    jmethodID add = (*env)->GetMethodID(env, cls, "addTrackFragment",
            "(Ljava/lang/String;Lcom/alvatia/analysis/TimeValueTrackFragment;)V");
    for (int i = 0; i < 5; i++) {
        if (out[i].length > 0) {
            (*env)->CallVoidMethod(env, fragment, add, (*env)->NewStringUTF(env, TRACKS[i]),
                    new_track(env, &out[i]));
        }
        free(out[i].data);
    }
    return fragment;
}

JNIEXPORT jobject JNICALL Java_com_alvatia_analysis_StreamingAnalysis_analyze(
        JNIEnv *env, jobject self, jobject sampled) {
    Streaming *s = get_handle(env, self);
    if (s == NULL) {
        fail(env, "Streaming analysis is not initialised");
        return NULL;
    }
    int frames = (*env)->CallIntMethod(env, sampled, method(env, sampled, "getFrameCount", "()I"));
    const char *sig = "(Ljava/lang/String;)Lcom/alvatia/analysis/SampledTrackFragment;";
    Bytes normal = track_bytes(env, sampled, "normal", sig);
    Bytes noise = track_bytes(env, sampled, "noise", sig);
    if (normal.data == NULL || normal.is_float || normal.length != frames * s->spf_normal * 2
            || (s->spf_noise > 0 && (noise.data == NULL || !noise.is_float
                    || noise.length != frames * s->spf_noise * 4))) {
        free(normal.data);
        free(noise.data);
        fail(env, "Sampled data does not match the input specification");
        return NULL;
    }
    Records out[5] = {{0}};
    for (int i = 0; i < 5; i++) out[i].value_size = 4;
    for (int f = 0; f < frames; f++) {
        for (int j = 0; j < s->spf_normal; j++) {
            uint16_t v;
            memcpy(&v, normal.data + 2 * (f * s->spf_normal + j), 2);
            s->signal[s->filled * s->spf_normal + j] = v;
        }
        if (s->spf_noise > 0) {
            memcpy(s->noise + s->filled * s->spf_noise, noise.data + 4 * f * s->spf_noise,
                    4 * s->spf_noise);
        }
        s->filled++;
        s->frames++;
        if (s->filled == s->epoch_frames) emit_epoch(s, out);
    }
    free(normal.data);
    free(noise.data);
    return to_fragment(env, out);
}

JNIEXPORT jobject JNICALL Java_com_alvatia_analysis_StreamingAnalysis_finalizeAnalysis(
        JNIEnv *env, jobject self) {
    Streaming *s = get_handle(env, self);
    if (s == NULL) {
        fail(env, "Streaming analysis is not initialised");
        return NULL;
    }
    Records out[5] = {{0}};
    for (int i = 0; i < 5; i++) out[i].value_size = 4;
    /* a partial epoch of at least 10 s still counts */
    if (s->filled * s->frame_length >= 10) emit_epoch(s, out);
    s->filled = 0;
    return to_fragment(env, out);
}

JNIEXPORT void JNICALL Java_com_alvatia_analysis_StreamingAnalysis_dispose(JNIEnv *env, jobject self) {
    Streaming *s = get_handle(env, self);
    if (s != NULL) {
        free(s->signal);
        free(s->noise);
        free(s);
        set_handle(env, self, NULL);
    }
}

/* ---- SmartAlarmTrigger ---- */

typedef struct {
    double activity;
    int measured;
} Alarm;

JNIEXPORT void JNICALL Java_com_alvatia_analysis_SmartAlarmTrigger_initialize(
        JNIEnv *env, jobject self, jdouble session_start, jobject sessions) {
    Alarm *a = calloc(1, sizeof(Alarm));
    (void) session_start;
    (void) sessions;
    set_handle(env, self, a);
}

JNIEXPORT jboolean JNICALL Java_com_alvatia_analysis_SmartAlarmTrigger_appendStreamingAnalysisResults(
        JNIEnv *env, jobject self, jobject fragment, jdouble processed, jdouble to_alarm) {
    Alarm *a = get_handle(env, self);
    (void) processed;
    if (a == NULL) {
        fail(env, "Smart alarm trigger is not initialized");
        return JNI_FALSE;
    }
    Bytes activity = track_bytes(env, fragment, "activity",
            "(Ljava/lang/String;)Lcom/alvatia/analysis/TimeValueTrackFragment;");
    if (activity.data != NULL && activity.is_float && activity.length >= 12) {
        float v;
        memcpy(&v, activity.data + activity.length - 4, 4);
        a->activity = v;
        a->measured = 1;
    }
    free(activity.data);
    if (to_alarm >= DBL_MAX) return JNI_FALSE;
    if (to_alarm <= 0) return JNI_TRUE;
    return to_alarm <= ALARM_WINDOW && a->measured && a->activity >= 0.2;
}

JNIEXPORT void JNICALL Java_com_alvatia_analysis_SmartAlarmTrigger_dispose(JNIEnv *env, jobject self) {
    free(get_handle(env, self));
    set_handle(env, self, NULL);
}

/* ---- BatchAnalysis ---- */

typedef struct {
    double time, duration;
    Epoch e;
    char stage;
} Staged;

typedef struct {
    Staged *epochs;
    int count;
} Batch;

static int by_time(const void *a, const void *b) {
    double d = ((const Staged *) a)->time - ((const Staged *) b)->time;
    return d < 0 ? -1 : d > 0;
}

/* Value of record i of a float32 track, or fallback when the track lacks it. */
static double record_value(Bytes *b, int i, double fallback) {
    float v;
    if (b->data == NULL || !b->is_float || (i + 1) * 12 > b->length) return fallback;
    memcpy(&v, b->data + i * 12 + 8, 4);
    return v;
}

JNIEXPORT void JNICALL Java_com_alvatia_analysis_BatchAnalysis_initialize(
        JNIEnv *env, jobject self, jobject sessions) {
    Batch *batch = calloc(1, sizeof(Batch));
    const char *sig = "(Ljava/lang/String;)Lcom/alvatia/analysis/TimeValueTrackFragment;";
    for (int s = 0, n = list_size(env, sessions); s < n; s++) {
        jobject session = list_get(env, sessions, s);
        double start = (*env)->CallDoubleMethod(env, session, method(env, session, "getStartTime", "()D"));
        double end = (*env)->CallDoubleMethod(env, session, method(env, session, "getEndTime", "()D"));
        jobject fragment = (*env)->CallObjectMethod(env, session, method(env, session,
                "getRelativeTimeValueData", "()Lcom/alvatia/analysis/TimeValueFragment;"));
        Bytes tracks[5];
        for (int t = 0; t < 5; t++) tracks[t] = track_bytes(env, fragment, TRACKS[t], sig);
        int count = tracks[0].is_float ? tracks[0].length / 12 : 0;
        batch->epochs = realloc(batch->epochs, sizeof(Staged) * (batch->count + count + 1));
        for (int i = 0; i < count; i++) {
            double relative;
            memcpy(&relative, tracks[0].data + i * 12, 8);
            Staged *st = &batch->epochs[batch->count++];
            st->time = start + relative;
            st->duration = end - st->time < EPOCH ? (end - st->time > 0 ? end - st->time : 0) : EPOCH;
            st->e.activity = record_value(&tracks[0], i, 0);
            st->e.presence = record_value(&tracks[1], i, 1);
            st->e.heart_rate = record_value(&tracks[2], i, -1);
            st->e.respiration_rate = record_value(&tracks[3], i, -1);
            st->e.snoring = record_value(&tracks[4], i, 0);
        }
        for (int t = 0; t < 5; t++) free(tracks[t].data);
    }
    qsort(batch->epochs, batch->count, sizeof(Staged), by_time);
    set_handle(env, self, batch);
}

static void set_property(JNIEnv *env, jobject result, const char *name, double value) {
    (*env)->CallVoidMethod(env, result, method(env, result, "setProperty", "(Ljava/lang/String;F)V"),
            (*env)->NewStringUTF(env, name), (jfloat) value);
}

static void set_channel(JNIEnv *env, jobject result, const char *name, Records *r) {
    (*env)->CallVoidMethod(env, result, method(env, result, "setTimeValueData",
            "(Ljava/lang/String;Lcom/alvatia/analysis/TimeValueTrackFragment;)V"),
            (*env)->NewStringUTF(env, name), new_track(env, r));
    free(r->data);
}

static void add_tag(JNIEnv *env, jobject result, const char *tag) {
    (*env)->CallVoidMethod(env, result, method(env, result, "addTag", "(Ljava/lang/String;)V"),
            (*env)->NewStringUTF(env, tag));
}

static int by_value(const void *a, const void *b) {
    double d = *(const double *) a - *(const double *) b;
    return d < 0 ? -1 : d > 0;
}

/* Activity averaged over the present epochs within reach of i, nearer ones weighing more. */
static double smoothed_activity(Staged *ep, int n, int i, int reach) {
    double sum = 0, weights = 0;
    for (int j = i - reach; j <= i + reach; j++) {
        if (j < 0 || j >= n || ep[j].e.presence < 0.5) continue;
        double w = reach + 1 - abs(j - i);
        sum += w * ep[j].e.activity;
        weights += w;
    }
    return weights > 0 ? sum / weights : 0;
}

JNIEXPORT jobject JNICALL Java_com_alvatia_analysis_BatchAnalysis_calculateSleep(
        JNIEnv *env, jobject self, jfloat sleep_goal_seconds) {
    Batch *batch = get_handle(env, self);
    if (batch == NULL || batch->count == 0) {
        fail(env, "No analysis data in the sessions");
        return NULL;
    }
    Staged *ep = batch->epochs;
    int n = batch->count, onset = -1, last_sleep = -1, first_present = -1, last_present = -1;
    for (int i = 0; i < n; i++) {
        if (ep[i].e.presence < 0.5) {
            ep[i].stage = 'A';
            continue;
        }
        if (first_present < 0) first_present = i;
        last_present = i;
        ep[i].stage = smoothed_activity(ep, n, i, 2) >= 0.25 ? 'W' : ep[i].e.activity > 0.05 ? 'R' : 'S';
    }
    /* sleep starts at the first S that two more epochs of sleep follow */
    for (int i = 0; i + 2 < n && onset < 0; i++) {
        if (ep[i].stage == 'S' && (ep[i + 1].stage == 'S' || ep[i + 1].stage == 'R')
                && (ep[i + 2].stage == 'S' || ep[i + 2].stage == 'R')) onset = i;
    }
    for (int i = 0; i < n; i++) {
        if (ep[i].stage == 'S') last_sleep = i;
    }
    for (int i = 0; i < n; i++) {
        if ((ep[i].stage == 'S' || ep[i].stage == 'R') && (onset < 0 || i < onset || i > last_sleep)) {
            ep[i].stage = 'W';
        }
    }

    double span[128] = {0}, hr[n], snore_total = 0, valid_hr = 0;
    double rr_sum = 0, rr_count = 0;
    int hr_count = 0, present = 0;
    Records stages = {NULL, 0, 0, 1}, cycles = {NULL, 0, 0, 4}, curve = {NULL, 0, 0, 4},
            snoring = {NULL, 0, 0, 4};
    double episode_start = -1, episode_length = 0;
    for (int i = 0; i < n; i++) {
        Staged *st = &ep[i];
        int asleep = st->stage == 'S' || st->stage == 'R';
        int gap_before = i > 0 && st->time - (ep[i - 1].time + ep[i - 1].duration) > 60;
        span[(int) st->stage] += st->duration;
        if (i == 0 || gap_before || st->stage != ep[i - 1].stage) records_add(&stages, st->time, st->stage);
        if (i == n - 1 || ep[i + 1].time - (st->time + st->duration) > 60) {
            records_add(&stages, st->time + st->duration, 'G');
        }
        if (st->e.presence >= 0.5) {
            present++;
            records_add(&curve, st->time + st->duration / 2, st->e.heart_rate);
            if (st->e.heart_rate > 0) {
                valid_hr++;
                if (st->stage == 'S') hr[hr_count++] = st->e.heart_rate;
            }
        }
        if (asleep && st->e.respiration_rate > 0) {
            rr_sum += st->e.respiration_rate;
            rr_count++;
        }
        if (onset >= 0 && i >= onset && i <= last_sleep) {
            records_add(&cycles, st->time + st->duration / 2, 1 - fmin(1, 3 * smoothed_activity(ep, n, i, 4)));
        }
        if (asleep && st->e.snoring >= 3 && !gap_before) {
            if (episode_start < 0) episode_start = st->time;
            episode_length = st->time + st->duration - episode_start;
        } else if (episode_start >= 0) {
            records_add(&snoring, episode_start, episode_length);
            snore_total += episode_length;
            episode_start = -1;
        }
    }
    if (episode_start >= 0) {
        records_add(&snoring, episode_start, episode_length);
        snore_total += episode_length;
    }

    double start = ep[first_present >= 0 ? first_present : 0].time;
    Staged *last = &ep[last_present >= 0 ? last_present : n - 1];
    jclass cls = (*env)->FindClass(env, "com/alvatia/analysis/BatchAnalysisResult");
    jobject result = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(DD)V"),
            start, last->time + last->duration);

    double sleep = span['S'] + span['R'], in_bed = sleep + span['W'];
    double target = sleep_goal_seconds > 0 ? sleep_goal_seconds : 0;
    double restless_share = sleep > 0 ? span['R'] / sleep : 1;
    double latency = onset >= 0 ? ep[onset].time - start : 0;
    double total = 0, score;
    if (target > 0) {
        score = round(50 * fmin(1, sleep / target));
        set_property(env, result, "score_duration", score);
        set_property(env, result, "sleep_time_target", target);
        total += score;
    }
    score = in_bed > 0 ? round(20 * sleep / in_bed) : 0;
    set_property(env, result, "score_efficiency", score);
    total += score;
    score = sleep > 0 ? round(20 * fmax(0, 1 - 2.5 * restless_share)) : 0;
    set_property(env, result, "score_restfulness", score);
    total += score;
    score = onset >= 0 ? round(10 * fmax(0, 1 - latency / 1800)) : 0;
    set_property(env, result, "score_latency", score);
    total += score;
    set_property(env, result, "total_sleep_score", total);
    set_property(env, result, "stage_duration_S", span['S']);
    set_property(env, result, "stage_duration_R", span['R']);
    set_property(env, result, "stage_duration_W", span['W']);
    set_property(env, result, "stage_duration_A", span['A']);
    set_property(env, result, "sensor_status", present > 0 ? valid_hr / present : 0);
    if (hr_count > 0) {
        /* resting heart rate: mean of the lowest third of the sleeping rates */
        qsort(hr, hr_count, sizeof(double), by_value);
        int low = hr_count / 3 > 0 ? hr_count / 3 : 1;
        set_property(env, result, "resting_heart_rate", mean_of(hr, low));
    }
    if (rr_count > 0) set_property(env, result, "average_respiration_rate", rr_sum / rr_count);

    set_channel(env, result, "sleep_stages", &stages);
    set_channel(env, result, "heart_rate_curve", &curve);
    set_channel(env, result, "sleep_cycles", &cycles);
    set_channel(env, result, "snoring_episodes", &snoring);

    if (target > 0 && sleep < 0.85 * target) add_tag(env, result, "short_sleep");
    if (sleep > 0 && snore_total >= 0.05 * sleep) add_tag(env, result, "snoring");
    if (sleep > 0 && restless_share > 0.2) add_tag(env, result, "restless_sleep");
    return result;
}

JNIEXPORT void JNICALL Java_com_alvatia_analysis_BatchAnalysis_dispose(JNIEnv *env, jobject self) {
    Batch *batch = get_handle(env, self);
    if (batch != NULL) {
        free(batch->epochs);
        free(batch);
        set_handle(env, self, NULL);
    }
}
