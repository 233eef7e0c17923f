/*
 * The stand-in for the mimcomm native connector library, which can't be had here.
 *
 * It implements the native methods of com.selnerio.jdbc.NativeConnection for the "tcp" protocol
 * with a plain POSIX socket; every other protocol is refused. The return conventions are those
 * NativeConnection documents: a handle greater than 0 from nativeOpen, a negative status on
 * failure, and from nativeRead -1 at end of stream and -2 when the timeout expired.
 * Built by `mvn package` (pom.xml, exec execution "mimcomm") into target/native/libmimcomm.so.
 */
#include <jni.h>

#include <errno.h>
#include <netdb.h>
#include <netinet/in.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <sys/types.h>
#include <unistd.h>

/* Statuses of nativeOpen. */
#define OPEN_UNSERVED_PROTOCOL -1
#define OPEN_BAD_ADDRESS       -2
#define OPEN_NO_CONNECTION     -3

/* Status of the other calls when the socket call fails. */
#define IO_FAILURE -3

/* A handle is the socket's descriptor plus one, so that it is always greater than 0. */
#define HANDLE_OF(fd) ((jlong)(fd) + 1)
#define FD_OF(handle) ((int)((handle) - 1))

/*
 * Connects to host:port for the "tcp" protocol. An empty host is the local host, as for a Java
 * socket. The database name and the start wait mean nothing to a plain socket.
 */
JNIEXPORT jlong JNICALL
Java_com_selnerio_jdbc_NativeConnection_nativeOpen(JNIEnv *env, jobject self, jstring protocol,
                                                   jstring host, jstring port, jstring database,
                                                   jint startWait)
{
    const char *proto = (*env)->GetStringUTFChars(env, protocol, NULL);
    int served = proto != NULL && strcmp(proto, "tcp") == 0;
    if (proto != NULL)
        (*env)->ReleaseStringUTFChars(env, protocol, proto);
    if (!served)
        return OPEN_UNSERVED_PROTOCOL;

    const char *node = (*env)->GetStringUTFChars(env, host, NULL);
    const char *service = (*env)->GetStringUTFChars(env, port, NULL);
    struct addrinfo hints, *found = NULL;
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    hints.ai_flags = AI_NUMERICSERV;
    int rc = getaddrinfo(node[0] == '\0' ? NULL : node, service, &hints, &found);
    (*env)->ReleaseStringUTFChars(env, host, node);
    (*env)->ReleaseStringUTFChars(env, port, service);
    if (rc != 0)
        return OPEN_BAD_ADDRESS;

    int fd = -1;
    for (struct addrinfo *a = found; a != NULL && fd < 0; a = a->ai_next) {
        fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
        if (fd >= 0 && connect(fd, a->ai_addr, a->ai_addrlen) != 0) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(found);
    return fd < 0 ? OPEN_NO_CONNECTION : HANDLE_OF(fd);
}

/* Reads at most length bytes (at least one unless the stream ended or the timeout expired). */
JNIEXPORT jint JNICALL
Java_com_selnerio_jdbc_NativeConnection_nativeRead(JNIEnv *env, jobject self, jlong handle,
                                                   jbyteArray buffer, jint offset, jint length)
{
    if (length <= 0)
        return 0;
    jbyte *bytes = malloc((size_t)length);
    if (bytes == NULL)
        return IO_FAILURE;
    ssize_t n;
    do {
        n = recv(FD_OF(handle), bytes, (size_t)length, 0);
    } while (n < 0 && errno == EINTR);
    if (n > 0)
        (*env)->SetByteArrayRegion(env, buffer, offset, (jsize)n, bytes);
    free(bytes);
    if (n == 0)
        return -1;
    if (n < 0)
        return errno == EAGAIN || errno == EWOULDBLOCK ? -2 : IO_FAILURE;
    return (jint)n;
}

/* Writes all length bytes; returns length. */
JNIEXPORT jint JNICALL
Java_com_selnerio_jdbc_NativeConnection_nativeWrite(JNIEnv *env, jobject self, jlong handle,
                                                    jbyteArray buffer, jint offset, jint length)
{
    if (length <= 0)
        return 0;
    jbyte *bytes = malloc((size_t)length);
    if (bytes == NULL)
        return IO_FAILURE;
    (*env)->GetByteArrayRegion(env, buffer, offset, length, bytes);
    jint done = 0;
    while (done < length) {
        /* MSG_NOSIGNAL: a peer that has gone gives EPIPE here rather than a signal to the JVM. */
        ssize_t n = send(FD_OF(handle), bytes + done, (size_t)(length - done), MSG_NOSIGNAL);
        if (n < 0 && errno == EINTR)
            continue;
        if (n < 0) {
            free(bytes);
            return IO_FAILURE;
        }
        done += (jint)n;
    }
    free(bytes);
    return done;
}

/*
 * nativeWrite hands every byte to the socket at once, as SocketConnection's unbuffered stream
 * does, so nothing is held back here; a handle whose socket is gone is still reported.
 */
JNIEXPORT jint JNICALL
Java_com_selnerio_jdbc_NativeConnection_nativeFlush(JNIEnv *env, jobject self, jlong handle)
{
    int type;
    socklen_t size = sizeof type;
    return getsockopt(FD_OF(handle), SOL_SOCKET, SO_TYPE, &type, &size) == 0 ? 0 : IO_FAILURE;
}

/* Sets the read timeout in milliseconds; 0 means none. */
JNIEXPORT jint JNICALL
Java_com_selnerio_jdbc_NativeConnection_nativeSetTimeout(JNIEnv *env, jobject self, jlong handle,
                                                         jint millis)
{
    struct timeval timeout;
    timeout.tv_sec = millis / 1000;
    timeout.tv_usec = (millis % 1000) * 1000;
    return setsockopt(FD_OF(handle), SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof timeout) == 0
        ? 0 : IO_FAILURE;
}

JNIEXPORT void JNICALL
Java_com_selnerio_jdbc_NativeConnection_nativeClose(JNIEnv *env, jobject self, jlong handle)
{
    close(FD_OF(handle));
}
