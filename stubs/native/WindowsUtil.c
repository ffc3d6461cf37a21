/*
 * Stand-in for the Windows library WindowsUtil behind lorlelin.nativeCode.WindowsUtil, on a host
 * without drive letters; the build makes it libWindowsUtil.so with gcc. Not the real library.
 * The computer's name is the host name. A drive letter X is a fixed drive when the working
 * folder holds a folder named "X:" (the relative path under which a drive "X:" is served here),
 * so the registration wizard offers those folders as this computer's drives. The current
 * directory is set for real. Mapping and mounting network drives fail, so the callers take
 * their way without a drive letter; the rest answers "not available" (no disk sizes, no
 * firewall, no shared connection, no window change).
 */
#include <jni.h>
#include <stdio.h>
#include <sys/stat.h>
#include <unistd.h>

JNIEXPORT jboolean JNICALL Java_lorlelin_nativeCode_WindowsUtil_isDriveFixed(JNIEnv *env, jclass cls, jchar driveLetter)
{
    char path[3] = { (char) driveLetter, ':', 0 };
    struct stat status;
    return (driveLetter < 128 && stat(path, &status) == 0 && S_ISDIR(status.st_mode)) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_lorlelin_nativeCode_WindowsUtil_getComputerName(JNIEnv *env, jclass cls)
{
    char name[256] = "";
    gethostname(name, sizeof name - 1);
    return (*env)->NewStringUTF(env, name);
}

JNIEXPORT void JNICALL Java_lorlelin_nativeCode_WindowsUtil_setCurrentDir(JNIEnv *env, jclass cls, jstring dir)
{
    const char *path = (*env)->GetStringUTFChars(env, dir, NULL);
    if (chdir(path) != 0)
        perror(path);
    (*env)->ReleaseStringUTFChars(env, dir, path);
}

JNIEXPORT jboolean JNICALL Java_lorlelin_nativeCode_WindowsUtil_isDriveUsed(JNIEnv *env, jclass cls, jchar driveLetter)
{
    return JNI_FALSE;
}

JNIEXPORT jlong JNICALL Java_lorlelin_nativeCode_WindowsUtil_getFreeDiskSize(JNIEnv *env, jclass cls, jchar driveLetter)
{
    return 0;
}

JNIEXPORT jlong JNICALL Java_lorlelin_nativeCode_WindowsUtil_getTotalDiskSize(JNIEnv *env, jclass cls, jchar driveLetter)
{
    return 0;
}

JNIEXPORT jboolean JNICALL Java_lorlelin_nativeCode_WindowsUtil_mapWindowsDriveAndRetry(JNIEnv *env, jclass cls, jchar driveLetter, jstring smbPath, jobject cancelable)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_lorlelin_nativeCode_WindowsUtil_unmapWindowsDrive(JNIEnv *env, jclass cls, jchar driveLetter)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_lorlelin_nativeCode_WindowsUtil_unmountDrive(JNIEnv *env, jclass cls, jchar driveLetter)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_lorlelin_nativeCode_WindowsUtil_unmountDriveByName(JNIEnv *env, jclass cls, jstring networkName)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_lorlelin_nativeCode_WindowsUtil_mountAuthenticatedDrive(JNIEnv *env, jclass cls, jchar driveLetter, jstring networkName, jstring username, jstring password)
{
    return JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_lorlelin_nativeCode_WindowsUtil_getWorkgroupName(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL Java_lorlelin_nativeCode_WindowsUtil_setAlwaysOnTop(JNIEnv *env, jclass cls, jobject window, jstring libraryPath, jboolean alwaysOnTop)
{
}

JNIEXPORT jboolean JNICALL Java_lorlelin_nativeCode_WindowsUtil_isActiveWindowOnOtherDesktop(JNIEnv *env, jclass cls)
{
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_lorlelin_nativeCode_WindowsUtil_isICSBeingUsedOnAnyPortJava(JNIEnv *env, jclass cls)
{
    return 0;
}

JNIEXPORT jboolean JNICALL Java_lorlelin_nativeCode_WindowsUtil_userHasFirewallEnabled(JNIEnv *env, jclass cls)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_lorlelin_nativeCode_WindowsUtil_lorlelinPortExists(JNIEnv *env, jclass cls)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_lorlelin_nativeCode_WindowsUtil_lorlelinPortOpen(JNIEnv *env, jclass cls)
{
    return JNI_FALSE;
}
