/*
 * Stand-in for libysp, the native local proxy behind com.github.tvbox.osc.util.YspProxy, which
 * can't be had here. It listens on 127.0.0.1 on the first free port from 9516 to 9599 and answers
 * "GET /<route><rest>" with a 302 to the route's configured URL followed by <rest>: the channels
 * URL for ysp and jiliu, the one URL for cctvnews, cctv, migu, zgsj and zgst. A route with no URL
 * answers 503, any other path 404. One request per connection.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

enum { YSP_CKEY, YSP_TOKEN, YSP_CHANNELS, CCTV, CCTVNEWS, MIGU, ZGSJ, ZGST, JILIU_TOKEN, JILIU_CHANNELS, NCONF };

static char *conf[NCONF];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_t thread;
static int listen_fd = -1;
static int port;

/* cctvnews stands before cctv, so that /cctvnews is not taken as /cctv. */
static const struct { const char *route; int conf; } routes[] = {
    {"/ysp", YSP_CHANNELS}, {"/migu", MIGU}, {"/cctvnews", CCTVNEWS}, {"/cctv", CCTV},
    {"/jiliu", JILIU_CHANNELS}, {"/zgsj", ZGSJ}, {"/zgst", ZGST},
};

static void set_conf(JNIEnv *env, int i, jstring value) {
    const char *s = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    pthread_mutex_lock(&lock);
    free(conf[i]);
    conf[i] = strdup(s ? s : "");
    pthread_mutex_unlock(&lock);
    if (s) (*env)->ReleaseStringUTFChars(env, value, s);
}

static void reply(int fd, const char *status, const char *location, const char *rest) {
    char head[8192];
    int n;
    if (location)
        n = snprintf(head, sizeof head, "HTTP/1.1 %s\r\nLocation: %s%s\r\nContent-Length: 0\r\nConnection: close\r\n\r\n",
                     status, location, rest);
    else
        n = snprintf(head, sizeof head, "HTTP/1.1 %s\r\nContent-Length: 0\r\nConnection: close\r\n\r\n", status);
    if (n > (int) sizeof head - 1) n = sizeof head - 1;
    for (int off = 0; off < n;) {
        ssize_t w = send(fd, head + off, n - off, MSG_NOSIGNAL);
        if (w <= 0) break;
        off += w;
    }
}

static void serve(int fd) {
    char req[4096];
    int len = 0;
    /* Read up to the end of the headers; only the request line is used. */
    while (len < (int) sizeof req - 1) {
        ssize_t r = recv(fd, req + len, sizeof req - 1 - len, 0);
        if (r <= 0) break;
        len += r;
        req[len] = 0;
        if (strstr(req, "\r\n\r\n")) break;
    }
    req[len] = 0;
    char *eol = strstr(req, "\r\n");
    if (eol) *eol = 0;
    char *path = strchr(req, ' ');
    char *end = path ? strchr(path + 1, ' ') : NULL;
    if (!path || !end) {
        reply(fd, "400 Bad Request", NULL, NULL);
        return;
    }
    path++;
    *end = 0;
    for (size_t i = 0; i < sizeof routes / sizeof routes[0]; i++) {
        size_t rl = strlen(routes[i].route);
        if (strncmp(path, routes[i].route, rl) != 0) continue;
        pthread_mutex_lock(&lock);
        char *url = conf[routes[i].conf] && conf[routes[i].conf][0] ? strdup(conf[routes[i].conf]) : NULL;
        pthread_mutex_unlock(&lock);
        if (url) reply(fd, "302 Found", url, path + rl);
        else reply(fd, "503 Service Unavailable", NULL, NULL);
        free(url);
        return;
    }
    reply(fd, "404 Not Found", NULL, NULL);
}

static void *loop(void *arg) {
    int fd = (int) (long) arg;
    for (;;) {
        int c = accept(fd, NULL, NULL);
        if (c < 0) break; /* the listening socket was shut down by nativeStop */
        serve(c);
        close(c);
    }
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_github_tvbox_osc_util_YspProxy_nativeStart(JNIEnv *env, jclass cls) {
    if (port > 0) return port;
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd < 0) return -1;
    int one = 1;
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    struct sockaddr_in a;
    memset(&a, 0, sizeof a);
    a.sin_family = AF_INET;
    a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    for (int p = 9516; p <= 9599; p++) {
        a.sin_port = htons(p);
        if (bind(fd, (struct sockaddr *) &a, sizeof a) == 0 && listen(fd, 16) == 0
                && pthread_create(&thread, NULL, loop, (void *) (long) fd) == 0) {
            listen_fd = fd;
            port = p;
            return p;
        }
    }
    close(fd);
    return -1;
}

JNIEXPORT jint JNICALL Java_com_github_tvbox_osc_util_YspProxy_nativeGetPort(JNIEnv *env, jclass cls) {
    return port;
}

JNIEXPORT void JNICALL Java_com_github_tvbox_osc_util_YspProxy_nativeStop(JNIEnv *env, jclass cls) {
    if (listen_fd < 0) return;
    shutdown(listen_fd, SHUT_RDWR);
    pthread_join(thread, NULL);
    close(listen_fd);
    listen_fd = -1;
    port = 0;
}

JNIEXPORT void JNICALL Java_com_github_tvbox_osc_util_YspProxy_nativeSetConfig(JNIEnv *env, jclass cls,
        jstring ckeyUrl, jstring apiToken, jstring channelsUrl) {
    set_conf(env, YSP_CKEY, ckeyUrl);
    set_conf(env, YSP_TOKEN, apiToken);
    set_conf(env, YSP_CHANNELS, channelsUrl);
}

JNIEXPORT void JNICALL Java_com_github_tvbox_osc_util_YspProxy_nativeSetCctvConfig(JNIEnv *env, jclass cls, jstring url) {
    set_conf(env, CCTV, url);
}

JNIEXPORT void JNICALL Java_com_github_tvbox_osc_util_YspProxy_nativeSetCctvnewsConfig(JNIEnv *env, jclass cls, jstring url) {
    set_conf(env, CCTVNEWS, url);
}

JNIEXPORT void JNICALL Java_com_github_tvbox_osc_util_YspProxy_nativeSetMiguConfig(JNIEnv *env, jclass cls, jstring url) {
    set_conf(env, MIGU, url);
}

JNIEXPORT void JNICALL Java_com_github_tvbox_osc_util_YspProxy_nativeSetZgsjConfig(JNIEnv *env, jclass cls, jstring url) {
    set_conf(env, ZGSJ, url);
}

JNIEXPORT void JNICALL Java_com_github_tvbox_osc_util_YspProxy_nativeSetZgstConfig(JNIEnv *env, jclass cls, jstring url) {
    set_conf(env, ZGST, url);
}

JNIEXPORT void JNICALL Java_com_github_tvbox_osc_util_YspProxy_nativeSetJiliuConfig(JNIEnv *env, jclass cls,
        jstring token, jstring channelsUrl) {
    set_conf(env, JILIU_TOKEN, token);
    set_conf(env, JILIU_CHANNELS, channelsUrl);
}
