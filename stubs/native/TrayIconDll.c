/*
 * Stand-in for the Windows library TrayIconDll behind lorlelin.nativeCode.TrayIconNative, on a
 * host without a Windows notification area; the build makes it libTrayIconDll.so with gcc. Not
 * the real library: there is no tray icon here, every call succeeds and does nothing, and the
 * tray is never reported dead.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_lorlelin_nativeCode_TrayIconNative_openLibrary(JNIEnv *env, jclass cls)
{
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_lorlelin_nativeCode_TrayIconNative_closeLibrary(JNIEnv *env, jclass cls)
{
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_lorlelin_nativeCode_TrayIconNative_getIsTrayDead(JNIEnv *env, jclass cls)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_lorlelin_nativeCode_TrayIconNative_setIsTrayDead(JNIEnv *env, jclass cls, jboolean dead)
{
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_lorlelin_nativeCode_TrayIconNative_addIcon(JNIEnv *env, jclass cls, jstring trayIconFilename)
{
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_lorlelin_nativeCode_TrayIconNative_removeIcon(JNIEnv *env, jclass cls)
{
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_lorlelin_nativeCode_TrayIconNative_insertMenuItem(JNIEnv *env, jclass cls, jstring text, jint index, jint resourceIndex)
{
}

JNIEXPORT void JNICALL Java_lorlelin_nativeCode_TrayIconNative_appendMenuItem(JNIEnv *env, jclass cls, jstring text, jint index)
{
}

JNIEXPORT void JNICALL Java_lorlelin_nativeCode_TrayIconNative_insertMenuSeparator(JNIEnv *env, jclass cls, jint index, jint resourceIndex)
{
}

JNIEXPORT void JNICALL Java_lorlelin_nativeCode_TrayIconNative_appendMenuSeparator(JNIEnv *env, jclass cls, jint index)
{
}

JNIEXPORT jint JNICALL Java_lorlelin_nativeCode_TrayIconNative_enableMenuItem(JNIEnv *env, jclass cls, jboolean on, jint index)
{
    return 0;
}

JNIEXPORT void JNICALL Java_lorlelin_nativeCode_TrayIconNative_removeAllMenuItems(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_lorlelin_nativeCode_TrayIconNative_setDoubleClickMenuItem(JNIEnv *env, jclass cls, jint index)
{
}

JNIEXPORT void JNICALL Java_lorlelin_nativeCode_TrayIconNative_setIsActive(JNIEnv *env, jclass cls, jboolean active)
{
}
