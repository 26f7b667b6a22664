/*
 * libCydeviaCastNative: the broadcaster behind the natives of CydeviaCastService. It serves the
 * JPEG frames that the service enqueues to viewers (the HUD) on CAST_PORT, on all addresses:
 * - TCP: every frame as a 4-byte big-endian length, then the JPEG bytes.
 * - HTTP: to a viewer's request, an MJPEG stream (multipart/x-mixed-replace), one part per frame.
 * - UDP: a viewer registers by sending any datagram to the port; each frame goes to it as one
 *   datagram, and a frame too big for one is skipped.
 * One sender thread accepts viewers and sends at most fps frames a second; a frame enqueued before
 * the previous one went out replaces it. A viewer that cannot take a frame within the timeout is
 * dropped.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>
#ifdef __ANDROID__
#include <android/log.h>
#endif

#define CAST_PORT 8090
#define MAX_VIEWERS 8
#define MAX_DATAGRAM 65507
#define IDLE_WAIT_MS 20
#define BOUNDARY "cydeviacastframe"

/* CydeviaCastService.KIVICCAST_OVER_HTTP, _TCP and _UDP */
enum { OVER_HTTP = 0, OVER_TCP = 1, OVER_UDP = 2 };
static const char *const TYPE_NAMES[] = { "HTTP", "TCP", "UDP" };

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t frame_ready = PTHREAD_COND_INITIALIZER;
static pthread_t sender;
static int running;
static int server_fd = -1;
static int stream_type;
static int frame_interval_ms;
static int timeout_seconds;
static unsigned char *frame;
static size_t frame_size, frame_capacity;
static int frame_pending;
static char tag[64] = "CydeviaCastNative";

/* Viewers: a connected socket each over TCP and HTTP, an address each over UDP. */
static int viewer_fds[MAX_VIEWERS];
static struct sockaddr_in viewer_addresses[MAX_VIEWERS];
static int viewer_count;

static void log_line(const char *format, ...) {
    va_list args;
    va_start(args, format);
#ifdef __ANDROID__
    __android_log_vprint(ANDROID_LOG_INFO, tag, format, args);
#else
    fprintf(stderr, "%s: ", tag);
    vfprintf(stderr, format, args);
    fputc('\n', stderr);
#endif
    va_end(args);
}

static long long now_ms(void) {
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    return now.tv_sec * 1000LL + now.tv_nsec / 1000000;
}

/* Waits on frame_ready, with lock held, for at most milliseconds. */
static void wait_for_frame(long long milliseconds) {
    struct timespec deadline;
    clock_gettime(CLOCK_REALTIME, &deadline);
    deadline.tv_sec += milliseconds / 1000;
    deadline.tv_nsec += (milliseconds % 1000) * 1000000;
    if (deadline.tv_nsec >= 1000000000) {
        deadline.tv_sec++;
        deadline.tv_nsec -= 1000000000;
    }
    pthread_cond_timedwait(&frame_ready, &lock, &deadline);
}

static int send_all(int fd, const void *data, size_t size) {
    const unsigned char *next = data;
    while (size > 0) {
        ssize_t sent = send(fd, next, size, MSG_NOSIGNAL);
        if (sent <= 0) {
            return -1;
        }
        next += sent;
        size -= sent;
    }
    return 0;
}

static void drop_viewer(int index) {
    if (stream_type != OVER_UDP) {
        close(viewer_fds[index]);
    }
    viewer_count--;
    viewer_fds[index] = viewer_fds[viewer_count];
    viewer_addresses[index] = viewer_addresses[viewer_count];
    log_line("viewer dropped, %d left", viewer_count);
}

