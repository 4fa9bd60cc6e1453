/*
 * Stand-in for the phone's accelerometer as the NDK sensor and looper API reaches it
 * (ASensorManager, ASensorEventQueue, ALooper). It replays "millis,x,y,z" lines from the file
 * named by the environment variable PEDOMETER_ACCELEROMETER, from where it last stopped, and picks
 * up lines appended later; a file that got shorter is replayed from its start. With no file there
 * are no samples. A set event rate skips the lines that come sooner than the rate after the last
 * delivered one.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>
#include <unistd.h>

#include <android/sensor.h>
#include <android/looper.h>

struct ASensorManager {
    int unused;
};

struct ASensor {
    int type;
};

struct ASensorEventQueue {
    ALooper* looper;
    int ident;
    void* data;
    int enabled;
    int64_t rateMillis;
    int64_t lastMillis;
    FILE* file;
    int hasNext;
    ASensorEvent next;
};

struct ALooper {
    ASensorEventQueue* queue;
};

static ASensorManager manager;
static const ASensor accelerometer = { ASENSOR_TYPE_ACCELEROMETER };
static _Thread_local ALooper threadLooper;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
/* Offset in the file of the next line to replay, kept across queues. */
static long position;

/* Reads the next sample into queue->next; returns 1 when there is one. Called with lock held. */
static int readNext(ASensorEventQueue* queue) {
    char line[256];
    long long millis;
    float x, y, z;
    if (queue->hasNext) return 1;
    if (!queue->enabled) return 0;
    if (queue->file == NULL) {
        const char* path = getenv("PEDOMETER_ACCELEROMETER");
        if (path == NULL || (queue->file = fopen(path, "r")) == NULL) return 0;
    }
    fseek(queue->file, 0, SEEK_END);
    if (ftell(queue->file) < position) position = 0;
    fseek(queue->file, position, SEEK_SET);
    while (fgets(line, sizeof line, queue->file) != NULL && strchr(line, '\n') != NULL) {
        position = ftell(queue->file);
        if (sscanf(line, "%lld,%f,%f,%f", &millis, &x, &y, &z) != 4) continue;
        if (queue->rateMillis > 0 && millis - queue->lastMillis < queue->rateMillis) continue;
        queue->lastMillis = millis;
        memset(&queue->next, 0, sizeof queue->next);
        queue->next.version = sizeof(ASensorEvent);
        queue->next.type = ASENSOR_TYPE_ACCELEROMETER;
        queue->next.timestamp = millis * 1000000LL;
        queue->next.acceleration.x = x;
        queue->next.acceleration.y = y;
        queue->next.acceleration.z = z;
        queue->hasNext = 1;
        return 1;
    }
    return 0;
}

ASensorManager* ASensorManager_getInstance(void) {
    return &manager;
}

ASensor const* ASensorManager_getDefaultSensor(ASensorManager* m, int type) {
    return type == ASENSOR_TYPE_ACCELEROMETER ? &accelerometer : NULL;
}

ASensorEventQueue* ASensorManager_createEventQueue(ASensorManager* m, ALooper* looper,
        int ident, ALooper_callbackFunc callback, void* data) {
    ASensorEventQueue* queue = calloc(1, sizeof(ASensorEventQueue));
    queue->looper = looper;
    queue->ident = ident;
    queue->data = data;
    queue->lastMillis = INT64_MIN / 2;
    looper->queue = queue;
    return queue;
}

int ASensorManager_destroyEventQueue(ASensorManager* m, ASensorEventQueue* queue) {
    pthread_mutex_lock(&lock);
    queue->looper->queue = NULL;
    if (queue->file != NULL) fclose(queue->file);
    free(queue);
    pthread_mutex_unlock(&lock);
    return 0;
}

int ASensorEventQueue_enableSensor(ASensorEventQueue* queue, ASensor const* sensor) {
    pthread_mutex_lock(&lock);
    queue->enabled = 1;
    pthread_mutex_unlock(&lock);
    return 0;
}

int ASensorEventQueue_disableSensor(ASensorEventQueue* queue, ASensor const* sensor) {
    pthread_mutex_lock(&lock);
    queue->enabled = 0;
    pthread_mutex_unlock(&lock);
    return 0;
}

int ASensorEventQueue_setEventRate(ASensorEventQueue* queue, ASensor const* sensor, int32_t usec) {
    pthread_mutex_lock(&lock);
    queue->rateMillis = usec / 1000;
    pthread_mutex_unlock(&lock);
    return 0;
}

ssize_t ASensorEventQueue_getEvents(ASensorEventQueue* queue, ASensorEvent* events, size_t count) {
    size_t n = 0;
    pthread_mutex_lock(&lock);
    while (n < count && readNext(queue)) {
        events[n++] = queue->next;
        queue->hasNext = 0;
    }
    pthread_mutex_unlock(&lock);
    return n;
}

ALooper* ALooper_prepare(int opts) {
    return &threadLooper;
}

/* Returns the queue's ident when a sample is ready, else waits timeoutMillis and times out. */
int ALooper_pollOnce(int timeoutMillis, int* outFd, int* outEvents, void** outData) {
    ASensorEventQueue* queue;
    pthread_mutex_lock(&lock);
    queue = threadLooper.queue;
    if (queue != NULL && readNext(queue)) {
        if (outData != NULL) *outData = queue->data;
        pthread_mutex_unlock(&lock);
        return queue->ident;
    }
    pthread_mutex_unlock(&lock);
    if (timeoutMillis > 0) usleep(timeoutMillis * 1000);
    return ALOOPER_POLL_TIMEOUT;
}
