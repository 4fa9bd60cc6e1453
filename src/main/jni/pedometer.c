/*
 * libPedometer: reads the accelerometer through the NDK sensor API on a thread of its own and
 * hands each sample to util.PedometerListener (checkWalk in saving mode, else
 * dispatchAccelerometerData). After a still stretch it can put the sensor to sleep and asks the
 * listener to wake it later.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>

#include <android/sensor.h>
#include <android/looper.h>

#define LOOPER_ID 1
#define NORMAL_RATE_US 20000
#define SAVING_RATE_US 66667
/* The phone counts as moving for this long after the magnitude left its running average. */
#define ACTIVE_MILLIS 2000
/* A still stretch this long puts the sensor to sleep, when sleep is on. */
#define STILL_MILLIS 10000
#define AVERAGE_WEIGHT 0.02f

static JavaVM* vm;
static jobject listener;
static jmethodID checkWalk, dispatchData, notifySleep, notifyRelease;

static pthread_t thread;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static volatile int running;

static ASensorManager* manager;
static const ASensor* accelerometer;
static ASensorEventQueue* queue;

static int savingMode, sensitivity, sleepSensor, sleepMax, sleeping;
/* Set when sampling (re)starts: the next sample seeds the average and the times. */
static int fresh;
static float average;
static int64_t lastTime, lastMove;

/* Enables the sensor at the rate of the mode. Called with lock held. */
static void enableSensor(void) {
    ASensorEventQueue_enableSensor(queue, accelerometer);
    ASensorEventQueue_setEventRate(queue, accelerometer, savingMode ? SAVING_RATE_US : NORMAL_RATE_US);
    fresh = 1;
}

static void handleEvent(JNIEnv* env, const ASensorEvent* event) {
    float x = event->acceleration.x, y = event->acceleration.y, z = event->acceleration.z;
    float magnitude = sqrtf(x * x + y * y + z * z);
    int64_t time = event->timestamp / 1000000;
    int64_t backTime;
    int saving, active, sleepNow;
    float powerAverage;

    pthread_mutex_lock(&lock);
    if (sleeping) {
        pthread_mutex_unlock(&lock);
        return;
    }
    if (fresh) {
        fresh = 0;
        average = magnitude;
        lastTime = lastMove = time;
    }
    average += (magnitude - average) * AVERAGE_WEIGHT;
    if (fabsf(magnitude - average) > 0.2f + (100 - sensitivity) * 0.01f) {
        lastMove = time;
    }
    active = time - lastMove < ACTIVE_MILLIS;
    sleepNow = sleepSensor && time - lastMove >= STILL_MILLIS;
    if (sleepNow) {
        ASensorEventQueue_disableSensor(queue, accelerometer);
        sleeping = 1;
    }
    saving = savingMode;
    powerAverage = average;
    backTime = lastTime;
    lastTime = time;
    pthread_mutex_unlock(&lock);

    if (sleepNow) {
        (*env)->CallVoidMethod(env, listener, notifySleep, (jlong) sleepMax * 1000);
    } else if (saving) {
        (*env)->CallBooleanMethod(env, listener, checkWalk, x, y, z, (jlong) time);
    } else {
        (*env)->CallVoidMethod(env, listener, dispatchData, (jboolean) active, powerAverage,
                (jlong) time, (jlong) backTime, (jlong) (time - backTime), (jint) event->type, x, y, z);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
    }
}

