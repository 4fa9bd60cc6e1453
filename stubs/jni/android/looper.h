/*
 * Stand-in for the Android NDK's <android/looper.h>, with just the declarations that the app's
 * native library uses. On a phone the NDK provides it; here stubs/jni/accelerometer.c implements it.
 */
#ifndef ANDROID_LOOPER_H
#define ANDROID_LOOPER_H

typedef struct ALooper ALooper;

typedef int (*ALooper_callbackFunc)(int fd, int events, void* data);

enum {
    ALOOPER_PREPARE_ALLOW_NON_CALLBACKS = 1 << 0
};

enum {
    ALOOPER_POLL_WAKE = -1,
    ALOOPER_POLL_CALLBACK = -2,
    ALOOPER_POLL_TIMEOUT = -3,
    ALOOPER_POLL_ERROR = -4
};

ALooper* ALooper_prepare(int opts);

int ALooper_pollOnce(int timeoutMillis, int* outFd, int* outEvents, void** outData);

#endif
