/*
 * Stand-in for the Windows library WindowsUtil2005 behind lorlelin.nativeCode.WindowsUtil2005, on
 * a host that lacks it; the build makes it libWindowsUtil2005.so with gcc. Not the real library.
 * What the device service and the user application reach does real work:
 * - IPC channels between processes of this user: one Unix socket per channel name in
 *   /tmp/lorlelin/ipc-<uid>; a message is its length (4 bytes, big-endian) and the Java text in
 *   modified UTF-8. pipeDirection 0 is the router's listening end, 1 a client end: the client
 *   asks the router on the setup channel "PririTiaService" for a channel of its name, waits for
 *   the router's answer and connects to it, again whenever the router goes away. Messages read
 *   reach Java through WindowsUtil2005.ipcSendReceivedDataToAllListeners.
 * - the service's "ready for the client" flag: a lock on the file serviceReady of that folder,
 *   held by the process that set it, so it drops when that process ends.
 * - the user session id: always 1.
 * The rest answers "not available": no drive ids, no firewalls, no process, no window change.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/un.h>
#include <unistd.h>

#define SETUP_CHANNEL "PririTiaService"
#define MAX_CHANNELS 1024
#define MAX_PEERS 16

typedef struct {
    char name[100];
    int isServer;
    int isShutdown;
    int listenFd;
    int peers[MAX_PEERS];   /* connections: the router's clients, or a client's one router end */
    int peerCount;
    pthread_mutex_t lock;   /* guards peers and keeps messages whole */
} Channel;

static JavaVM *jvm;
static jclass utilClass;
static jmethodID deliverMethod;
static Channel channels[MAX_CHANNELS + 1];   /* a channel's handle is its index */
static int channelCount = 0;
static pthread_mutex_t tableLock = PTHREAD_MUTEX_INITIALIZER;
static int readyFd = -1;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    jvm = vm;
    return JNI_VERSION_1_4;
}

static Channel *channelOf(jlong handle)
{
    return (handle > 0 && handle <= channelCount) ? &channels[handle] : NULL;
}

static void ipcPath(char *out, size_t size, const char *name)
{
    snprintf(out, size, "/tmp/lorlelin/ipc-%d/%s", (int) getuid(), name);
}

static void makeFolder(void)
{
    char folder[64];
    mkdir("/tmp/lorlelin", 0777);
    ipcPath(folder, sizeof folder, "");
    mkdir(folder, 0700);
}

static int writeAll(int fd, const char *data, size_t length)
{
    while (length > 0) {
        ssize_t n = send(fd, data, length, MSG_NOSIGNAL);
        if (n < 0 && errno == EINTR)
            continue;
        if (n <= 0)
            return -1;
        data += n;
        length -= n;
    }
    return 0;
}

static int readAll(int fd, char *data, size_t length)
{
    while (length > 0) {
        ssize_t n = recv(fd, data, length, 0);
        if (n < 0 && errno == EINTR)
            continue;
        if (n <= 0)
            return -1;
        data += n;
        length -= n;
    }
    return 0;
}

static int sendMessage(int fd, const char *text, uint32_t length)
{
    char head[4] = { length >> 24, length >> 16, length >> 8, length };
    return (writeAll(fd, head, 4) || writeAll(fd, text, length)) ? -1 : 0;
}

/* The next message, NUL-terminated (free it), or NULL when the other end is gone. */
static char *readMessage(int fd)
{
    unsigned char head[4];
    if (readAll(fd, (char *) head, 4))
        return NULL;
    uint32_t length = ((uint32_t) head[0] << 24) | (head[1] << 16) | (head[2] << 8) | head[3];
    char *text = malloc((size_t) length + 1);
    if (text == NULL || readAll(fd, text, length)) {
        free(text);
        return NULL;
    }
    text[length] = 0;
    return text;
}

static void deliverAll(JNIEnv *env, jlong handle, int fd)
{
    char *text;
    while ((text = readMessage(fd)) != NULL) {
        jstring data = (*env)->NewStringUTF(env, text);
        free(text);
        if (data != NULL) {
            (*env)->CallStaticVoidMethod(env, utilClass, deliverMethod, handle, data);
            (*env)->DeleteLocalRef(env, data);
        }
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
        }
    }
}

