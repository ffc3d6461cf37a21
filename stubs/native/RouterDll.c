/*
 * Stand-in for the Windows library RouterDll behind lorlelin.nativeCode.AddressTranslator (the
 * packet-level address translation driver), on a host without that driver; the build makes it
 * libRouterDll.so with gcc. Not the real library: the driver never opens, no rule is added and
 * no translation starts, so NetworkAddressTranslator takes its way without the driver.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_lorlelin_nativeCode_AddressTranslator_open(JNIEnv *env, jclass cls)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_lorlelin_nativeCode_AddressTranslator_close(JNIEnv *env, jclass cls)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_lorlelin_nativeCode_AddressTranslator_startTranslator(JNIEnv *env, jclass cls)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_lorlelin_nativeCode_AddressTranslator_stopTranslator(JNIEnv *env, jclass cls)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_lorlelin_nativeCode_AddressTranslator_isTranslatorRunning(JNIEnv *env, jclass cls)
{
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_lorlelin_nativeCode_AddressTranslator_getAdaptorHashCode(JNIEnv *env, jclass cls)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_lorlelin_nativeCode_AddressTranslator_getAdaptorCount(JNIEnv *env, jclass cls)
{
    return 0;
}

JNIEXPORT jboolean JNICALL Java_lorlelin_nativeCode_AddressTranslator_addRemoteRedirect(JNIEnv *env, jclass cls, jint sourceAddress, jint targetAddress, jshort sourcePort, jshort targetPort, jint remoteAddress, jint remotePort)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_lorlelin_nativeCode_AddressTranslator_addLocalRedirect(JNIEnv *env, jclass cls, jint sourceAddress, jint targetAddress, jshort sourcePort, jshort targetPort)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_lorlelin_nativeCode_AddressTranslator_addSMBTranslations(JNIEnv *env, jclass cls)
{
    return JNI_FALSE;
}