/* Over HTTP a viewer is served once its request has come in. */
static int answer_http_request(int fd) {
    static const char HEADER[] = "HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=" BOUNDARY
                                 "\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n";
    char request[2048];
    size_t length = 0;
    request[0] = '\0';
    while (strstr(request, "\r\n\r\n") == NULL) {
        ssize_t received = recv(fd, request + length, sizeof request - 1 - length, 0);
        if (received <= 0) {
            return -1;
        }
        length += received;
        request[length] = '\0';
        if (length == sizeof request - 1) {
            break;
        }
    }
    return send_all(fd, HEADER, sizeof HEADER - 1);
}

static void accept_viewers(void) {
    struct timeval timeout = { timeout_seconds, 0 };
    int fd;
    while ((fd = accept(server_fd, NULL, NULL)) >= 0) {
        fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) & ~O_NONBLOCK);
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &timeout, sizeof timeout);
        setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof timeout);
        if (viewer_count == MAX_VIEWERS || (stream_type == OVER_HTTP && answer_http_request(fd) != 0)) {
            close(fd);
            continue;
        }
        viewer_fds[viewer_count++] = fd;
        log_line("viewer joined over %s, %d in all", TYPE_NAMES[stream_type], viewer_count);
    }
}

static void register_viewers(void) {
    char datagram[64];
    struct sockaddr_in address;
    socklen_t address_length = sizeof address;
    while (recvfrom(server_fd, datagram, sizeof datagram, MSG_DONTWAIT, (struct sockaddr *) &address, &address_length) >= 0) {
        int known = 0;
        for (int i = 0; i < viewer_count; i++) {
            known |= viewer_addresses[i].sin_addr.s_addr == address.sin_addr.s_addr && viewer_addresses[i].sin_port == address.sin_port;
        }
        if (!known && viewer_count < MAX_VIEWERS) {
            viewer_addresses[viewer_count++] = address;
            log_line("viewer joined over UDP, %d in all", viewer_count);
        }
        address_length = sizeof address;
    }
}

static int send_frame_to(int index, const unsigned char *data, size_t size) {
    int fd = viewer_fds[index];
    if (stream_type == OVER_UDP) {
        sendto(server_fd, data, size, 0, (struct sockaddr *) &viewer_addresses[index], sizeof viewer_addresses[index]);
        return 0;
    }
    if (stream_type == OVER_TCP) {
        unsigned char length[4] = { size >> 24, size >> 16, size >> 8, size };
        return send_all(fd, length, sizeof length) || send_all(fd, data, size);
    }
    char part[128];
    int part_length = snprintf(part, sizeof part, "--" BOUNDARY "\r\nContent-Type: image/jpeg\r\nContent-Length: %zu\r\n\r\n", size);
    return send_all(fd, part, part_length) || send_all(fd, data, size) || send_all(fd, "\r\n", 2);
}

static void *send_frames(void *unused) {
    unsigned char *out = NULL;
    size_t out_capacity = 0;
    long long next_send = 0;
    for (;;) {
        size_t size = 0;
        pthread_mutex_lock(&lock);
        long long wait = frame_pending ? next_send - now_ms() : IDLE_WAIT_MS;
        if (running && wait > 0) {
            wait_for_frame(wait < IDLE_WAIT_MS ? wait : IDLE_WAIT_MS);
        }
        if (!running) {
            pthread_mutex_unlock(&lock);
            break;
        }
        if (frame_pending && now_ms() >= next_send) {
            if (out_capacity < frame_size) {
                free(out);
                out_capacity = frame_size;
                out = malloc(out_capacity);
            }
            memcpy(out, frame, frame_size);
            size = frame_size;
            frame_pending = 0;
        }
        pthread_mutex_unlock(&lock);

        if (stream_type == OVER_UDP) {
            register_viewers();
        } else {
            accept_viewers();
        }
        if (size > 0 && !(stream_type == OVER_UDP && size > MAX_DATAGRAM)) {
            for (int i = viewer_count - 1; i >= 0; i--) {
                if (send_frame_to(i, out, size) != 0) {
                    drop_viewer(i);
                }
            }
            next_send = now_ms() + frame_interval_ms;
        }
    }
    if (stream_type != OVER_UDP) {
        accept_viewers(); /* so that a viewer still waiting is closed, not reset */
    }
    while (viewer_count > 0) {
        drop_viewer(viewer_count - 1);
    }
    free(out);
    return NULL;
}