static void addPeer(Channel *channel, int fd)
{
    pthread_mutex_lock(&channel->lock);
    if (channel->isShutdown || channel->peerCount == MAX_PEERS) {
        close(fd);
    } else {
        channel->peers[channel->peerCount++] = fd;
    }
    pthread_mutex_unlock(&channel->lock);
}

static void removePeer(Channel *channel, int fd)
{
    pthread_mutex_lock(&channel->lock);
    for (int i = 0; i < channel->peerCount; i++) {
        if (channel->peers[i] == fd) {
            channel->peers[i] = channel->peers[--channel->peerCount];
            close(fd);
            break;
        }
    }
    pthread_mutex_unlock(&channel->lock);
}

static void closePeers(Channel *channel)
{
    pthread_mutex_lock(&channel->lock);
    for (int i = 0; i < channel->peerCount; i++) {
        shutdown(channel->peers[i], SHUT_RDWR);
    }
    pthread_mutex_unlock(&channel->lock);
}

static int connectTo(const char *name)
{
    struct sockaddr_un address = { .sun_family = AF_UNIX };
    ipcPath(address.sun_path, sizeof address.sun_path, name);
    int fd = socket(AF_UNIX, SOCK_STREAM, 0);
    if (fd >= 0 && connect(fd, (struct sockaddr *) &address, sizeof address) == 0)
        return fd;
    if (fd >= 0)
        close(fd);
    return -1;
}

/* The client's side of the setup exchange: its connection to the router, or -1. */
static int askRouter(const char *name)
{
    char request[400], answer[160];
    int fd = -1, setup = connectTo(SETUP_CHANNEL);
    if (setup < 0)
        return -1;
    snprintf(request, sizeof request, "<PRIRITIA_IPC_MESSAGE><SOURCE_ID SOURCE_ID=\"%s\"/>"
             "<DESTINATION_ID DESTINATION_ID=\"" SETUP_CHANNEL "\"/>"
             "<ACTION ACTION=\"MayIConnectWithTheRouterPlease\"/></PRIRITIA_IPC_MESSAGE>", name);
    snprintf(answer, sizeof answer, "DESTINATION_ID=\"%s\"", name);
    struct timeval wait = { 10, 0 };
    setsockopt(setup, SOL_SOCKET, SO_RCVTIMEO, &wait, sizeof wait);
    if (sendMessage(setup, request, strlen(request)) == 0) {
        char *text;
        while (fd < 0 && (text = readMessage(setup)) != NULL) {
            if (strstr(text, "ACTION=\"YouMayNowConnect\"") != NULL && strstr(text, answer) != NULL)
                fd = connectTo(name);
            free(text);
        }
    }
    close(setup);
    return fd;
}

typedef struct {
    jlong handle;
    int fd;
} Connection;