static void* sensorLoop(void* arg) {
    JNIEnv* env;
    ASensorEvent events[16];
    ssize_t count, i;
    ALooper* looper = ALooper_prepare(ALOOPER_PREPARE_ALLOW_NON_CALLBACKS);

    (*vm)->AttachCurrentThread(vm, (void**) &env, NULL);
    pthread_mutex_lock(&lock);
    queue = ASensorManager_createEventQueue(manager, looper, LOOPER_ID, NULL, NULL);
    enableSensor();
    pthread_mutex_unlock(&lock);

    while (running) {
        if (ALooper_pollOnce(100, NULL, NULL, NULL) != LOOPER_ID) continue;
        while (running && (count = ASensorEventQueue_getEvents(queue, events, 16)) > 0) {
            for (i = 0; i < count; i++) {
                handleEvent(env, &events[i]);
            }
        }
    }

    pthread_mutex_lock(&lock);
    ASensorEventQueue_disableSensor(queue, accelerometer);
    ASensorManager_destroyEventQueue(manager, queue);
    queue = NULL;
    pthread_mutex_unlock(&lock);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_lorsaria_tau_pedometer_util_PedometerListener_nativeDestroySensor(
        JNIEnv* env, jobject thiz) {
    if (!running) {
        return 0;
    }
    running = 0;
    pthread_join(thread, NULL);
    (*env)->DeleteGlobalRef(env, listener);
    listener = NULL;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_lorsaria_tau_pedometer_util_PedometerListener_nativeInitSensor(
        JNIEnv* env, jobject thiz, jboolean mode, jint newSensitivity, jboolean useSleepSensor, jint newSleepMax) {
    jclass cls = (*env)->GetObjectClass(env, thiz);

    /* A sensor that still runs is stopped first. */
    Java_com_lorsaria_tau_pedometer_util_PedometerListener_nativeDestroySensor(env, thiz);
    manager = ASensorManager_getInstance();
    accelerometer = ASensorManager_getDefaultSensor(manager, ASENSOR_TYPE_ACCELEROMETER);
    if (accelerometer == NULL) {
        return -1;
    }
    (*env)->GetJavaVM(env, &vm);
    listener = (*env)->NewGlobalRef(env, thiz);
    checkWalk = (*env)->GetMethodID(env, cls, "checkWalk", "(FFFJ)Z");
    dispatchData = (*env)->GetMethodID(env, cls, "dispatchAccelerometerData", "(ZFJJJIFFF)V");
    notifySleep = (*env)->GetMethodID(env, cls, "notifySleepSensor", "(J)V");
    notifyRelease = (*env)->GetMethodID(env, cls, "notifyReleaseWakeLock", "()V");

    savingMode = mode;
    sensitivity = newSensitivity;
    sleepSensor = useSleepSensor;
    sleepMax = newSleepMax;
    sleeping = 0;
    running = 1;
    pthread_create(&thread, NULL, sensorLoop, NULL);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_lorsaria_tau_pedometer_util_PedometerListener_nativeReRegisterSensor(
        JNIEnv* env, jobject thiz) {
    pthread_mutex_lock(&lock);
    if (queue != NULL && !sleeping) {
        ASensorEventQueue_disableSensor(queue, accelerometer);
        enableSensor();
    }
    pthread_mutex_unlock(&lock);
    (*env)->CallVoidMethod(env, thiz, notifyRelease);
    return 0;
}

JNIEXPORT void JNICALL Java_com_lorsaria_tau_pedometer_util_PedometerListener_nativeChangeSavingMode(
        JNIEnv* env, jobject thiz, jboolean mode) {
    pthread_mutex_lock(&lock);
    savingMode = mode;
    if (queue != NULL && !sleeping) {
        ASensorEventQueue_setEventRate(queue, accelerometer, savingMode ? SAVING_RATE_US : NORMAL_RATE_US);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_lorsaria_tau_pedometer_util_PedometerListener_nativeChangeSensitivity(
        JNIEnv* env, jobject thiz, jint newSensitivity) {
    pthread_mutex_lock(&lock);
    sensitivity = newSensitivity;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_lorsaria_tau_pedometer_util_PedometerListener_nativeChangeSleepValue(
        JNIEnv* env, jobject thiz, jboolean useSleepSensor, jint newSleepMax) {
    pthread_mutex_lock(&lock);
    sleepSensor = useSleepSensor;
    sleepMax = newSleepMax;
    pthread_mutex_unlock(&lock);
}

/* Wakes the sensor when it sleeps. */
static void wake(void) {
    pthread_mutex_lock(&lock);
    if (queue != NULL && sleeping) {
        sleeping = 0;
        enableSensor();
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_lorsaria_tau_pedometer_util_PedometerListener_nativeScreenOn(
        JNIEnv* env, jobject thiz) {
    wake();
}

JNIEXPORT void JNICALL Java_com_lorsaria_tau_pedometer_util_PedometerListener_nativeFinishSleep(
        JNIEnv* env, jobject thiz) {
    wake();
}