static void stop_broadcast(void) {
    pthread_mutex_lock(&lock);
    int was_running = running;
    running = 0;
    frame_pending = 0;
    pthread_cond_signal(&frame_ready);
    pthread_mutex_unlock(&lock);
    if (was_running) {
        pthread_join(sender, NULL);
        close(server_fd);
        server_fd = -1;
        log_line("broadcast stopped");
    }
}

JNIEXPORT void JNICALL Java_com_cydevia_cast_CydeviaCastService_setTag(JNIEnv *env, jobject service, jstring new_tag) {
    const char *chars = (*env)->GetStringUTFChars(env, new_tag, NULL);
    snprintf(tag, sizeof tag, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, new_tag, chars);
}

JNIEXPORT jboolean JNICALL Java_com_cydevia_cast_CydeviaCastService_startBroadcast(JNIEnv *env, jobject service, jint type, jint fps, jint timeout) {
    if (type != OVER_HTTP && type != OVER_TCP && type != OVER_UDP) {
        log_line("unknown stream type %d", type);
        return JNI_FALSE;
    }
    stop_broadcast();
    int fd = socket(AF_INET, type == OVER_UDP ? SOCK_DGRAM : SOCK_STREAM, 0);
    int reuse = 1;
    struct sockaddr_in address = { 0 };
    address.sin_family = AF_INET;
    address.sin_port = htons(CAST_PORT);
    address.sin_addr.s_addr = htonl(INADDR_ANY);
    if (fd < 0 || setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &reuse, sizeof reuse) != 0
            || bind(fd, (struct sockaddr *) &address, sizeof address) != 0
            || (type != OVER_UDP && listen(fd, MAX_VIEWERS) != 0)) {
        log_line("cannot open port %d: %s", CAST_PORT, strerror(errno));
        if (fd >= 0) {
            close(fd);
        }
        return JNI_FALSE;
    }
    fcntl(fd, F_SETFL, O_NONBLOCK);
    server_fd = fd;
    stream_type = type;
    frame_interval_ms = fps > 0 ? 1000 / fps : 0;
    timeout_seconds = timeout;
    running = 1;
    if (pthread_create(&sender, NULL, send_frames, NULL) != 0) {
        running = 0;
        close(fd);
        server_fd = -1;
        return JNI_FALSE;
    }
    log_line("broadcasting over %s on port %d at %d fps", TYPE_NAMES[type], CAST_PORT, fps);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_cydevia_cast_CydeviaCastService_stopBroadcast(JNIEnv *env, jobject service) {
    stop_broadcast();
}

JNIEXPORT void JNICALL Java_com_cydevia_cast_CydeviaCastService_setIpAddress(JNIEnv *env, jobject service, jstring ip) {
    const char *chars = (*env)->GetStringUTFChars(env, ip, NULL);
    log_line("viewers reach the broadcaster at %s:%d", chars, CAST_PORT);
    (*env)->ReleaseStringUTFChars(env, ip, chars);
}

JNIEXPORT void JNICALL Java_com_cydevia_cast_CydeviaCastService_enqueueJpegData(JNIEnv *env, jobject service, jbyteArray jpeg, jint size) {
    pthread_mutex_lock(&lock);
    if (running && size > 0) {
        if (frame_capacity < (size_t) size) {
            free(frame);
            frame_capacity = size;
            frame = malloc(frame_capacity);
        }
        (*env)->GetByteArrayRegion(env, jpeg, 0, size, (jbyte *) frame);
        frame_size = size;
        frame_pending = 1;
        pthread_cond_signal(&frame_ready);
    }
    pthread_mutex_unlock(&lock);
}
