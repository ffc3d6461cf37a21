/* Stand-in for the NAS's Linux library PriritiaNativeUtils behind lorlelin.webTop.device.webDisk.device.PriritiaNASNativeUtils.
 * The build makes it libPriritiaNativeUtils.so with gcc. Not the real library, but it does the
 * same work on this host: the file system figures of a path (statvfs: block size, fragment size,
 * block count, available blocks, from which the Java side computes used and free bytes), a
 * command run to its end (its exit code; -1 when it cannot be started), and a file's permission
 * bits read (stat; -1 when the file cannot be read) and set (chmod; 0 on success, else errno).
 */
#include <errno.h>
#include <jni.h>
#include <spawn.h>
#include <stdlib.h>
#include <sys/stat.h>
#include <sys/statvfs.h>
#include <sys/wait.h>

extern char **environ;

JNIEXPORT jlongArray JNICALL Java_lorlelin_webTop_device_webDisk_device_PriritiaNASNativeUtils_getDiskInfo_1native(JNIEnv *env, jclass cls, jstring path)
{
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    struct statvfs status;
    int failed = statvfs(name, &status);
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (failed)
        return NULL;
    jlong figures[4] = { status.f_bsize, status.f_frsize, status.f_blocks, status.f_bavail };
    jlongArray result = (*env)->NewLongArray(env, 4);
    if (result != NULL)
        (*env)->SetLongArrayRegion(env, result, 0, 4, figures);
    return result;
}

JNIEXPORT jint JNICALL Java_lorlelin_webTop_device_webDisk_device_PriritiaNASNativeUtils_runtimeExec_1native(JNIEnv *env, jclass cls, jobjectArray command)
{
    jsize count = command == NULL ? 0 : (*env)->GetArrayLength(env, command);
    if (count == 0)
        return -1;
    char **arguments = calloc(count + 1, sizeof(char *));
    jstring *strings = calloc(count, sizeof(jstring));
    jsize i;
    for (i = 0; i < count; i++) {
        strings[i] = (jstring) (*env)->GetObjectArrayElement(env, command, i);
        arguments[i] = strings[i] == NULL ? "" : (char *) (*env)->GetStringUTFChars(env, strings[i], NULL);
    }
    pid_t child;
    int status = -1;
    if (posix_spawnp(&child, arguments[0], NULL, NULL, arguments, environ) == 0) {
        while (waitpid(child, &status, 0) < 0 && errno == EINTR)
            ;
        status = WIFEXITED(status) ? WEXITSTATUS(status) : -1;
    }
    for (i = 0; i < count; i++) {
        if (strings[i] != NULL) {
            (*env)->ReleaseStringUTFChars(env, strings[i], arguments[i]);
            (*env)->DeleteLocalRef(env, strings[i]);
        }
    }
    free(strings);
    free(arguments);
    return status;
}

JNIEXPORT jint JNICALL Java_lorlelin_webTop_device_webDisk_device_PriritiaNASNativeUtils_setFileAttribute_1native(JNIEnv *env, jclass cls, jstring fileName, jint attr)
{
    const char *name = (*env)->GetStringUTFChars(env, fileName, NULL);
    int result = chmod(name, (mode_t) attr) == 0 ? 0 : errno;
    (*env)->ReleaseStringUTFChars(env, fileName, name);
    return result;
}

JNIEXPORT jint JNICALL Java_lorlelin_webTop_device_webDisk_device_PriritiaNASNativeUtils_getFileAttribute_1native(JNIEnv *env, jclass cls, jstring fileName)
{
    const char *name = (*env)->GetStringUTFChars(env, fileName, NULL);
    struct stat status;
    int result = stat(name, &status) == 0 ? (int) (status.st_mode & 07777) : -1;
    (*env)->ReleaseStringUTFChars(env, fileName, name);
    return result;
}
