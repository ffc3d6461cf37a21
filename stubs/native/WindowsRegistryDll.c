/*
 * Stand-in for the Windows library WindowsRegistryDll behind lorlelin.nativeCode.WindowsRegistryNative,
 * on a host without a Windows registry; the build makes it libWindowsRegistryDll.so with gcc. Not
 * the real library: the current-user and local-machine values live in the plain file
 * WindowsRegistry.txt of the working folder, one value a line,
 *     HKEY_CURRENT_USER\<key>\<name>=<value>   or   HKEY_LOCAL_MACHINE\<key>\<name>=<value>
 * with keys and names matched without regard to case, as the registry does. The current user's
 * name is the login name of this process.
 */
#include <jni.h>
#include <pwd.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <unistd.h>

#define REGISTRY_FILE "WindowsRegistry.txt"

/* "<hive>\<key>\<name>", the key without trailing backslashes; free() it. */
static char *valuePath(JNIEnv *env, const char *hive, jstring keyPath, jstring valueName)
{
    const char *key = (*env)->GetStringUTFChars(env, keyPath, NULL);
    const char *name = (*env)->GetStringUTFChars(env, valueName, NULL);
    size_t keyLength = strlen(key);
    while (keyLength > 0 && key[keyLength - 1] == '\\')
        keyLength--;
    size_t size = strlen(hive) + keyLength + strlen(name) + 3;
    char *path = malloc(size);
    snprintf(path, size, "%s\\%.*s\\%s", hive, (int) keyLength, key, name);
    (*env)->ReleaseStringUTFChars(env, keyPath, key);
    (*env)->ReleaseStringUTFChars(env, valueName, name);
    return path;
}

/* The value's text after "path=" in line, or NULL when line holds another value. */
static char *valueOf(char *line, const char *path)
{
    size_t length = strlen(path);
    if (strncasecmp(line, path, length) != 0 || line[length] != '=')
        return NULL;
    line[strcspn(line, "\r\n")] = 0;
    return line + length + 1;
}

/* The stored value (free() it), or NULL. */
static char *readValue(const char *path)
{
    FILE *file = fopen(REGISTRY_FILE, "r");
    char *line = NULL, *value = NULL, *found = NULL;
    size_t size = 0;
    while (file != NULL && found == NULL && getline(&line, &size, file) >= 0) {
        if ((value = valueOf(line, path)) != NULL)
            found = strdup(value);
    }
    free(line);
    if (file != NULL)
        fclose(file);
    return found;
}

static jboolean writeValue(const char *path, const char *value)
{
    FILE *file = fopen(REGISTRY_FILE, "r");
    FILE *written = fopen(REGISTRY_FILE ".new", "w");
    char *line = NULL;
    size_t size = 0;
    int isReplaced = 0;
    if (written == NULL) {
        if (file != NULL)
            fclose(file);
        return JNI_FALSE;
    }
    while (file != NULL && getline(&line, &size, file) >= 0) {
        char copy[strlen(line) + 1];
        if (valueOf(strcpy(copy, line), path) == NULL) {
            fputs(line, written);
        } else if (!isReplaced) {
            fprintf(written, "%s=%s\n", path, value);
            isReplaced = 1;
        }
    }
    if (!isReplaced)
        fprintf(written, "%s=%s\n", path, value);
    free(line);
    if (file != NULL)
        fclose(file);
    return (fclose(written) == 0 && rename(REGISTRY_FILE ".new", REGISTRY_FILE) == 0) ? JNI_TRUE : JNI_FALSE;
}

static jstring getString(JNIEnv *env, const char *hive, jstring keyPath, jstring valueName, jstring defaultValue)
{
    char *path = valuePath(env, hive, keyPath, valueName);
    char *value = readValue(path);
    jstring result = value != NULL ? (*env)->NewStringUTF(env, value) : defaultValue;
    free(value);
    free(path);
    return result;
}

static jboolean setString(JNIEnv *env, const char *hive, jstring keyPath, jstring valueName, jstring value)
{
    char *path = valuePath(env, hive, keyPath, valueName);
    const char *text = (*env)->GetStringUTFChars(env, value, NULL);
    jboolean done = writeValue(path, text);
    (*env)->ReleaseStringUTFChars(env, value, text);
    free(path);
    return done;
}

JNIEXPORT jstring JNICALL Java_lorlelin_nativeCode_WindowsRegistryNative_getRegistryString(JNIEnv *env, jclass cls, jstring keyPath, jstring valueName, jstring defaultValue)
{
    return getString(env, "HKEY_CURRENT_USER", keyPath, valueName, defaultValue);
}

JNIEXPORT jboolean JNICALL Java_lorlelin_nativeCode_WindowsRegistryNative_setRegistryString(JNIEnv *env, jclass cls, jstring keyPath, jstring valueName, jstring value)
{
    return setString(env, "HKEY_CURRENT_USER", keyPath, valueName, value);
}

JNIEXPORT jint JNICALL Java_lorlelin_nativeCode_WindowsRegistryNative_getRegistryInt(JNIEnv *env, jclass cls, jstring keyPath, jstring valueName, jint defaultValue)
{
    char *path = valuePath(env, "HKEY_CURRENT_USER", keyPath, valueName);
    char *value = readValue(path), *end = NULL;
    long number = value != NULL ? strtol(value, &end, 0) : 0;
    jint result = (value != NULL && end != value && *end == 0) ? (jint) number : defaultValue;
    free(value);
    free(path);
    return result;
}

JNIEXPORT jstring JNICALL Java_lorlelin_nativeCode_WindowsRegistryNative_getRegistryStringMachine(JNIEnv *env, jclass cls, jstring keyPath, jstring valueName, jstring defaultValue)
{
    return getString(env, "HKEY_LOCAL_MACHINE", keyPath, valueName, defaultValue);
}

JNIEXPORT jboolean JNICALL Java_lorlelin_nativeCode_WindowsRegistryNative_setRegistryStringMachine(JNIEnv *env, jclass cls, jstring keyPath, jstring valueName, jstring value)
{
    return setString(env, "HKEY_LOCAL_MACHINE", keyPath, valueName, value);
}

JNIEXPORT jstring JNICALL Java_lorlelin_nativeCode_WindowsRegistryNative_getCurrentWindowsUsername(JNIEnv *env, jclass cls, jstring defaultValue)
{
    struct passwd *user = getpwuid(getuid());
    return user != NULL ? (*env)->NewStringUTF(env, user->pw_name) : defaultValue;
}