static void *routerConnectionThread(void *argument)
{
    Connection connection = *(Connection *) argument;
    JNIEnv *env;
    free(argument);
    (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL);
    deliverAll(env, connection.handle, connection.fd);
    removePeer(&channels[connection.handle], connection.fd);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

static void startThread(void *(*run)(void *), void *argument)
{
    pthread_t thread;
    if (pthread_create(&thread, NULL, run, argument) == 0)
        pthread_detach(thread);
}

static void *acceptThread(void *argument)
{
    jlong handle = (jlong) (intptr_t) argument;
    Channel *channel = &channels[handle];
    for (;;) {
        int fd = accept(channel->listenFd, NULL, NULL);
        if (fd < 0 && (errno == EINTR || errno == ECONNABORTED))
            continue;
        if (fd < 0 || channel->isShutdown) {
            if (fd >= 0)
                close(fd);
            break;
        }
        addPeer(channel, fd);
        Connection *connection = malloc(sizeof *connection);
        connection->handle = handle;
        connection->fd = fd;
        startThread(routerConnectionThread, connection);
    }
    close(channel->listenFd);
    return NULL;
}

static void *clientThread(void *argument)
{
    jlong handle = (jlong) (intptr_t) argument;
    Channel *channel = &channels[handle];
    JNIEnv *env;
    (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL);
    while (!channel->isShutdown) {
        int fd = askRouter(channel->name);
        if (fd < 0) {
            usleep(500000);
            continue;
        }
        addPeer(channel, fd);
        deliverAll(env, handle, fd);
        removePeer(channel, fd);
    }
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

JNIEXPORT jlong JNICALL Java_lorlelin_nativeCode_WindowsUtil2005_ipcChannelCreateNew(JNIEnv *env, jclass cls, jstring pipeName, jint pipeDirection)
{
    pthread_mutex_lock(&tableLock);
    if (utilClass == NULL) {
        utilClass = (*env)->NewGlobalRef(env, cls);
        deliverMethod = (*env)->GetStaticMethodID(env, cls, "ipcSendReceivedDataToAllListeners", "(JLjava/lang/String;)V");
    }
    if (channelCount == MAX_CHANNELS || pipeName == NULL) {
        pthread_mutex_unlock(&tableLock);
        return -1;
    }
    jlong handle = ++channelCount;
    pthread_mutex_unlock(&tableLock);

    Channel *channel = &channels[handle];
    const char *name = (*env)->GetStringUTFChars(env, pipeName, NULL);
    snprintf(channel->name, sizeof channel->name, "%s", name);
    (*env)->ReleaseStringUTFChars(env, pipeName, name);
    pthread_mutex_init(&channel->lock, NULL);
    channel->isServer = (pipeDirection == 0);
    makeFolder();
    if (!channel->isServer) {
        startThread(clientThread, (void *) (intptr_t) handle);
        return handle;
    }
    struct sockaddr_un address = { .sun_family = AF_UNIX };
    ipcPath(address.sun_path, sizeof address.sun_path, channel->name);
    unlink(address.sun_path);
    channel->listenFd = socket(AF_UNIX, SOCK_STREAM, 0);
    if (channel->listenFd < 0 || bind(channel->listenFd, (struct sockaddr *) &address, sizeof address)
            || listen(channel->listenFd, 16)) {
        fprintf(stderr, "WindowsUtil2005: cannot listen on %s: %s\n", address.sun_path, strerror(errno));
        channel->isShutdown = 1;
        return handle;
    }
    startThread(acceptThread, (void *) (intptr_t) handle);
    return handle;
}

JNIEXPORT jlong JNICALL Java_lorlelin_nativeCode_WindowsUtil2005_ipcChannelPostData(JNIEnv *env, jclass cls, jlong handle, jstring data)
{
    Channel *channel = channelOf(handle);
    if (channel == NULL || data == NULL)
        return 0;
    const char *text = (*env)->GetStringUTFChars(env, data, NULL);
    jsize length = (*env)->GetStringUTFLength(env, data);
    int sent = 0;
    pthread_mutex_lock(&channel->lock);
    for (int i = 0; i < channel->peerCount; i++) {
        if (sendMessage(channel->peers[i], text, length) == 0)
            sent++;
    }
    pthread_mutex_unlock(&channel->lock);
    (*env)->ReleaseStringUTFChars(env, data, text);
    return sent > 0 ? length : 0;
}

JNIEXPORT jboolean JNICALL Java_lorlelin_nativeCode_WindowsUtil2005_ipcChannelReadyToTalk(JNIEnv *env, jclass cls, jlong handle)
{
    Channel *channel = channelOf(handle);
    return channel != NULL && !channel->isShutdown && channel->peerCount > 0;
}

JNIEXPORT jstring JNICALL Java_lorlelin_nativeCode_WindowsUtil2005_ipcChannelGetID(JNIEnv *env, jclass cls, jlong handle)
{
    Channel *channel = channelOf(handle);
    return (*env)->NewStringUTF(env, channel != NULL ? channel->name : "");
}

JNIEXPORT jboolean JNICALL Java_lorlelin_nativeCode_WindowsUtil2005_ipcChannelCloseExisting(JNIEnv *env, jclass cls, jlong handle)
{
    Channel *channel = channelOf(handle);
    if (channel == NULL)
        return JNI_FALSE;
    closePeers(channel);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_lorlelin_nativeCode_WindowsUtil2005_ipcChannelDisconnectAndRebuild(JNIEnv *env, jclass cls, jlong handle)
{
    return Java_lorlelin_nativeCode_WindowsUtil2005_ipcChannelCloseExisting(env, cls, handle);
}

JNIEXPORT jboolean JNICALL Java_lorlelin_nativeCode_WindowsUtil2005_ipcChannelShutdown(JNIEnv *env, jclass cls, jlong handle)
{
    Channel *channel = channelOf(handle);
    if (channel == NULL)
        return JNI_FALSE;
    channel->isShutdown = 1;
    if (channel->isServer) {
        char path[108];
        ipcPath(path, sizeof path, channel->name);
        unlink(path);
        shutdown(channel->listenFd, SHUT_RDWR);
    }
    closePeers(channel);
    return JNI_TRUE;
}

static void flagPath(char *out, size_t size)
{
    makeFolder();
    ipcPath(out, size, "serviceReady");
}

JNIEXPORT jboolean JNICALL Java_lorlelin_nativeCode_WindowsUtil2005_getServiceReadyForClientToStart(JNIEnv *env, jclass cls)
{
    char path[108];
    struct flock lock = { .l_type = F_WRLCK, .l_whence = SEEK_SET };
    pthread_mutex_lock(&tableLock);
    int isReady = (readyFd >= 0);
    if (!isReady) {
        flagPath(path, sizeof path);
        int fd = open(path, O_RDWR | O_CREAT, 0600);
        isReady = fd >= 0 && fcntl(fd, F_GETLK, &lock) == 0 && lock.l_type != F_UNLCK;
        if (fd >= 0)
            close(fd);
    }
    pthread_mutex_unlock(&tableLock);
    return isReady ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_lorlelin_nativeCode_WindowsUtil2005_setServiceReadyForClientToStart(JNIEnv *env, jclass cls, jboolean readyFlag)
{
    char path[108];
    struct flock lock = { .l_type = F_WRLCK, .l_whence = SEEK_SET };
    jboolean done = JNI_TRUE;
    pthread_mutex_lock(&tableLock);
    if (readyFlag && readyFd < 0) {
        flagPath(path, sizeof path);
        readyFd = open(path, O_RDWR | O_CREAT, 0600);
        if (readyFd >= 0 && fcntl(readyFd, F_SETLK, &lock) != 0) {
            close(readyFd);
            readyFd = -1;
        }
        done = readyFd >= 0;
    } else if (!readyFlag && readyFd >= 0) {
        close(readyFd);
        readyFd = -1;
    }
    pthread_mutex_unlock(&tableLock);
    return done;
}

JNIEXPORT jint JNICALL Java_lorlelin_nativeCode_WindowsUtil2005_getUserSessionID(JNIEnv *env, jclass cls)
{
    return 1;
}

JNIEXPORT jint JNICALL Java_lorlelin_nativeCode_WindowsUtil2005_getActiveSessionId(JNIEnv *env, jclass cls)
{
    return 1;
}

JNIEXPORT jint JNICALL Java_lorlelin_nativeCode_WindowsUtil2005_createProcess(JNIEnv *env, jclass cls, jstring envBlock, jstring command)
{
    return 0;
}

JNIEXPORT jboolean JNICALL Java_lorlelin_nativeCode_WindowsUtil2005_setWindowAlwaysOnTop(JNIEnv *env, jclass cls, jstring title, jboolean alwaysOnTop)
{
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_lorlelin_nativeCode_WindowsUtil2005_getWindowStationNumber(JNIEnv *env, jclass cls)
{
    return 0;
}

JNIEXPORT jstring JNICALL Java_lorlelin_nativeCode_WindowsUtil2005_getDriveVId(JNIEnv *env, jclass cls, jchar driveLetter)
{
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_lorlelin_nativeCode_WindowsUtil2005_getDrivePId(JNIEnv *env, jclass cls, jchar driveLetter)
{
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_lorlelin_nativeCode_WindowsUtil2005_getAllFirewallsRunningOnThisSystem(JNIEnv *env, jclass cls, jobjectArray info)
{
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_lorlelin_nativeCode_WindowsUtil2005_getAllKnown3rdPartyFirewallsInstalledOnThisSystem(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jboolean JNICALL Java_lorlelin_nativeCode_WindowsUtil2005_createAndSelectNewPowerSettingWithoutStandby(JNIEnv *env, jclass cls)
{
    return JNI_FALSE;
}
